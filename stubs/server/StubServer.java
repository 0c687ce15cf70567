package astral.projection.essentials.dubapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * STAND-IN HTTP SERVER (test side; not part of the app). The app's feeds, streams and APIs cannot be
 * reached here, so their addresses (settings in src/main/res) point at http://localhost:8765/,
 * served by this class: static files from stubs/data/ (with Content-Length and byte Range support,
 * so MediaPlayer and downloads work as against a real server), and the dynamic handlers registered
 * below, each its own class in stubs/server/ mounted at a path prefix.
 * Tests call {@code StubServer.start(8765)} (idempotent); by hand:
 * {@code java -cp target/test-classes astral.projection.essentials.dubapps.StubServer 8765}.
 */
public final class StubServer
{
  /** Dynamic handlers: path prefix -> handler made from the data folder. One line each. */
  private static final Map<String, Function<File, HttpHandler>> HANDLERS = new LinkedHashMap<>();

  static
  {
    HANDLERS.put("/radio/", RadioStreamHandler::new);
    HANDLERS.put("/youtube/", YouTubeApiHandler::new);
  }

  private static HttpServer server;

  private StubServer()
  {
  }

  public static void main(String[] args) throws IOException
  {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
    start(port);
    System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + dataDir());
  }

  /** Starts the server once; later calls do nothing. */
  public static synchronized void start(int port)
  {
    if (server != null) return;
    try
    {
      File data = dataDir();
      HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      s.createContext("/", new StaticFiles(data));
      for (Map.Entry<String, Function<File, HttpHandler>> e : HANDLERS.entrySet())
      {
        s.createContext(e.getKey(), e.getValue().apply(data));
      }
      s.setExecutor(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StubServer");
        t.setDaemon(true);
        return t;
      }));
      s.start();
      server = s;
    }
    catch (java.net.BindException e)
    {
      // Another test JVM on this machine already serves the stand-in here: use that one.
      if (!isStandInServing(port))
      {
        throw new IllegalStateException("Port " + port + " is taken by something else than the stand-in server", e);
      }
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Stand-in server cannot start on port " + port, e);
    }
  }

  /** True if an HTTP server (the stand-in of another test JVM) answers on the port. */
  static boolean isStandInServing(int port)
  {
    try
    {
      java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + port + "/").openConnection();
      c.setConnectTimeout(2000);
      c.setReadTimeout(2000);
      boolean answers = c.getResponseCode() > 0;
      c.disconnect();
      return answers;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /** stubs/data, found from the working directory upwards (or the stub.data system property). */
  static File dataDir()
  {
    String prop = System.getProperty("stub.data");
    if (prop != null) return new File(prop);
    for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile())
    {
      File data = new File(dir, "stubs/data");
      if (data.isDirectory()) return data;
    }
    throw new IllegalStateException("stubs/data not found from " + new File("").getAbsolutePath());
  }

  /** GET/HEAD of the files under the data folder. */
  static final class StaticFiles implements HttpHandler
  {
    private final File root;

    StaticFiles(File root)
    {
      this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
      try
      {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile())
        {
          send(exchange, 404, "text/plain", "Not found: " + path);
          return;
        }
        if (!"GET".equals(method) && !"HEAD".equals(method))
        {
          send(exchange, 405, "text/plain", "Method not allowed");
          return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes="))
        {
          String[] parts = range.substring(6).split(",")[0].trim().split("-", 2);
          try
          {
            if (parts[0].isEmpty())
            {
              start = Math.max(0, length - Long.parseLong(parts[1]));
            }
            else
            {
              start = Long.parseLong(parts[0]);
              if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
            }
          }
          catch (NumberFormatException e)
          {
            start = length;
          }
          if (start >= length || start > end)
          {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(exchange, 416, "text/plain", "Range not satisfiable");
            return;
          }
          code = 206;
          exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
        if ("HEAD".equals(method))
        {
          exchange.sendResponseHeaders(code, -1);
          return;
        }
        exchange.sendResponseHeaders(code, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody())
        {
          in.seek(start);
          byte[] buffer = new byte[16384];
          long left = count;
          int n;
          while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0)
          {
            out.write(buffer, 0, n);
            left -= n;
          }
        }
      }
      finally
      {
        exchange.close();
      }
    }
  }

  static String contentType(String name)
  {
    String n = name.toLowerCase(Locale.US);
    if (n.endsWith(".mp3")) return "audio/mpeg";
    if (n.endsWith(".ogg")) return "audio/ogg";
    if (n.endsWith(".wav")) return "audio/wav";
    if (n.endsWith(".m4a")) return "audio/mp4";
    if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/rss+xml; charset=utf-8";
    if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
    if (n.endsWith(".json")) return "application/json; charset=utf-8";
    if (n.endsWith(".png")) return "image/png";
    if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
    if (n.endsWith(".pls")) return "audio/x-scpls";
    if (n.endsWith(".m3u")) return "audio/x-mpegurl";
    return "application/octet-stream";
  }

  static void send(HttpExchange exchange, int code, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}

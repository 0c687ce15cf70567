package astral.projection.essentials.dubapps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** Plain HTTP helpers for feeds and downloads. */
public final class HttpUtils
{
  private HttpUtils()
  {
  }

  public interface ProgressListener
  {
    void setTotalBytes(long totalBytes);

    /** Bytes between two onProgress calls. */
    int getUpdateThreshold();

    /** Returns true to stop the download. */
    boolean onProgress(long downloadedBytes);
  }

  private static final int MAX_REDIRECTS = 5;

  /**
   * Opens a GET connection and reads the response code, following redirects (also between http and
   * https). A response of 400 or more throws FileNotFoundException (404) or IOException.
   */
  public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders,
      int connectTimeoutMs, int readTimeoutMs) throws IOException
  {
    URL target = new URL(url);
    for (int redirects = 0; ; redirects++)
    {
      HttpURLConnection connection = (HttpURLConnection) target.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(connectTimeoutMs);
      connection.setReadTimeout(readTimeoutMs);
      if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
      if (extraHeaders != null)
      {
        for (Map.Entry<String, String> e : extraHeaders.entrySet())
        {
          connection.setRequestProperty(e.getKey(), e.getValue());
        }
      }
      int code = connection.getResponseCode();
      if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null && redirects < MAX_REDIRECTS)
      {
        target = new URL(target, connection.getHeaderField("Location"));
        connection.disconnect();
        continue;
      }
      if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
      {
        connection.disconnect();
        throw new FileNotFoundException(url);
      }
      if (code >= 400 || code < 0)
      {
        connection.disconnect();
        throw new IOException("HTTP " + code + " for " + url);
      }
      return connection;
    }
  }

  /** True if the response's Content-Type starts with one of the given MIME types. */
  public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes)
  {
    String type = connection.getContentType();
    if (type == null) return false;
    type = type.toLowerCase(Locale.US);
    for (String mime : mimeTypes)
    {
      if (type.startsWith(mime.toLowerCase(Locale.US))) return true;
    }
    return false;
  }

  /** The body as text, in the response's charset (UTF-8 if none is given). */
  public static String readString(HttpURLConnection connection) throws IOException
  {
    Charset charset = StandardCharsets.UTF_8;
    String type = connection.getContentType();
    if (type != null)
    {
      for (String part : type.split(";"))
      {
        part = part.trim();
        if (part.toLowerCase(Locale.US).startsWith("charset="))
        {
          try
          {
            charset = Charset.forName(part.substring(8).replace("\"", ""));
          }
          catch (IllegalArgumentException e)
          {
            // unknown charset: keep UTF-8
          }
        }
      }
    }
    return readAll(connection.getInputStream(), charset);
  }

  /** Reads the stream to its end as text in the charset, and closes it. */
  static String readAll(InputStream stream, Charset charset) throws IOException
  {
    try (InputStream in = stream)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0)
      {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), charset);
    }
  }

  /**
   * Streams the body into a temporary file next to file, then renames it. Reports progress every
   * getUpdateThreshold() bytes; when onProgress returns true the partial file is deleted and the
   * target is left untouched.
   */
  public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException
  {
    File temp = new File(file.getPath() + ".part");
    long total = connection.getContentLengthLong();
    if (listener != null) listener.setTotalBytes(total);
    boolean stopped = false;
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
    {
      byte[] buffer = new byte[16384];
      long done = 0;
      long lastReport = 0;
      int n;
      while ((n = in.read(buffer)) > 0)
      {
        out.write(buffer, 0, n);
        done += n;
        if (listener != null && done - lastReport >= listener.getUpdateThreshold())
        {
          lastReport = done;
          if (listener.onProgress(done))
          {
            stopped = true;
            break;
          }
        }
      }
      if (!stopped && listener != null && done != lastReport)
      {
        stopped = listener.onProgress(done);
      }
    }
    finally
    {
      connection.disconnect();
    }
    if (stopped)
    {
      temp.delete();
      return;
    }
    if (file.exists() && !file.delete())
    {
      temp.delete();
      throw new IOException("Cannot replace " + file);
    }
    if (!temp.renameTo(file))
    {
      temp.delete();
      throw new IOException("Cannot write " + file);
    }
  }
}

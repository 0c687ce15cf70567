/*
 * Routes each request by its split path against the station list, answering with the playlist, the
 * stats page or the stream. Each stream runs on a daemon thread that joins the station's listener
 * list, loops the mp3 a quarter second at a time, and leaves on disconnect. The stats page reads
 * that list under the same station lock.
 */
package astral.projection.essentials.dubapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in SHOUTcast v1 radio server for Radio257977, mounted at /radio/. For each station in
 * {@link #STATIONS}: /radio/&lt;station&gt;.pls is its stream playlist (what the screen's track
 * arrays name), /radio/&lt;station&gt;/ its endless live stream (its mp3 from stubs/data/radio/ looped,
 * sent at the file's bitrate), /radio/&lt;station&gt;/7.html its stats page
 * "current,status,peak,max,unique,bitrate,song title", counted from the stream connections open now.
 */
public final class RadioStreamHandler implements HttpHandler {
    /** name, song title */
    static final String[][] STATIONS = {
            {"station1", "Stand-in Artist - First Light"},
            {"station2", "Stand-in Artist - Second Wind"},
    };
    static final int MAX_LISTENERS = 32;

    private final File dir;
    private final List<Station> stations = new ArrayList<>();

    public RadioStreamHandler(File dataDir) {
        this.dir = new File(dataDir, "radio");
        for (String[] s : STATIONS) {
            stations.add(new Station(s[0], s[1]));
        }
    }

    private static final class Station {
        final String name;
        final String songTitle;
        /** Remote addresses of the stream connections open now, one entry per connection. */
        final List<String> listeners = new ArrayList<>();
        int peak;

        Station(String name, String songTitle) {
            this.name = name;
            this.songTitle = songTitle;
        }

        synchronized String stats(int bitrate) {
            Set<String> unique = new HashSet<>(listeners);
            // The status field is always 1 here, whereas a real SHOUTcast server reports 0 while
            // no source is connected.
            return "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                    + unique.size() + "," + bitrate + "," + songTitle + "</body></html>";
        }

        synchronized void join(String address) {
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }

        synchronized void leave(String address) {
            listeners.remove(address);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // /radio/<station>.pls, /radio/<station>/ or /radio/<station>/7.html
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Station station = null;
        for (Station s : stations) {
            if (parts.length == 3 && (s.name + ".pls").equals(parts[2])) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                byte[] pls = ("[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/radio/" + s.name + "/\n"
                        + "Title1=" + s.name + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-scpls");
                exchange.sendResponseHeaders(200, pls.length);
                exchange.getResponseBody().write(pls);
                exchange.close();
                return;
            }
            if (parts.length >= 3 && s.name.equals(parts[2])) {
                station = s;
            }
        }
        File file = station == null ? null : new File(dir, station.name + ".mp3");
        if (file == null || !file.isFile() || parts.length > 4
                || (parts.length == 4 && !"7.html".equals(parts[3]))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] audio = Files.readAllBytes(file.toPath());
        int bitrate = bitrateKbps(audio);
        if (parts.length == 4) {
            byte[] page = station.stats(bitrate).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", station.name);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        // Answers with a plain HTTP 200 status line, unlike a SHOUTcast v1 server, which replies
        // "ICY 200 OK". It also sends no in-stream metadata, even when the client asks for it with
        // Icy-MetaData.
        exchange.sendResponseHeaders(200, 0);
        // The stream runs on its own thread so an endless response never holds a server thread.
        final Station listening = station;
        Thread streamer = new Thread(() -> stream(exchange, listening, audio, bitrate), "radio-" + station.name);
        streamer.setDaemon(true);
        streamer.start();
    }

    private static void stream(HttpExchange exchange, Station station, byte[] audio, int bitrate) {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        station.join(address);
        int chunk = bitrate * 1000 / 8 / 4; // a quarter second of audio
        try (OutputStream out = exchange.getResponseBody()) {
            for (int pos = 0; ; pos = (pos + chunk) % audio.length) {
                out.write(audio, pos, Math.min(chunk, audio.length - pos));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            station.leave(address);
            exchange.close();
        }
    }

    /** Bitrate of the first MPEG audio layer III frame (MPEG-1 or MPEG-2/2.5), in kbps. */
    static int bitrateKbps(byte[] audio) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        for (int i = 0; i + 2 < audio.length; i++) {
            if ((audio[i] & 0xff) == 0xff && (audio[i + 1] & 0xe0) == 0xe0) {
                int version = (audio[i + 1] >> 3) & 3; // 3 = MPEG-1
                int index = (audio[i + 2] >> 4) & 0xf;
                if (index > 0 && index < 15) {
                    return version == 3 ? mpeg1[index] : mpeg2[index];
                }
            }
        }
        return 0;
    }
}

package astral.projection.essentials.dubapps;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's SHOUTcast stats page "7.html" (resolved against the stream URL, so
 * http://host:port/ or http://host:port/;stream give http://host:port/7.html) and parses it into a
 * {@link PlaybackResult} ({@link PlaybackResult#parse}). Execute with the stream URL.
 */
final class MediaListeners extends MetadataFetchTask<String, PlaybackResult> {
    /** The stats page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page fetched is not a stats page. */
    static final int ERROR_NOT_STATS = -3;

    /**
     * Receives the result on the main thread. On failure onError comes first with the stream URL
     * and an error code, then onResult with {@link PlaybackResult#empty()}.
     */
    interface MediaListener {
        void onResult(PlaybackResult result);

        default void onError(String streamUrl, int code) {
        }
    }

    private final MediaListener listener;
    private String streamUrl;
    private int errorCode;

    MediaListeners(MediaListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaybackResult doInBackground(String... params) {
        streamUrl = params[0];
        String page;
        try {
            page = fetch(statsUrl(streamUrl));
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        }
        PlaybackResult result = PlaybackResult.parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_STATS;
        }
        return result;
    }

    @Override
    protected void onPostExecute(PlaybackResult result) {
        if (result == null) {
            listener.onError(streamUrl, errorCode);
            result = PlaybackResult.empty();
        }
        listener.onResult(result);
    }

    static String statsUrl(String streamUrl) throws IOException {
        return new URL(new URL(streamUrl), "7.html").toString();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // SHOUTcast servers answer 7.html with the stats only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return HttpUtils.readAll(connection.getInputStream(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}

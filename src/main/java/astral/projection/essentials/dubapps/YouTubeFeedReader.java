/*
 * Turns one list request into video rows for one channel row and keeps the paging token on that
 * channel. The three public entry points differ only in where the video id sits in each result;
 * readChannels first looks up the uploads playlist. All of them end in readVideos, which fetches
 * the page, bulk-inserts the videos and stores nextPageToken. Failures return false and leave the
 * text in errorMessage.
 */
package astral.projection.essentials.dubapps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the YouTube Data API v3 list responses (channels, playlistItems, search) into
 * YouTubeContract.Items for one channel row. The nextPageToken of each response is kept on the
 * channel row, so a next-page read continues where the last read of that channel stopped.
 */
public class YouTubeFeedReader {
    /** The feed URL names an endpoint the reader does not know. */
    public static final int ERROR_UNSUPPORTED_FEED = 51;
    /** The request failed before a response was read. */
    public static final int ERROR_NETWORK = 52;
    /** The response is not the expected JSON. */
    public static final int ERROR_BAD_RESPONSE = 53;
    /** A channels feed named no channel. */
    public static final int ERROR_NO_CHANNEL = 54;

    /**
     * Playlist items carry the video id in snippet.resourceId, search results in id; readVideos
     * picks by this kind.
     */
    private static final int SNIPPET_OF_PLAYLIST_ITEM = 0;
    private static final int SNIPPET_OF_SEARCH_RESULT = 1;

    private final Context context;
    /**
     * Added as the "key" query parameter to every request.
     */
    String apiKey;
    /**
     * Written only on failure, so it holds the latest failure text.
     */
    String errorMessage;

    public YouTubeFeedReader(Context context) {
        this.context = context;
        this.apiKey = context.getString(R.string.youtube_api_key);
    }

    public void setError(int code) {
        // The code may be one of the ERROR_* values, an HTTP status or the API's own error code.
        errorMessage = context.getString(R.string.youtube_feed_error, code);
    }

    /**
     * A channels URL (part=contentDetails) names the channel; its uploads playlist is then read
     * through the playlistItems endpoint next to it.
     */
    public boolean readChannels(Uri uri, long channelId, ContentResolver contentResolver, boolean nextPage) {
        // The channel lookup is requested on every call, next-page reads included; paging applies
        // only to the playlist request built below.
        JSONObject json = fetch(uri.buildUpon().appendQueryParameter("key", apiKey).build());
        if (json == null) {
            return false;
        }
        JSONArray items = json.optJSONArray("items");
        // Only the first channel in the response is used.
        JSONObject channel = items != null ? items.optJSONObject(0) : null;
        JSONObject contentDetails = channel != null ? channel.optJSONObject("contentDetails") : null;
        JSONObject playlists = contentDetails != null ? contentDetails.optJSONObject("relatedPlaylists") : null;
        // A missing object anywhere along this path yields "", which is reported as
        // ERROR_NO_CHANNEL.
        String uploads = playlists != null ? playlists.optString("uploads", "") : "";
        if (uploads.length() == 0) {
            setError(ERROR_NO_CHANNEL);
            return false;
        }
        String path = uri.getPath();
        // Replaces the last path segment, e.g. "/youtube/v3/channels" becomes
        // "/youtube/v3/playlistItems"; clearQuery drops the channel query, including its key,
        // which readVideos adds again.
        Uri.Builder playlistUri = uri.buildUpon()
                .path(path.substring(0, path.lastIndexOf('/') + 1) + "playlistItems")
                .clearQuery()
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("playlistId", uploads);
        // maxResults is the only parameter carried over from the channel URL.
        String maxResults = uri.getQueryParameter("maxResults");
        if (maxResults != null) {
            playlistUri.appendQueryParameter("maxResults", maxResults);
        }
        return readVideos(playlistUri.build(), channelId, contentResolver, nextPage, SNIPPET_OF_PLAYLIST_ITEM);
    }

    public boolean readPlaylistItems(Uri uri, long channelId, ContentResolver contentResolver, boolean nextPage) {
        return readVideos(uri, channelId, contentResolver, nextPage, SNIPPET_OF_PLAYLIST_ITEM);
    }

    public boolean readSearch(Uri uri, long channelId, ContentResolver contentResolver, boolean nextPage) {
        return readVideos(uri, channelId, contentResolver, nextPage, SNIPPET_OF_SEARCH_RESULT);
    }

    private boolean readVideos(Uri uri, long channelId, ContentResolver contentResolver, boolean nextPage, int kind) {
        // The same channel row is read for the page token and updated with the new one.
        Uri channelUri = ContentUris.withAppendedId(YouTubeContract.Channels.CONTENT_URI, channelId);
        Uri.Builder request = uri.buildUpon().appendQueryParameter("key", apiKey);
        if (nextPage) {
            String pageToken = readNextPageToken(contentResolver, channelUri);
            if (pageToken == null || pageToken.length() == 0) {
                // The last read reached the end of the list: nothing more to load.
                return true;
            }
            request.appendQueryParameter("pageToken", pageToken);
        }
        JSONObject json = fetch(request.build());
        if (json == null) {
            return false;
        }
        // Every row of this page gets the same LAST_UPDATE value.
        String now = DateParser.now();
        List<ContentValues> rows = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        // A response without items inserts nothing but still stores its page token.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = item != null ? item.optJSONObject("snippet") : null;
            if (snippet == null) {
                continue;
            }
            JSONObject idHolder = kind == SNIPPET_OF_SEARCH_RESULT ? item.optJSONObject("id") : snippet.optJSONObject("resourceId");
            String videoId = idHolder != null ? idHolder.optString("videoId", "") : "";
            // An item without a video id is skipped.
            if (videoId.length() == 0) {
                // A search result for a channel or playlist, not a video.
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(YouTubeContract.Items.CHANNEL_ID, channelId);
            values.put(YouTubeContract.Items.VIDEO_ID, videoId);
            values.put(YouTubeContract.Items.TITLE, snippet.optString("title", ""));
            values.put(YouTubeContract.Items.DESCRIPTION, snippet.optString("description", ""));
            Date published = DateParser.parse(snippet.optString("publishedAt", ""));
            // A missing or unparseable publish date is stored as "".
            values.put(YouTubeContract.Items.PUBDATE, published != null ? DateParser.format(published) : "");
            values.put(YouTubeContract.Items.THUMB, thumbnailUrl(snippet.optJSONObject("thumbnails")));
            values.put(YouTubeContract.Items.LAST_UPDATE, now);
            rows.add(values);
        }
        // Runs even when no rows were collected.
        contentResolver.bulkInsert(YouTubeContract.Items.CONTENT_URI, rows.toArray(new ContentValues[0]));
        ContentValues channel = new ContentValues();
        // The last page has no nextPageToken, so "" is stored and a later next-page read returns
        // true without a request.
        channel.put(YouTubeContract.Channels.NEXT_PAGE_TOKEN, json.optString("nextPageToken", ""));
        contentResolver.update(channelUri, channel, null, null);
        return true;
    }

    /** The 16:9 "medium" picture when there is one, else "high", else "default". */
    private static String thumbnailUrl(JSONObject thumbnails) {
        if (thumbnails == null) {
            return "";
        }
        // The first size with a non-empty url wins; with none, the thumbnail is "".
        for (String size : new String[]{"medium", "high", "default"}) {
            JSONObject thumbnail = thumbnails.optJSONObject(size);
            if (thumbnail != null && thumbnail.optString("url", "").length() > 0) {
                return thumbnail.optString("url");
            }
        }
        return "";
    }

    private static String readNextPageToken(ContentResolver contentResolver, Uri channelUri) {
        Cursor cursor = contentResolver.query(channelUri, new String[]{YouTubeContract.Channels.NEXT_PAGE_TOKEN}, null, null, null);
        if (cursor == null) {
            // No cursor, or no row, reads as no token, so a next-page read then loads nothing.
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * GETs the URL and returns its JSON; on failure sets errorMessage (the API's own error message
     * when the response carries one) and returns null.
     */
    private JSONObject fetch(Uri uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Connecting and reading each time out after 15 seconds, which surfaces as an
            // IOException and ERROR_NETWORK.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request and reads the status.
            int code = connection.getResponseCode();
            // Bodies of 400 and above come from the error stream, which may be null; then the body
            // is "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in != null ? HttpUtils.readAll(in, StandardCharsets.UTF_8) : "";
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                // For example, a 404 with an HTML body reports 404, while a 200 whose body is not
                // JSON reports ERROR_BAD_RESPONSE.
                setError(code == HttpURLConnection.HTTP_OK ? ERROR_BAD_RESPONSE : code);
                return null;
            }
            JSONObject error = json.optJSONObject("error");
            // JSON with an "error" object fails even with status 200; a non-200 status fails even
            // without one.
            if (error != null || code != HttpURLConnection.HTTP_OK) {
                String message = error != null ? error.optString("message", "") : "";
                if (message.length() > 0) {
                    errorMessage = message;
                } else {
                    // Without a message, the error's own code is used, else the HTTP status.
                    setError(error != null ? error.optInt("code", code) : code);
                }
                return null;
            }
            return json;
        } catch (IOException e) {
            setError(ERROR_NETWORK);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null returns.
                connection.disconnect();
            }
        }
    }
}

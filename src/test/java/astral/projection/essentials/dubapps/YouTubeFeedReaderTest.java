/*
 * Calls YouTubeFeedReader's read methods directly against the API on the local test server and
 * checks the rows they leave in YouTubeContract.Items. Each test first inserts a channel row keyed
 * by its request URL. It then passes that URL and the channel id to readPlaylistItems, readSearch
 * or readChannels, with a boolean that asks for the next page. A read returns false on failure and
 * leaves the message in errorMessage.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** YouTubeFeedReader against the stand-in YouTube Data API. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedReaderTest {
    private static final String API = "http://localhost:8765/youtube/v3/";
    /**
     * maxResults=5 sets the page size the counts below rely on: five rows after a first read.
     */
    private static final String BASICS = API + "playlistItems?part=snippet&maxResults=5&playlistId=PLdubAstralBasics";
    private static final String SEARCH = API + "search?part=snippet&channelId=UCdubAstralProjection&type=video&order=date&q=meditation&maxResults=5";

    private ContentResolver resolver;
    private YouTubeFeedReader reader;

    @Before
    public void setUp() {
        // Only the server is started, through the static DeviceRig call; no DeviceRig instance is
        // built here.
        DeviceRig.startServer();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        reader = new YouTubeFeedReader(RuntimeEnvironment.getApplication());
    }

    /**
     * The channel row stores only its URL; the returned id scopes every item the reader writes.
     */
    private long channel(String url) {
        ContentValues values = new ContentValues();
        values.put(YouTubeContract.Channels.URL, url);
        return ContentUris.parseId(resolver.insert(YouTubeContract.Channels.CONTENT_URI, values));
    }

    private List<String> videoIds(long channelId) {
        List<String> ids = new ArrayList<>();
        // Collects one channel's video ids in whatever order the provider returns them.
        try (Cursor c = resolver.query(YouTubeContract.Items.CONTENT_URI, new String[]{YouTubeContract.Items.VIDEO_ID},
                "channel_id = ?", new String[]{String.valueOf(channelId)}, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    @Test
    public void readsPlaylistItemsIntoTheChannelsRows() {
        long channelId = channel(BASICS);
        assertTrue(reader.readPlaylistItems(Uri.parse(BASICS), channelId, resolver, false));
        try (Cursor c = resolver.query(YouTubeContract.Items.CONTENT_URI, null, "channel_id = ?",
                new String[]{String.valueOf(channelId)}, null)) {
            assertEquals(5, c.getCount());
            c.moveToFirst();
            assertEquals("dubVid00014", c.getString(c.getColumnIndexOrThrow("video_id")));
            assertEquals("Astral Projection for Beginners", c.getString(c.getColumnIndexOrThrow("title")));
            // The API's publish time is stored in the sortable space-separated form, and thumb
            // holds the snippet's mqdefault image URL.
            assertEquals("2020-04-12 10:00:00", c.getString(c.getColumnIndexOrThrow("pubdate")));
            assertEquals("http://localhost:8765/youtube/vi/dubVid00014/mqdefault.png", c.getString(c.getColumnIndexOrThrow("thumb")));
        }
    }

    @Test
    public void nextPageFollowsEachChannelsOwnTokenAndStopsAtTheEnd() {
        long search = channel(SEARCH);
        long basics = channel(BASICS);
        // Two channels are filled so the next-page reads can show that each one uses its own
        // stored page token.
        assertTrue(reader.readSearch(Uri.parse(SEARCH), search, resolver, false));
        assertTrue(reader.readPlaylistItems(Uri.parse(BASICS), basics, resolver, false));
        assertEquals(5, videoIds(search).size());

        // true asks for the page after the one stored for this channel; the search has one more
        // result, which makes six.
        assertTrue(reader.readSearch(Uri.parse(SEARCH), search, resolver, true));
        // The sixth and oldest "meditation" video.
        assertEquals(6, videoIds(search).size());
        assertTrue(videoIds(search).contains("dubVid00003"));
        // Reading the search's next page leaves the playlist channel at five rows.
        assertEquals(5, videoIds(basics).size());

        // The search list is exhausted: nothing more is read.
        assertTrue(reader.readSearch(Uri.parse(SEARCH), search, resolver, true));
        assertEquals(6, videoIds(search).size());
        // The playlist still has a next page; its four more items make nine.
        assertTrue(reader.readPlaylistItems(Uri.parse(BASICS), basics, resolver, true));
        assertEquals(9, videoIds(basics).size());
    }

    @Test
    public void apiErrorsAreReportedWithTheirMessage() {
        // For a playlist id the server does not know, the API error's message is passed through as
        // sent, HTML tags included.
        String missing = API + "playlistItems?part=snippet&playlistId=PLnoSuchList";
        long channelId = channel(missing);
        assertFalse(reader.readPlaylistItems(Uri.parse(missing), channelId, resolver, false));
        assertEquals("The playlist identified with the request's <code>playlistId</code> parameter cannot be found.",
                reader.errorMessage);
        // A failed read stores no rows for the channel.
        assertTrue(videoIds(channelId).isEmpty());

        String noChannel = API + "channels?part=contentDetails&id=UCnoSuchChannel";
        assertFalse(reader.readChannels(Uri.parse(noChannel), channel(noChannel), resolver, false));
        // The channels lookup fails with a generic text carrying a number rather than a message
        // from the server.
        assertEquals("Unable to load the videos (error 54)", reader.errorMessage);
    }
}

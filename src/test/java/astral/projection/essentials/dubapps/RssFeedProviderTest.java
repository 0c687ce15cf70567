/*
 * Exercises RSSFeedProvider through the ContentResolver. Inserting a channel or entry that matches
 * an existing row returns that row's URI instead of adding another. The entrieslist/<id> URI lists
 * one channel's entries newest first. Creating the provider again trims large channels. The
 * helpers channel and entry build the ContentValues the provider expects, and entries queries the
 * per-channel list.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssFeedProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Puts the URL in both title and link, the pair channels are matched on; the id is parsed from
     * the returned row URI.
     */
    private long channel(String url) {
        ContentValues values = new ContentValues();
        values.put("title", url);
        values.put("link", url);
        return ContentUris.parseId(resolver.insert(RSSFeedContract.Channels.CONTENT_URI, values));
    }

    private Uri entry(long channelId, String title, String guid, String pubdate, String description) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("title", title);
        values.put("guid", guid);
        values.put("pubdate", pubdate);
        values.put("description", description);
        return resolver.insert(RSSFeedContract.Entries.CONTENT_URI, values);
    }

    /**
     * Scopes the list by appending the channel id to the entrieslist path rather than by a
     * selection, and passes no sort order, so the provider decides both.
     */
    private Cursor entries(long channelId) {
        return resolver.query(Uri.parse("content://" + RSSFeedContract.AUTHORITY + "/entrieslist/" + channelId),
                new String[]{"title", "description"}, null, null, null);
    }

    @Test
    public void duplicateEntriesAreStoredOnceAndUpdatedInPlace() {
        long ch = channel("http://localhost:8765/a.xml");
        Uri first = entry(ch, "One", "g1", "2020-03-20 17:00:00", "old");
        // With the same guid, the insert hands back the first row's URI and, as checked below,
        // overwrites its description.
        assertEquals(first, entry(ch, "One", "g1", "2020-03-20 17:00:00", "new text"));
        // Without a guid the title and date find the row.
        assertEquals(first, entry(ch, "One", "", "2020-03-20 17:00:00", "new text"));
        // An empty guid with a different date counts as a new entry, which is why the channel ends
        // with two rows.
        assertNotEquals(first, entry(ch, "One", "", "2020-03-21 08:00:00", "later"));
        try (Cursor c = resolver.query(first, new String[]{"description"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("new text", c.getString(0));
        }
        try (Cursor c = entries(ch)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void channelIsFoundByTitleAndLinkAndListsOnlyItsEntriesNewestFirst() {
        long a = channel("http://localhost:8765/a.xml");
        long b = channel("http://localhost:8765/b.xml");
        // Inserting the same title and link again returns the existing id rather than creating a
        // second channel.
        assertEquals(a, channel("http://localhost:8765/a.xml"));
        assertNotEquals(a, b);
        entry(a, "Older", "", "2020-03-20 17:00:00", "");
        entry(a, "Newer", "", "2020-03-22 17:00:00", "");
        entry(b, "Other", "", "2020-03-23 17:00:00", "");
        try (Cursor c = entries(a)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Newer", c.getString(0));
        }
    }

    @Test
    public void providerStartTrimsChannelsOver200EntriesToTheNewest100() {
        long ch = channel("http://localhost:8765/big.xml");
        long small = channel("http://localhost:8765/small.xml");
        // 201 entries one minute apart, one over the 200 threshold; Item 200 gets the latest date.
        ContentValues[] rows = new ContentValues[201];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("channel_id", ch);
            rows[i].put("title", "Item " + i);
            rows[i].put("pubdate", DateParser.format(new Date(1584723600000L + i * 60000L)));
        }
        resolver.bulkInsert(RSSFeedContract.Entries.CONTENT_URI, rows);
        // A channel under the threshold keeps even a far older entry, because trimming is counted
        // per channel.
        entry(small, "Kept", "", "2000-01-01 00:00:00", "");

        // A fresh provider instance runs its start-up trim over the stored rows; the query then
        // goes straight to that instance.
        RSSFeedProvider restarted = Robolectric.buildContentProvider(RSSFeedProvider.class).create().get();
        try (Cursor c = restarted.query(RSSFeedContract.Entries.CONTENT_URI, new String[]{"title"},
                "channel_id = ?", new String[]{String.valueOf(ch)}, null)) {
            // Of the 201 rows, the newest 100 remain, Item 101 through Item 200, and the query
            // without a sort order still returns them newest first.
            assertEquals(100, c.getCount());
            c.moveToFirst();
            assertEquals("Item 200", c.getString(0));
            c.moveToLast();
            assertEquals("Item 101", c.getString(0));
        }
        try (Cursor c = entries(small)) {
            assertEquals(1, c.getCount());
        }
    }
}

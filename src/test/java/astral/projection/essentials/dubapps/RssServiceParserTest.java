/*
 * Calls RssService.readFeed directly on Jsoup XML documents and reads the stored entries back
 * through the ContentResolver, checking how Atom and RSS 2.0 items map onto columns. readFeed
 * takes the parsed document, a channel id, a DateParser.now() stamp, a false flag and the
 * resolver; it returns 2 for the two-entry Atom feed.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssServiceParserTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Filters by channel_id alone and passes no sort order, so rows come back in the provider's
     * default order; in the Atom test the newer Second comes first.
     */
    private Cursor rows(long channelId) {
        return resolver.query(RSSFeedContract.Entries.CONTENT_URI, new String[]{"title", "link", "pubdate", "content", "summary", "guid"},
                "channel_id = ?", new String[]{String.valueOf(channelId)}, null);
    }

    @Test
    public void atomEntriesGiveAlternateLinkSortableDateAndXhtmlContent() {
        // First has a self link and an unlabelled link, plus an offset published time and a later
        // updated time; Second has only an alternate link, an updated time and an escaped summary.
        String atom = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>F</title>"
                + "<entry><title>First</title><id>urn:1</id><link rel=\"self\" href=\"http://x/self\"/>"
                + "<link href=\"http://x/first\"/><published>2020-03-20T19:00:00+02:00</published>"
                + "<updated>2020-03-21T08:00:00Z</updated>"
                + "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Hi <b>there</b></p></div></content></entry>"
                + "<entry><title>Second</title><id>urn:2</id><link rel=\"alternate\" href=\"http://x/second\"/>"
                + "<updated>2020-03-22T08:00:00Z</updated><summary>Short &amp; plain</summary></entry></feed>";
        assertEquals(2, RssService.readFeed(Jsoup.parse(atom, "", Parser.xmlParser()), 7, DateParser.now(), false, resolver));
        try (Cursor c = rows(7)) {
            c.moveToFirst();
            assertEquals("Second", c.getString(0));
            // Second has no published element, so its updated time supplies the stored date.
            assertEquals("http://x/second", c.getString(1));
            assertEquals("2020-03-22 08:00:00", c.getString(2));
            assertEquals("Short & plain", c.getString(4));
            c.moveToNext();
            // The link without rel is chosen over rel="self", and published wins over updated:
            // 19:00 at +02:00 is stored as 17:00 UTC.
            assertEquals("http://x/first", c.getString(1));
            assertEquals("2020-03-20 17:00:00", c.getString(2));
            assertEquals("urn:1", c.getString(5));
            // XHTML content is stored as markup; parsing it again and selecting the paragraph
            // gives back the inner HTML.
            assertEquals("Hi <b>there</b>", Jsoup.parse(c.getString(3)).select("p").html());
        }
    }

    @Test
    public void rssItemWithoutDateIsStoredOnceAcrossReads() {
        // The description is entity-escaped HTML, and the pubDate is text that does not parse as a
        // date.
        String rss = "<rss version=\"2.0\"><channel><item><title>Undated</title><link>http://x/u</link>"
                + "<description>&lt;p&gt;Body&lt;/p&gt;</description><pubDate>someday</pubDate></item></channel></rss>";
        RssService.readFeed(Jsoup.parse(rss, "", Parser.xmlParser()), 8, DateParser.now(), false, resolver);
        // A second read of the same undated item, with a new now() call, must match the stored row
        // rather than add another.
        RssService.readFeed(Jsoup.parse(rss, "", Parser.xmlParser()), 8, DateParser.now(), false, resolver);
        try (Cursor c = resolver.query(RSSFeedContract.Entries.CONTENT_URI, new String[]{"description"},
                "channel_id = ?", new String[]{"8"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The escaped description is stored unescaped, as HTML.
            assertEquals("<p>Body</p>", c.getString(0));
        }
    }
}

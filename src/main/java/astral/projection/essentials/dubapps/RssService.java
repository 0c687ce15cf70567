/*
 * Refreshes one feed channel per intent on the service's worker thread. onHandleIntent stamps the
 * channel's refresh time in shared preferences, downloads the feed with Jsoup's XML parser and
 * hands the document to readFeed. readFeed turns each item into ContentValues and inserts it with
 * that stamp as last_update. When the read succeeded and REMOVE_ITEMS_NOT_IN_FEED is set, the
 * channel's older entries are deleted. Thumbnails go to the file path stored in each new entry's
 * _data column.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Fetches one RSS 2.0 or Atom feed per intent and stores its items as entries of the channel
 * CHANNEL_ID in RSSFeedProvider. Like YouTubeService it announces the fetch with FEED_STARTING and
 * sends FEED_PROCESSED (URL, STARTING=false) when it is done.
 */
public class RssService extends IntentService {

    static final String FEED_STARTING = "astral.projection.essentials.dubapps.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "astral.projection.essentials.dubapps.intent.action.FEED_PROCESSED";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras is ignored and sends no broadcast.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle == null) {
            return;
        }
        // getLong returns 0 when CHANNEL_ID is missing.
        long channelId = bundle.getLong("CHANNEL_ID");
        String url = bundle.getString("URL");
        broadcast(FEED_STARTING, url, true);
        // Stored as the channel's refresh date; items seen in this run get it as last_update.
        String refreshDate = DateParser.now();
        getSharedPreferences("astral.projection.essentials.dubapps.RssRefreshDates", MODE_PRIVATE).edit()
                .putString(String.valueOf(channelId), refreshDate).commit();
        ContentResolver resolver = getContentResolver();
        // read stays false for a null or empty URL and after an IOException, which keeps the
        // cleanup below from emptying the channel after a failed fetch.
        boolean read = false;
        try {
            if (url != null && !url.equals("")) {
                Document doc = Jsoup.connect(url).parser(Parser.xmlParser()).ignoreContentType(true).get();
                readFeed(doc, channelId, refreshDate, bundle.getBoolean("MEDIA_SUPPORT", false), resolver);
                read = true;
            }
        } catch (IOException e) {
            Log.w("RssService", "could not read " + url, e);
        }
        if (read && bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
            // Every entry inserted in this run has last_update equal to refreshDate and is kept.
            // Rows from earlier runs are deleted when their stamp compares lower as text.
            resolver.delete(RSSFeedContract.Entries.CONTENT_URI, "channel_id= ? AND last_update < ?",
                    new String[]{String.valueOf(channelId), refreshDate});
        }
        // This is also sent when the fetch failed or the URL was empty, so a listener that saw
        // FEED_STARTING gets an end.
        broadcast(FEED_PROCESSED, url, false);
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    /** Inserts every RSS item or Atom entry of the document; returns how many were read. */
    static int readFeed(Document doc, long channelId, String refreshDate, boolean mediaSupport, ContentResolver resolver) {
        // A document with an rss element, or without a feed element, is read as RSS.
        boolean atom = doc.selectFirst("feed") != null && doc.selectFirst("rss") == null;
        int count = 0;
        // getElementsByTag searches the whole tree, so item or entry tags nested anywhere are
        // inserted too.
        for (Element item : doc.getElementsByTag(atom ? "entry" : "item")) {
            ContentValues values = atom ? readAtomEntry(item) : readRssItem(item, mediaSupport);
            values.put("channel_id", channelId);
            values.put("last_update", refreshDate);
            Uri entryUri = resolver.insert(RSSFeedContract.Entries.CONTENT_URI, values);
            String thumb = values.getAsString("thumb");
            if (entryUri != null && thumb != null && thumb.length() > 0) {
                saveThumbnail(resolver, entryUri, thumb);
            }
            count++;
        }
        return count;
    }

    private static ContentValues readRssItem(Element item, boolean mediaSupport) {
        ContentValues values = new ContentValues();
        putText(values, "title", child(item, "title"));
        putText(values, "link", child(item, "link"));
        putText(values, "guid", child(item, "guid"));
        putText(values, "description", child(item, "description"));
        putText(values, "content", child(item, "content:encoded"));
        // Falls back from author to dc:creator, and below from pubDate to dc:date. child compares
        // full tag names, so a feed that uses another prefix is not matched.
        Element author = child(item, "author");
        putText(values, "author", author != null ? author : child(item, "dc:creator"));
        Element date = child(item, "pubDate");
        putDate(values, date != null ? date : child(item, "dc:date"));
        Element thumb = child(item, "media:thumbnail");
        if (thumb != null && thumb.hasAttr("url")) {
            values.put("thumb", thumb.attr("url"));
        }
        if (mediaSupport) {
            // enclosure wins over media:content when both exist.
            Element media = child(item, "enclosure");
            if (media == null) {
                media = child(item, "media:content");
            }
            if (media != null && media.hasAttr("url")) {
                values.put("media_link", media.attr("url"));
            }
        }
        return values;
    }

    private static ContentValues readAtomEntry(Element entry) {
        ContentValues values = new ContentValues();
        putText(values, "title", child(entry, "title"));
        // The first link with no rel, or with rel alternate, gives the entry link.
        // getElementsByTag also finds link tags deeper than the entry's direct children.
        for (Element link : entry.getElementsByTag("link")) {
            String rel = link.attr("rel");
            if (rel.equals("") || rel.equals("alternate")) {
                values.put("link", link.attr("href"));
                break;
            }
        }
        putText(values, "guid", child(entry, "id"));
        putText(values, "summary", child(entry, "summary"));
        putText(values, "content", child(entry, "content"));
        Element author = child(entry, "author");
        // With no author element, or an author without a name, no author column is written.
        putText(values, "author", author != null ? child(author, "name") : null);
        putText(values, "updated", child(entry, "updated"));
        Element date = child(entry, "published");
        putDate(values, date != null ? date : child(entry, "updated"));
        return values;
    }

    /** The first direct child with this tag name (prefix included), case-insensitive. */
    private static Element child(Element parent, String tag) {
        for (Element e : parent.children()) {
            if (e.tagName().equalsIgnoreCase(tag)) {
                return e;
            }
        }
        return null;
    }

    /** Text content; markup inside the element (Atom xhtml) is kept as HTML. */
    private static void putText(ContentValues values, String column, Element e) {
        if (e == null) {
            return;
        }
        // For example, <title>Hi</title> stores Hi, while <content><div>Hi</div></content> stores
        // the div markup.
        String text = e.children().isEmpty() ? e.wholeText() : e.html();
        // A blank updated is left out; other columns keep empty text.
        if (column.equals("updated") && text.trim().isEmpty()) {
            return;
        }
        values.put(column, text.trim());
    }

    /** pubdate in DateParser's sortable form; an item without a readable date has none. */
    private static void putDate(ContentValues values, Element e) {
        Date date = e != null ? DateParser.parse(e.text()) : null;
        if (date != null) {
            values.put("pubdate", DateParser.format(date));
        } else {
            // has_date false is the only date value such an item stores.
            values.put("has_date", false);
        }
    }

    /** Downloads the thumbnail to the entry's _data path, once. */
    private static void saveThumbnail(ContentResolver resolver, Uri entryUri, String thumb) {
        Cursor c = resolver.query(entryUri, new String[]{"_data"}, null, null, null);
        String path = null;
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        // No path, or a file already on disk, skips the download, so a thumbnail saved on an
        // earlier refresh is not fetched again.
        if (path == null || path.equals("") || new File(path).exists()) {
            return;
        }
        try {
            // maxBodySize(0) lifts Jsoup's body size limit so large images are not cut off.
            byte[] bytes = Jsoup.connect(thumb).ignoreContentType(true).maxBodySize(0).execute().bodyAsBytes();
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w("RssService", "could not save thumbnail " + thumb, e);
        }
    }
}

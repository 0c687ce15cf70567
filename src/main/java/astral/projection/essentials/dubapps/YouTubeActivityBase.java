package astral.projection.essentials.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;

import java.util.Date;

/**
 * Base of the YouTube list screens. Keeps a YouTubeContract channel row for getFeedUrl(), lists
 * that channel's videos through a loader, and has YouTubeService read the feed (first page on
 * create/resume when the last read is over 5 minutes old, on pull-down and on the menu's refresh;
 * the next page on pull-up). FEED_STARTING / FEED_PROCESSED broadcasts for this feed drive
 * onFeedLoadStarted() / onFeedLoadFinished(). A tapped video opens its watch address with
 * ACTION_VIEW; its share button sends that address.
 */
public abstract class YouTubeActivityBase extends AndromoRecyclerActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ActionHandler.ItemOpenListener, ActionHandler.ItemShareListener {

    static final String ACTION_FEED_STARTING = "astral.projection.essentials.dubapps.intent.action.FEED_STARTING";
    static final String ACTION_FEED_PROCESSED = "astral.projection.essentials.dubapps.intent.action.FEED_PROCESSED";
    /** Written by YouTubeService: channel id → time of its last first-page read. */
    static final String REFRESH_DATES_PREFS = "astral.projection.essentials.dubapps.YouTubeRefreshDates";
    private static final int LOADER_ID = 1;
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000L;

    private String feedUrl;
    private long channelId = -1;
    private FeedReceiver feedReceiver;
    private boolean loading;
    private boolean loadingNextPage;

    protected abstract String getFeedUrl();

    protected abstract void onFeedLoadStarted();

    protected abstract void onFeedLoadFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        if (feedUrl == null || feedUrl.length() == 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(YouTubeContract.Channels.URL, feedUrl);
        Uri channelUri = getContentResolver().insert(YouTubeContract.Channels.CONTENT_URI, values);
        channelId = ContentUris.parseId(channelUri);
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (feedReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_FEED_STARTING);
            filter.addAction(ACTION_FEED_PROCESSED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            feedReceiver = new FeedReceiver();
            registerReceiver(feedReceiver, filter);
        }
        loadFeed(false, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (feedReceiver != null) {
            unregisterReceiver(feedReceiver);
            feedReceiver = null;
        }
        if (loading) {
            loading = false;
            onFeedLoadFinished();
        }
    }

    /** Reads the first page again. */
    public void refresh() {
        loadFeed(true, false);
    }

    /**
     * Starts YouTubeService for the first or the next page. Without force, the first page is read
     * only when its last read is missing or over 5 minutes old. Does nothing while a read runs.
     */
    public void loadFeed(boolean force, boolean nextPage) {
        if (feedUrl == null || feedUrl.length() == 0 || channelId < 0 || loading) {
            return;
        }
        if (!force && !nextPage && !isRefreshDue()) {
            return;
        }
        loading = true;
        loadingNextPage = nextPage;
        Intent intent = new Intent(this, YouTubeService.class);
        intent.putExtra("URL", feedUrl);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("NEXT_PAGE", nextPage);
        // A first-page read drops the videos it no longer lists (and those of later pages).
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", !nextPage);
        startService(intent);
    }

    private boolean isRefreshDue() {
        String last = getSharedPreferences(REFRESH_DATES_PREFS, Context.MODE_PRIVATE)
                .getString(String.valueOf(channelId), null);
        Date lastDate = DateParser.parse(last);
        return lastDate == null || lastDate.getTime() + REFRESH_INTERVAL_MS < System.currentTimeMillis();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getWatchUrl(Cursor cursor) {
        return getString(R.string.youtube_watch_url,
                cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Items.VIDEO_ID)));
    }

    @Override
    public void openItem(Cursor cursor, int position) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getWatchUrl(cursor))));
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    public void shareItem(Cursor cursor, int position) {
        String title = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.Items.TITLE));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, title + ": " + getWatchUrl(cursor));
        startActivity(Intent.createChooser(share, getString(R.string.youtube_share_using)));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, YouTubeContract.Items.CONTENT_URI,
                new String[]{
                        YouTubeContract.Items.ID,
                        YouTubeContract.Items.VIDEO_ID,
                        YouTubeContract.Items.TITLE,
                        YouTubeContract.Items.PUBDATE,
                        YouTubeContract.Items.THUMB
                },
                YouTubeContract.Items.CHANNEL_ID + " = ?",
                new String[]{String.valueOf(channelId)},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }

    private class FeedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!feedUrl.equals(intent.getStringExtra("URL"))) {
                return;
            }
            if (ACTION_FEED_STARTING.equals(intent.getAction())) {
                // The top indicator is for first-page reads; a next-page read shows the bottom one.
                if (!loadingNextPage) {
                    onFeedLoadStarted();
                }
            } else if (!intent.getBooleanExtra("STARTING", false)) {
                loading = false;
                onFeedLoadFinished();
            }
        }
    }
}

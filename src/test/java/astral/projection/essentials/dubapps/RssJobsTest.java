/*
 * Drives the RSS screens end to end under Robolectric. The list activity, opened directly or from
 * the dashboard, starts RssService; the helpers run that service by hand through DeviceRig, and a
 * loader then fills the RecyclerView with the feed's three items. Tapping a row starts
 * RSSClassicContentActivity, whose pager holds one RSSContentFragment per item with its HTML in a
 * WebView. The helpers must run in order: open the list, run the service, wait for rows, then lay
 * out and click.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The RSS jobs against the stand-in feed stubs/data/rss/feed.xml. */
@RunWith(RobolectricTestRunner.class)
public class RssJobsTest {

    /**
     * Title of the middle item in newest-first order, reused by the pager and share checks.
     */
    private static final String BREATHING = "Breathing before the session";
    /**
     * A new rig per test instance; it supplies the application and runs the services the app
     * starts.
     */
    private final DeviceRig rig = new DeviceRig();
    private final Application app = rig.app;

    /** Runs the RssService the screen started, as Android would. */
    private Intent runStartedFeedService() {
        // Robolectric only records started services, and taking the next one consumes it, so a
        // later call sees the service started after it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RssService.class.getName(), started.getComponent().getClassName());
        rig.run(started);
        // Idling the main looper runs whatever the service left queued on the main thread before
        // the caller looks at views.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Waits for the loader to hand the list (or pager) its rows. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, which is about five seconds; on timeout it returns
        // quietly and leaves any check to the caller.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle delivers anything posted by the step that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Rss_1584917908_423528bc1c openList() throws InterruptedException {
        return openList(new Intent(app, Rss_1584917908_423528bc1c.class));
    }

    private Rss_1584917908_423528bc1c openList(Intent start) throws InterruptedException {
        // setup() takes the activity through create, start and resume; by the time it returns,
        // RssService has been started.
        Rss_1584917908_423528bc1c list = Robolectric.buildActivity(Rss_1584917908_423528bc1c.class, start).setup().get();
        runStartedFeedService();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Three adapter rows mean the loader has delivered all three feed items.
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals(3, rows.getAdapter().getItemCount());
        return list;
    }

    private static View row(Activity list, int position) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Scrolling, then a forced measure and layout at 480 by 1600 pixels, makes the
        // RecyclerView bind a holder for the position; without a layout pass
        // findViewHolderForAdapterPosition finds none.
        rows.scrollToPosition(position);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private RSSClassicContentActivity openArticle(Activity list, int position) throws InterruptedException {
        row(list, position).performClick();
        // The click only records the intent, so the pager is built from it by hand, keeping the
        // extras the list put in it.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
        RSSClassicContentActivity article = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup().get();
        // Three pages mean the pager's adapter has caught up with the three stored entries.
        waitFor(() -> article.pager.getAdapter().getCount() == 3);
        return article;
    }

    private static String pageHtml(RSSClassicContentActivity article, int position) {
        // instantiateItem yields the fragment for that page; the shadow WebView remembers the last
        // loadDataWithBaseURL call, whose data is the page HTML.
        RSSContentFragment page = (RSSContentFragment) article.pager.getAdapter().instantiateItem(article.pager, position);
        return shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.rssContentWebView))
                .getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void dashboardEntryShowsTheFeedItemsNewestFirst() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // AdSlotResolver.getIndex gives the list screen's dashboard position, so the test taps the
        // real entry rather than a fixed row.
        row(dashboard, AdSlotResolver.getIndex(dashboard, Rss_1584917908_423528bc1c.class.getName())).performClick();
        Rss_1584917908_423528bc1c list = openList(shadowOf(dashboard).getNextStartedActivity());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.rss_item_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Keeping a dream journal", BREATHING, "A guided video"), titles);
    }

    @Test
    public void refreshFetchesTheFeedAgainWithoutDuplicates() throws Exception {
        Rss_1584917908_423528bc1c list = openList();
        shadowOf(list).clickMenuItem(R.id.refresh);
        Intent again = runStartedFeedService();
        // The refresh request carries the feed URL from resources in its URL extra.
        assertEquals(list.getString(R.string.Rss_1584917908_423528bc1c_feed_url), again.getStringExtra("URL"));
        // Reading the feed twice still leaves three entries, because the provider merges matching
        // rows.
        try (android.database.Cursor c = list.getContentResolver().query(RSSFeedContract.Entries.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(3, c.getCount());
        }
    }

    @Test
    public void tapOpensTheArticlePagerAtThatItem() throws Exception {
        RSSClassicContentActivity article = openArticle(openList(), 1);
        assertEquals(1, article.pager.getCurrentItem());
        String html = pageHtml(article, 1);
        assertTrue(html.contains(BREATHING));
        // The page shows the date relative to now, so the expected text is computed the same way
        // rather than written out.
        assertTrue(html.contains(DateParser.formatRelative(DateParser.parse("2020-03-22 09:30:00"), new Date())));
        assertTrue(html.contains("Slow <b>breathing</b> settles the body"));
        // The page links to the item's own address under a "Go to original article" label.
        assertTrue(html.contains("href=\"http://localhost:8765/rss/breathing.html\""));
        assertTrue(html.contains("Go to original article"));
    }

    @Test
    public void swipingMovesToTheNextArticle() throws Exception {
        RSSClassicContentActivity article = openArticle(openList(), 1);
        article.pager.beginFakeDrag();
        // Dragging left by 70% of the pager width passes the page-change point, moving from item 1
        // to item 2.
        article.pager.fakeDragBy(-article.pager.getWidth() * 0.7f);
        article.pager.endFakeDrag();
        assertEquals(2, article.pager.getCurrentItem());
        String html = pageHtml(article, 2);
        assertTrue(html.contains("A guided video"));
        // The video item's page wraps a YouTube embed iframe in a video-container div; (?s) lets
        // .* cross newlines.
        assertTrue(html.matches("(?s).*<div class=\"video-container\">\\s*<iframe[^>]*youtube.com/embed.*"));
    }

    @Test
    public void shareFromTheListAndFromThePager() throws Exception {
        Rss_1584917908_423528bc1c list = openList();
        // The row's share button goes through a chooser that wraps the SEND intent, whereas the
        // pager's menu share below starts SEND directly.
        row(list, 0).findViewById(R.id.rss_item_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Keeping a dream journal: http://localhost:8765/rss/journal.html", send.getStringExtra(Intent.EXTRA_TEXT));

        RSSClassicContentActivity article = openArticle(list, 1);
        shadowOf(article).clickMenuItem(R.id.share);
        send = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(BREATHING + ": http://localhost:8765/rss/breathing.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upFromThePagerReturnsToTheList() throws Exception {
        RSSClassicContentActivity article = openArticle(openList(), 0);
        // Up goes through NavUtils.navigateUpTo(UP_INTENT), which Robolectric's task stack does not
        // carry out: the test checks that Up is handled there (no share falls through) and names the list.
        assertTrue(shadowOf(article).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(article).getNextStartedActivity());
        // The pager received the list's intent in its UP_INTENT extra.
        Intent up = article.getIntent().getParcelableExtra("UP_INTENT");
        assertEquals(Rss_1584917908_423528bc1c.class.getName(), up.getComponent().getClassName());
    }
}

/*
 * Tests the four YouTube list screens as a user reaches them. Each screen is opened by tapping its
 * dashboard row, the YouTubeService intents it starts are run by hand through DeviceRig, and then
 * its RecyclerView, swipe layouts, menu and intents are checked. openFromDashboard runs the
 * pending services, waitFor polls while advancing the main looper, and drag sends touch events and
 * then draws frames so view animations can finish. Real view animations are switched on before
 * each test and off after it, because the pull-to-refresh indicators report a refresh when their
 * animation ends.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The jobs of the four YouTube list screens, opened from the dashboard, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeListTest {
    /**
     * A new rig per test; it holds the application and runs the services the app starts.
     */
    private DeviceRig rig;

    @Before
    public void server() throws Exception {
        rig = new DeviceRig();
        // Granted at install on a device (a normal permission the manifest asks for).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // View animations run in drawn frames (see drag), as on a device.
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void simulatedAnimations() {
        // The switch is static, so it is turned back off so that later tests in the same run get
        // Robolectric's simulated animations.
        ShadowView.setUseRealViewAnimations(false);
    }

    /** Taps the screen's entry on the dashboard and starts the screen it asks for. */
    private YouTubeActivityBase openFromDashboard(Class<? extends YouTubeActivityBase> screen) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // A screen's dashboard position is its class name's index in activity_000_classes; a
        // screen not listed there gives -1.
        int position = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getName());
        RecyclerView dashboardList = (RecyclerView) dashboard.findViewById(R.id.recycler);
        dashboardList.scrollToPosition(position);
        // DeviceRig.row is called with position 0 and its result is discarded, before the holder
        // for the wanted position is looked up.
        DeviceRig.row(dashboardList, 0);
        dashboardList.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Built from the recorded intent, so the screen sees the extras the dashboard set.
        YouTubeActivityBase activity = (YouTubeActivityBase) Robolectric.buildActivity(screen, started).setup().get();
        // Runs the first-page load the screen started during setup.
        runServices();
        return activity;
    }

    /** Runs the YouTubeService intents the app started (Robolectric does not run services). */
    private void runServices() {
        Intent intent;
        // Drains every service intent started so far, including any started while an earlier one
        // ran, and requires each one to be a YouTubeService; each run is followed by idling the
        // main looper.
        while ((intent = shadowOf(rig.app).getNextStartedService()) != null) {
            assertEquals(YouTubeService.class.getName(), intent.getComponent().getClassName());
            rig.run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms real sleep plus 20 ms of looper time, about five seconds, so
        // delayed posts come due; unlike the RSS helper, this fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Needs a bound holder; for a position that has not been laid out there is none, and the
     * lookup throws.
     */
    private static String title(Activity activity, int position) {
        View card = list(activity).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) card.findViewById(R.id.item_title)).getText().toString();
    }

    /** A vertical drag over the list, as a finger would make it. */
    private static void drag(Activity activity, float fromY, float toY) throws ReflectiveOperationException {
        View view = activity.findViewById(R.id.swipe_container);
        // All events share one down time, with moves spaced 16 ms apart like frames and the up at
        // 200 ms.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten moves, each a tenth of the way; from 10% to 90% of a 1000 px list, the first move
        // lands at 100 + 800 × 1 / 10 = 180 px.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
        // Frames, drawn as the window would: the pull-down indicator reports its refresh when its
        // view animation ends in a drawn frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Five rounds of 100 ms looper time, each followed by a draw stamped with the advanced
        // clock, give the indicator's animation time to end inside a frame.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The drawing time is set to the current uptime before each draw so the animation sees
            // time pass.
            setDrawingTime(view, SystemClock.uptimeMillis());
            view.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setDrawingTime(View view, long time) throws ReflectiveOperationException {
        // Reaches the hidden mAttachInfo field and sets its mDrawingTime by reflection; a detached
        // view has no attach info, and the call then throws.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(view);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(info, time);
    }

    @Test
    public void eachListShowsItsVideosWithTitlesDatesAndThumbnails() throws Exception {
        // Each row pairs a screen with the title of its first video; the trailing notes name the
        // API call each list comes from.
        Object[][] screens = {
                {Youtube182831.class, "Astral Projection for Beginners"},      // playlistItems
                {Youtube182833.class, "Astral Projection for Beginners"},      // channels -> uploads
                {Youtube182834.class, "Astral Projection for Beginners"},      // search "meditation"
                {Youtube182861.class, "Deep Sleep Music 1 Hour"},              // playlistItems
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            YouTubeActivityBase activity = openFromDashboard((Class<? extends YouTubeActivityBase>) screen[0]);
            // For every screen listed, the first page is five videos.
            waitFor(() -> list(activity).getAdapter().getItemCount() == 5);
            assertEquals(screen[1], title(activity, 0));
        }
        // The date and thumbnail checks reopen the playlistItems screen on its own.
        YouTubeActivityBase activity = openFromDashboard(Youtube182831.class);
        waitFor(() -> list(activity).findViewHolderForAdapterPosition(0) != null);
        View card = list(activity).findViewHolderForAdapterPosition(0).itemView;
        // The stored pubdate is shown as abbreviated month, day and year, without the time.
        assertEquals("Apr 12, 2020", ((TextView) card.findViewById(R.id.item_date)).getText().toString());
        ImageView thumbnail = (ImageView) card.findViewById(R.id.item_image);
        // The thumbnail loads asynchronously from the server; a drawable appearing shows the image
        // arrived.
        waitFor(() -> thumbnail.getDrawable() != null);
    }

    /**
     * A 360 dp wide portrait phone, to check the span arithmetic below.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void onAPhoneEachCardSpansColumnsToKeepTheScreensMinimumWidth() throws Exception {
        YouTubeActivityBase activity = openFromDashboard(Youtube182831.class);
        waitFor(() -> list(activity).findViewHolderForAdapterPosition(2) != null);
        View first = list(activity).findViewHolderForAdapterPosition(0).itemView;
        // Four columns of 90 dp: each card spans two, so two cards a row.
        assertEquals(2, ((GridLayoutManager.LayoutParams) first.getLayoutParams()).getSpanSize());
        // The first two cards share a top edge, and the third starts on a lower row.
        assertEquals(first.getTop(), list(activity).findViewHolderForAdapterPosition(1).itemView.getTop());
        assertTrue(list(activity).findViewHolderForAdapterPosition(2).itemView.getTop() > first.getTop());
    }

    @Test
    public void pullDownReloadsTheFirstPage() throws Exception {
        YouTubeActivityBase activity = openFromDashboard(Youtube182831.class);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 5);
        // The list follows the stored rows, so deleting them all empties it; the reload then has
        // to refill it.
        activity.getContentResolver().delete(YouTubeContract.Items.CONTENT_URI, null, null);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 0);

        int height = list(activity).getHeight();
        // Dragging down from 10% to 90% of the list height, with the list at its top, triggers the
        // top SwipeRefreshLayout.
        drag(activity, height * 0.1f, height * 0.9f);
        SwipeRefreshLayout top = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        assertTrue(top.isRefreshing());
        // peek leaves the intent queued so runServices still runs it; NEXT_PAGE false marks a
        // first-page reload, and the default of true makes a missing extra fail the check.
        Intent load = shadowOf(activity.getApplication()).peekNextStartedService();
        assertFalse(load.getBooleanExtra("NEXT_PAGE", true));
        runServices();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 5);
        assertEquals("Astral Projection for Beginners", title(activity, 0));
        // The indicator stops once the service's result reaches the screen.
        assertFalse(top.isRefreshing());
    }

    @Test
    public void pullUpAtTheBottomLoadsTheNextPage() throws Exception {
        YouTubeActivityBase activity = openFromDashboard(Youtube182831.class);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 5);
        // Scrolling to the last card and waiting until the list cannot scroll further down puts it
        // at the bottom, where an upward drag reaches the bottom layout.
        list(activity).scrollToPosition(4);
        waitFor(() -> !list(activity).canScrollVertically(1));

        int height = list(activity).getHeight();
        drag(activity, height * 0.9f, height * 0.1f);
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) activity.findViewById(R.id.bottom_swipe_container);
        assertTrue(bottom.isRefreshing());
        Intent load = shadowOf(activity.getApplication()).peekNextStartedService();
        // NEXT_PAGE true asks for the page after the stored one; the default of false makes a
        // missing extra fail the check.
        assertTrue(load.getBooleanExtra("NEXT_PAGE", false));
        runServices();
        // The playlist's next page adds four to the five, making nine, as in
        // YouTubeFeedReaderTest.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 9);
        // The bottom indicator can stop after the rows appear, so it is waited for separately.
        waitFor(() -> !bottom.isRefreshing());
    }

    @Test
    public void tapHandsTheVideoAddressToTheSystem() throws Exception {
        YouTubeActivityBase activity = openFromDashboard(Youtube182831.class);
        waitFor(() -> list(activity).findViewHolderForAdapterPosition(0) != null);
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tap starts an ACTION_VIEW intent whose data is the watch URL built from the video id,
        // leaving the choice of app to the system.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=dubVid00014", view.getDataString());
    }

    @Test
    public void shareSendsTheVideoAddress() throws Exception {
        YouTubeActivityBase activity = openFromDashboard(Youtube182831.class);
        waitFor(() -> list(activity).findViewHolderForAdapterPosition(0) != null);
        list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent as its EXTRA_INTENT; the text is the title, a colon
        // and the watch URL.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Astral Projection for Beginners: https://www.youtube.com/watch?v=dubVid00014",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineShowsNoDataConnection() throws Exception {
        // A null active network makes the app's connectivity check find no connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        YouTubeActivityBase activity = openFromDashboard(Youtube182861.class);
        // The screen toasts the no-connection text; the list stays empty and the top indicator is
        // not spinning.
        assertEquals(activity.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void refreshWhileOfflineKeepsTheListedVideos() throws Exception {
        YouTubeActivityBase activity = openFromDashboard(Youtube182831.class);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 5);
        // The refresh comes in a later second than the read that stored the videos.
        Thread.sleep(1000);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The refresh's service run meets the offline state; it must show the toast without
        // deleting the videos stored by the earlier read.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runServices();
        assertEquals(activity.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        try (android.database.Cursor c = activity.getContentResolver().query(YouTubeContract.Items.CONTENT_URI, null, null, null, null)) {
            // All five earlier rows are still stored.
            assertEquals(5, c.getCount());
        }
    }
}

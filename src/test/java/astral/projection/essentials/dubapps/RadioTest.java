/*
 * Robolectric tests for the radio screen and for MediaListeners, which fetches a station's 7.html
 * stats page. setUp opens the screen with the dashboard intent and runs the manager, and tearDown
 * pauses, stops and destroys it. runManager clears rig.ran, pumps, and returns the last dotted
 * segment of each playlist-manager action in run order, such as "LOAD SAVE". fetch wraps
 * MediaListeners' asynchronous callback: it waits until onResult fills a one-slot array and
 * records any onError code in lastError.
 */
package astral.projection.essentials.dubapps;

import static astral.projection.essentials.dubapps.AudioPlayerTest.contextItem;
import static astral.projection.essentials.dubapps.AudioPlayerTest.row;
import static astral.projection.essentials.dubapps.AudioPlayerTest.waitFor;
import static astral.projection.essentials.dubapps.AudioPlayerTest.waitForTrackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** Radio257977, the radio, reached from the dashboard, with AudioService and the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Stream URL of the first station; its stats page is this URL with 7.html appended.
     */
    static final String STATION_ONE = "http://localhost:8765/radio/station1/";

    DeviceRig rig;
    Application app;
    AudioService service;
    ActivityController<Radio257977> controller;
    Radio257977 screen;
    RecyclerView list;

    @Before
    public void setUp() {
        rig = new DeviceRig(3600000);   // Robolectric's MediaPlayer connects nowhere: a stream is one long track
        app = rig.app;
        service = rig.audio.get();
        // setup() runs create, start and resume, so the screen has already asked its manager for
        // the playlist when runManager pumps.
        controller = Robolectric.buildActivity(Radio257977.class, AudioPlayerTest.dashboardIntent(Radio257977.class)).setup();
        screen = controller.get();
        runManager();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy end the screen after each test; the restart test leaves it
        // resumed, so the same call order works there.
        controller.pause().stop().destroy();
    }

    /** Runs the services the screen started, as the system would; returns the playlist manager's actions. */
    String runManager() {
        rig.ran.clear();
        rig.pump();
        StringBuilder actions = new StringBuilder();
        for (Intent i : rig.ran) {
            if (i.getComponent().getClassName().equals(Radio257977_PlaylistManager.class.getName())) {
                // An action ending in ".action.EXPAND" yields "EXPAND" via lastIndexOf('.') + 1;
                // names are joined with spaces, and trim drops the trailing one.
                actions.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).append(' ');
            }
        }
        return actions.toString().trim();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void play(int position) {
        row(list, position).performClick();
        rig.pump();
    }

    @Test
    public void stationListShows() {
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Station Two", ((TextView) row(list, 1).findViewById(R.id.audio_row_title)).getText().toString());
    }

    @Test
    public void aTapOrPlayStartsTheStationsStream() {
        play(1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("http://localhost:8765/radio/station2/", service.getCurrentItem().uri);
        screen.findViewById(R.id.stop).performClick();
        rig.pump();
        // Play after stop must resume the station last tapped, Station Two, not the first row.
        screen.findViewById(R.id.play).performClick();
        rig.pump();
        assertEquals(3, service.getPlayerType());
        assertEquals("Station Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseAndStop() {
        play(0);
        screen.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.stop).performClick();
        rig.pump();
        assertTrue(service.isStopped());
        // Stop must clear the track title and reset the elapsed time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void elapsedTimeAndNowPlayingFollowTheServiceAndBlinkWhilePaused() {
        play(0);
        assertEquals("Station One", text(R.id.track_title));
        // Two seconds of main-looper time advance the elapsed display to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        screen.findViewById(R.id.pause).performClick();
        rig.pump();
        View time = screen.findViewById(R.id.time_current);
        // Right after pause the time is hidden, and one BlinkController.INTERVAL_MS later it is
        // shown again, so it toggles.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationsStatsFromItsServer() throws Exception {
        // One listener tunes in to station one, as a player elsewhere would.
        InputStream listener = new URL(STATION_ONE).openStream();
        // Reading 1000 bytes from the open stream makes the connection count as a listener before
        // the stats are requested.
        listener.read(new byte[1000]);
        try {
            contextItem(screen, list, 0, "Track info");
            Dialog dialog = waitForTrackInfo();
            assertEquals("Station One\n\nStand-in Artist - First Light",
                    ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            // Only the start and end of the stats text are pinned; the peak listeners value
            // between them is not checked.
            assertTrue(stats, stats.startsWith("Online\nListeners: 1 (unique 1)\nPeak listeners: "));
            assertTrue(stats, stats.endsWith("\nMax listeners: 32\nBitrate: 64 kbps"));
        } finally {
            listener.close();
        }
    }

    @Test
    public void refreshAndStopFromTheOptionsMenu() {
        play(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh action view stays expanded while the fetch is pending and must collapse once
        // runManager has run EXPAND.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("EXPAND", runManager());
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(!shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void listPositionAndPlaylistAreKeptAcrossARestart() {
        // Stopping the screen makes the manager run SAVE, which writes Radio257977_playlist.json
        // to app storage.
        controller.pause().stop();
        assertEquals("SAVE", runManager());
        assertTrue(app.getFileStreamPath("Radio257977_playlist.json").isFile());
        controller.restart().start().resume();
        // On restart the manager loads the saved file and then saves again, in that order.
        assertEquals("LOAD SAVE", runManager());
        assertEquals(2, list.getAdapter().getItemCount());
        // listIndex in the activity's own preferences holds the list position; nothing was
        // scrolled, so it is 0.
        assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
    }

    // ---- 7.html rules ----

    @Test
    public void statsPageIsFoundBesideTheStreamAndParsed() throws Exception {
        // For an ordinary path, 7.html is appended; for a path starting with ";", the path is
        // replaced, giving the host root plus 7.html.
        assertEquals("http://localhost:8765/radio/station1/7.html", MediaListeners.statsUrl(STATION_ONE));
        assertEquals("http://host:8000/7.html", MediaListeners.statsUrl("http://host:8000/;stream.mp3"));
        PlaybackResult r = fetch(STATION_ONE);
        assertEquals(1, r.status);
        assertEquals(64, r.bitrate);
        assertEquals(32, r.maxListeners);
        assertEquals("Stand-in Artist - First Light", r.getStreamTitle());
    }

    @Test
    public void aPageThatIsNotAStatsPageGivesTheEmptyResultAndCodeMinus3() throws Exception {
        // assertSame requires the shared empty instance, not just an equal one. A page that is not
        // a stats page reports ERROR_NOT_STATS, and a missing page reports ERROR_FETCH.
        assertSame(PlaybackResult.empty(), fetch("http://localhost:8765/notastation/"));
        assertEquals(MediaListeners.ERROR_NOT_STATS, lastError);
        assertSame(PlaybackResult.empty(), fetch("http://localhost:8765/nothing-here/"));
        assertEquals(MediaListeners.ERROR_FETCH, lastError);
    }

    /**
     * Error code from the last onError, reset to 0 by each fetch so a leftover code cannot pass a
     * later check.
     */
    int lastError;

    PlaybackResult fetch(String stream) throws InterruptedException {
        // A one-element array lets the anonymous listener hand its result back, because a captured
        // local must be effectively final.
        PlaybackResult[] result = new PlaybackResult[1];
        lastError = 0;
        new MediaListeners(new MediaListeners.MediaListener() {
            @Override
            public void onResult(PlaybackResult r) {
                result[0] = r;
            }

            @Override
            public void onError(String streamUrl, int code) {
                // Every error must name the stream URL that was fetched.
                assertEquals(stream, streamUrl);
                lastError = code;
            }
        }).execute(stream);
        // The wait ends only on onResult, so the error cases above also deliver a result, the
        // empty one.
        waitFor(() -> result[0] != null);
        return result[0];
    }
}

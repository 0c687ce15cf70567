/*
 * Robolectric tests that drive three podcast screens end to end, from the dashboard to a playing
 * episode. openFromDashboard builds the dashboard, clicks the entry for a podcast class and builds
 * that class from the intent the click recorded. listsFeedAndPlays and openEpisode repeat that
 * click, capture and build pattern for the episode screen. Every step that starts work is followed
 * by rig.pump() before views or AudioService state are read. A new DeviceRig is made per test, but
 * each playlist manager is read through a static getCurrentPlaylist, so the order in which screens
 * open within one test matters.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The three podB podcasts (778f, dabaf, a6a31): each opens from its dashboard entry, lists the
 * episodes of its own feed through its own playlist manager, and its episode screen plays. The
 * shared jobs are tested through Podcast37442 (PodcastScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastBScreensTest {
    /**
     * Replaced before each test; supplies the application, the AudioService and cache references,
     * and pump(), which the tests call after each action that starts work.
     */
    private DeviceRig rig;

    @Before
    public void setUp() {
        rig = new DeviceRig();
    }

    /** Opens the podcast from its dashboard entry and lets its manager load the feed. */
    private <T extends Activity> T openFromDashboard(Class<T> screen) {
        // setup() takes the dashboard through create, start and resume, so its RecyclerView has an
        // adapter before the entry is looked up.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView entries = dashboard.findViewById(R.id.recycler);
        // The position comes from AdSlotResolver.getIndex for the class name, so the click follows
        // wherever that entry sits in the list rather than using a fixed row.
        int index = AdSlotResolver.getIndex(dashboard, screen.getName());
        // Robolectric does not lay views out by itself, so the list is scrolled, measured and laid
        // out at 1080x1920; without this, findViewHolderForAdapterPosition can return null and the
        // click throws.
        entries.scrollToPosition(index);
        entries.measure(1080, 1920);
        entries.layout(0, 0, 1080, 1920);
        entries.findViewHolderForAdapterPosition(index).itemView.performClick();
        // getNextStartedActivity pops the recorded intent instead of launching anything; the
        // assertion proves the entry targets the requested class before the test builds that class
        // itself.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured intent passes on any extras the dashboard set; the pump lets
        // the playlist manager load the feed before any rows are read.
        T list = Robolectric.buildActivity(screen, intent).setup().get();
        rig.pump();
        return list;
    }

    /** Checks the rows against the feed, opens the first episode and presses Play. */
    private Activity listsFeedAndPlays(Activity list, Class<? extends Activity> episodeScreen,
                                       String[] titles, String firstUri) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        // The row count must match the titles array, so a missing or extra episode fails here
        // before the titles are compared position by position.
        assertEquals(titles.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = DeviceRig.row(rows, i).findViewById(R.id.audio_row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        DeviceRig.row(rows, 0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), intent.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(episodeScreen, intent).setup().get();
        rig.pump();
        // The episode screen must show the first title and a "1 of N" counter; for the two-title
        // feeds that reads "1 of 2", for the three-title one "1 of 3".
        assertEquals(titles[0], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("1 of " + titles.length, ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

        // Play is pressed and pumped so the service has started before its playing flag, its
        // current URI and the pause button are checked.
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        AudioService service = rig.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(firstUri, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Returned so callers can keep driving the same episode screen after playback has started.
        return episode;
    }

    /** Taps the list's first row and opens the episode screen it starts. */
    private Activity openEpisode(Activity list, Class<? extends Activity> episodeScreen) {
        // Unlike listsFeedAndPlays, this opens row 0 without asserting anything and without
        // pressing Play.
        DeviceRig.row((RecyclerView) list.findViewById(R.id.recycler), 0).performClick();
        Activity episode = Robolectric.buildActivity(episodeScreen, shadowOf(list).getNextStartedActivity()).setup().get();
        rig.pump();
        return episode;
    }

    @Test
    public void dubTechniquesListsItsFeedAndPlays() {
        // Each per-podcast test passes its titles in list order and the audio URI expected for row
        // 0; that URI is ep1 here, ep3 and ep2 below, so each feed's first row plays a different
        // file.
        listsFeedAndPlays(openFromDashboard(Podcast_1586713286_778f9de28d.class),
                Podcast_1586713286_778f9de28d_Episode.class,
                new String[] {"Spring Reverb", "Tape Delay"},
                "http://localhost:8765/podcasts/audio/ep1.mp3");
    }

    @Test
    public void soundSystemStoriesListsItsFeedAndPlays() {
        listsFeedAndPlays(openFromDashboard(Podcast_1586717375_dabaf3fb61.class),
                Podcast_1586717375_dabaf3fb61_Episode.class,
                new String[] {"The First Dance", "Speaker Boxes", "Clash Night"},
                "http://localhost:8765/podcasts/audio/ep3.mp3");
    }

    @Test
    public void deepListeningListsItsFeedAndPlays() {
        listsFeedAndPlays(openFromDashboard(Podcast_1586718069_a6a31fa8f1.class),
                Podcast_1586718069_a6a31fa8f1_Episode.class,
                new String[] {"Low Tones", "Night Drone"},
                "http://localhost:8765/podcasts/audio/ep2.mp3");
    }

    /** 778f's episode screen had its blink calls swapped: the time must blink while paused only. */
    @Test
    public void dubTechniquesEpisodeBlinksTheTimeWhilePaused() {
        Activity episode = listsFeedAndPlays(openFromDashboard(Podcast_1586713286_778f9de28d.class),
                Podcast_1586713286_778f9de28d_Episode.class,
                new String[] {"Spring Reverb", "Tape Delay"},
                "http://localhost:8765/podcasts/audio/ep1.mp3");
        View time = episode.findViewById(R.id.time_current);
        // Playback runs for 1200 ms of main-looper time, and the time view must still be visible
        // afterwards, so it does not blink while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, time.getVisibility());

        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        // While paused, three 500 ms steps cover 1500 ms, and hidden records whether any sample
        // found the view not visible; the check passes whatever phase the blink starts in.
        boolean hidden = false;
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);
    }

    /** 778f auto-played its AutoPlayTrack only while the service was preparing; a stopped one must play it. */
    @Test
    public void dubTechniquesAutoPlaysTheRequestedTrack() {
        // The list is opened directly, with no episode screen and no earlier playback, asking for
        // track 1, the second row; the service must end up playing the ep3 file.
        Intent intent = new Intent(rig.app, Podcast_1586713286_778f9de28d.class).putExtra("AutoPlayTrack", 1);
        Robolectric.buildActivity(Podcast_1586713286_778f9de28d.class, intent).setup();
        rig.pump();
        assertTrue(rig.audio.get().isPlaying());
        assertEquals("http://localhost:8765/podcasts/audio/ep3.mp3", rig.audio.get().getCurrentItem().uri);
    }

    /** A repeat mode picked in the list's menu must survive a refresh, which replaces the playlist. */
    @Test
    public void repeatModeSurvivesARefresh() {
        Activity dabaf = openFromDashboard(Podcast_1586717375_dabaf3fb61.class);
        // The repeat mode is picked before the refresh, and after the pump it is read from the
        // manager's current playlist, so it passes only if the mode is carried into the new
        // playlist.
        shadowOf(dabaf).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(dabaf).clickMenuItem(R.id.refresh);
        rig.pump();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Podcast_1586717375_dabaf3fb61_PlaylistManager.getCurrentPlaylist().repeatMode);

        // The second podcast uses the other repeat item, checking that ALL_TRACKS is kept as well
        // through its own manager class.
        Activity a6a31 = openFromDashboard(Podcast_1586718069_a6a31fa8f1.class);
        shadowOf(a6a31).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(a6a31).clickMenuItem(R.id.refresh);
        rig.pump();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Podcast_1586718069_a6a31fa8f1_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    /** An open episode stays on its episode when the service moves on in another podcast's list. */
    @Test
    public void episodeIgnoresTrackChangesOfAnotherPodcast() {
        // Starts ep1 in 778f, then opens episode screens of the other two podcasts without playing
        // them.
        listsFeedAndPlays(openFromDashboard(Podcast_1586713286_778f9de28d.class),
                Podcast_1586713286_778f9de28d_Episode.class,
                new String[] {"Spring Reverb", "Tape Delay"},
                "http://localhost:8765/podcasts/audio/ep1.mp3");
        Activity dabaf = openEpisode(openFromDashboard(Podcast_1586717375_dabaf3fb61.class), Podcast_1586717375_dabaf3fb61_Episode.class);
        Activity a6a31 = openEpisode(openFromDashboard(Podcast_1586718069_a6a31fa8f1.class), Podcast_1586718069_a6a31fa8f1_Episode.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));   // ep1 ends, Tape Delay starts
        rig.pump();
        // The service's current title shows that the advance really happened, so the unchanged
        // titles on the other two screens mean they ignored the change rather than missing it.
        assertEquals("Tape Delay", rig.audio.get().getCurrentItem().title);
        assertEquals("The First Dance", ((TextView) dabaf.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Low Tones", ((TextView) a6a31.findViewById(R.id.title_text)).getText().toString());
    }

    /** 778f's episode screen must not follow a track change of another podcast's playlist. */
    @Test
    public void dubTechniquesEpisodeStaysOnItsTrackWhileAnotherPodcastPlays() {
        Activity list = openFromDashboard(Podcast_1586713286_778f9de28d.class);
        // Row 1 opens Tape Delay's episode screen without playing it; playback is then started in
        // dabaf, and the 778f screen must still show Tape Delay.
        DeviceRig.row((RecyclerView) list.findViewById(R.id.recycler), 1).performClick();
        Activity episode = Robolectric.buildActivity(Podcast_1586713286_778f9de28d_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        rig.pump();
        listsFeedAndPlays(openFromDashboard(Podcast_1586717375_dabaf3fb61.class),
                Podcast_1586717375_dabaf3fb61_Episode.class,
                new String[] {"The First Dance", "Speaker Boxes", "Clash Night"},
                "http://localhost:8765/podcasts/audio/ep3.mp3");
        assertEquals("Tape Delay", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    /** In download mode Play downloads the episode and then plays the downloaded file. */
    @Test
    public void soundSystemStoriesDownloadModeDownloadsThenPlays() {
        // commit() writes synchronously, so the download play mode is stored before the list and
        // episode screens are built.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity list = openFromDashboard(Podcast_1586717375_dabaf3fb61.class);
        DeviceRig.row((RecyclerView) list.findViewById(R.id.recycler), 1).performClick();
        Activity episode = Robolectric.buildActivity(Podcast_1586717375_dabaf3fb61_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        rig.pump();
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        // Row 1 of this feed points at ep1; the cache must hold that file and the service must be
        // playing the same URI.
        String uri = "http://localhost:8765/podcasts/audio/ep1.mp3";
        assertTrue(rig.cache.get().isAvailable(uri));
        assertTrue(rig.audio.get().isPlaying());
        assertEquals(uri, rig.audio.get().getCurrentItem().uri);
    }
}

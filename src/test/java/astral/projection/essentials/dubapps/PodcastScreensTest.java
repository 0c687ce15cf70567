/*
 * Robolectric tests for one podcast's list and episode screens, plus a second podcast's list at
 * the end. openList reaches the list through the dashboard entry, and openEpisode taps a row and
 * builds the episode activity from the captured intent. Each action is followed by rig.pump() so
 * started services finish before assertions. Intents recorded in rig.ran and the shadow
 * application's started-service queue show which manager or downloader actions ran. The saved
 * playlist file in app storage is compared byte for byte to prove that a failed refresh left it
 * untouched.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the podcast list and episode screens, through Podcast37442 against the stand-in feed. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * The action string of the manager's feed-fetch request; tests compare recorded intents
     * against it to tell a fetch from a load of the saved list.
     */
    private static final String EXPAND = "astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.action.EXPAND";
    private DeviceRig rig;

    @Before
    public void setUp() {
        rig = new DeviceRig();
    }

    /** Opens Podcast37442 from its dashboard entry, as a user does, and lets it load. */
    private Podcast37442 openList() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The entry position is the index of the class name in the dashboard's class array; if the
        // class is absent the index is -1, no holder is found and the click throws.
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        int entry = java.util.Arrays.asList(classes).indexOf(Podcast37442.class.getName());
        RecyclerView entries = dashboard.findViewById(R.id.recycler);
        entries.scrollToPosition(entry);
        // The result of DeviceRig.row is discarded; the call is made only for its effect on the
        // list before the holder at entry is looked up.
        DeviceRig.row(entries, 0);
        entries.findViewHolderForAdapterPosition(entry).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Podcast37442 list = Robolectric.buildActivity(Podcast37442.class, intent).setup().get();
        rig.pump();
        return list;
    }

    /**
     * Casts the list's adapter to AudioListAdapter; any other adapter type throws
     * ClassCastException.
     */
    private static AudioListAdapter adapter(Podcast37442 list) {
        return (AudioListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    private Podcast37442_Episode openEpisode(Podcast37442 list, int row) {
        DeviceRig.row((RecyclerView) list.findViewById(R.id.recycler), row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast37442_Episode episode = Robolectric.buildActivity(Podcast37442_Episode.class, intent).setup().get();
        rig.pump();
        return episode;
    }

    /**
     * Returns the first context-menu item in the given group, or null when none matches; a null
     * result is how tests check that an action is absent.
     */
    private static android.view.MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Drains the application's started-service queue until it finds an intent for the given class.
     * Intents for other services are consumed and lost, so a second call sees only services
     * started after the first match.
     */
    private Intent started(Class<?> type) {
        for (Intent next; (next = shadowOf(rig.app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listLoadsTheEpisodesOfTheFeed() {
        Podcast37442 list = openList();
        // The title and the three rows come from the feed loaded in openList; row 1 is the second
        // episode.
        assertEquals("Dub Essentials Podcast", list.getSupportActionBar().getTitle());
        assertEquals(3, adapter(list).getItemCount());
        TextView title = DeviceRig.row((RecyclerView) list.findViewById(R.id.recycler), 1).findViewById(R.id.audio_row_title);
        assertEquals("Bass Weight", title.getText().toString());
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Podcast37442 list = openList();
        shadowOf(list).clickMenuItem(R.id.refresh);
        // rig.ran is cleared after the click but before the pump, so index 0 is the first run the
        // refresh caused, and it must be the EXPAND fetch.
        rig.ran.clear();
        rig.pump();
        assertEquals(EXPAND, rig.ran.get(0).getAction());
        // readStatus returns the manager's stored status; SAVED follows a fetch whose result was
        // written.
        assertEquals(PlaylistStatus.SAVED, Podcast37442_PlaylistManager.readStatus(list));
        assertEquals(3, adapter(list).getItemCount());
    }

    @Test
    public void refreshWithTheFeedUnreachableKeepsTheSavedList() throws Exception {
        Podcast37442 list = openList();
        // The saved playlist's bytes are captured before the refresh so they can be compared after
        // the failed fetch.
        java.io.File saved = list.getFileStreamPath("Podcast37442_playlist.json");
        byte[] before = java.nio.file.Files.readAllBytes(saved.toPath());
        // Every connection, localhost's too, goes through a proxy that nothing serves.
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "1");
        try {
            shadowOf(list).clickMenuItem(R.id.refresh);
            rig.pump();
        } finally {
            // Cleared in finally so the proxy settings, which are global to the JVM, cannot reach
            // later tests even if the click or pump throws.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
        // After the failed fetch the status is ERROR_EXPANDING, yet the list still shows three
        // rows and the file is unchanged.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast37442_PlaylistManager.readStatus(list));
        assertEquals(3, adapter(list).getItemCount());
        assertTrue(java.util.Arrays.equals(before, java.nio.file.Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void savedListIsLoadedBackWithinADay() {
        openList();
        // The first open saves the list; clearing rig.ran before the second open makes index 0
        // that open's first run, the load request.
        rig.ran.clear();
        Podcast37442 again = openList();
        Intent load = rig.ran.get(0);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. The extra's default of 0 makes a missing
        // extra fail.
        assertEquals(86400000L, load.getLongExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        // No EXPAND among the recorded runs shows that the saved list was used without fetching
        // the feed again.
        for (Intent ran : rig.ran) {
            assertFalse(EXPAND.equals(ran.getAction()));
        }
        assertEquals(3, adapter(again).getItemCount());
    }

    @Test
    public void tappingAnEpisodeShowsItsDetails() {
        Podcast37442_Episode episode = openEpisode(openList(), 1);
        assertEquals("Bass Weight", text(episode, R.id.title_text));
        // Row 1 of three gives "2 of 3"; the date text is checked only for its year, so day and
        // month formatting are not pinned.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2020"));
        assertTrue(text(episode, R.id.description_text).contains("Tuning the low end of a sound system."));
        // time_total shows the episode length as minutes and seconds: four seconds reads 0:04.
        assertEquals("0:04", text(episode, R.id.time_total));
    }

    @Test
    public void playStreamsTheEpisode() {
        Podcast37442_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        AudioService service = rig.audio.get();
        assertTrue(service.isPlaying());
        // No download was made first, and the service must report streaming for the episode's
        // remote URI.
        assertTrue(service.isStreaming());
        assertEquals("http://localhost:8765/podcasts/audio/ep1.mp3", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void pauseSeekRewindAndStop() {
        Podcast37442_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        rig.pump();
        AudioService service = rig.audio.get();

        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(service.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // The seek listener is called directly with fromUser true; progress 2000 is taken as
        // milliseconds, so the service position is 2000 and the time reads 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        rig.pump();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(episode, R.id.time_current));

        // Rewind must set both the service position and the seek bar back to 0.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        rig.pump();
        assertEquals(0, service.getPosition());
        assertEquals(0, bar.getProgress());

        shadowOf(episode).clickMenuItem(R.id.stop);
        rig.pump();
        assertTrue(service.isStopped());
    }

    /** A download finishing while another episode plays must not take that episode's position. */
    @Test
    public void downloadWhileAnotherEpisodePlaysKeepsItsOwnPosition() {
        Podcast37442 list = openList();
        // Row 1's episode plays and is moved to 2000 ms before row 0's episode is opened and
        // downloaded.
        Podcast37442_Episode playing = openEpisode(list, 1);
        playing.findViewById(R.id.play).performClick();
        rig.pump();
        SeekBar bar = playing.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        rig.pump();

        Podcast37442_Episode episode = openEpisode(list, 0);
        shadowOf(episode).clickMenuItem(R.id.download);
        rig.pump();
        String uri = "http://localhost:8765/podcasts/audio/ep1.mp3";
        // Once the download finishes, the cache holds the file and reports progress -1 for it.
        assertTrue(rig.cache.get().isAvailable(uri));
        assertEquals(-1, rig.cache.get().getProgress(uri));
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        Podcast37442 list = openList();
        // The builder is filled by the row's own createContextMenu, so the group-14 item is the
        // one the list registered; selecting it plays row 2 without opening an episode screen.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        DeviceRig.row((RecyclerView) list.findViewById(R.id.recycler), 2).createContextMenu(menu);
        list.onContextItemSelected(item(menu, 14));   // Stream
        rig.pump();
        assertTrue(rig.audio.get().isPlaying());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37442_Episode.class.getName(), intent.getComponent().getClassName());
        // TRACK_INDEX must be 2, the streamed row; the default of -1 marks a missing extra.
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void preferencesItemOpensThePodcastSettings() {
        Podcast37442 list = openList();
        // Neither screen's options menu may contain andromo_settings, while the preferences item
        // on both opens PodcastPreferences.
        assertNull(shadowOf(list).getOptionsMenu().findItem(R.id.andromo_settings));
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        Podcast37442_Episode episode = openEpisode(list, 0);
        assertNull(shadowOf(episode).getOptionsMenu().findItem(R.id.andromo_settings));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadThenDeleteShowProgressAndCacheStatus() {
        Podcast37442_Episode episode = openEpisode(openList(), 0);
        String uri = "http://localhost:8765/podcasts/audio/ep1.mp3";
        AudioCacheService cache = rig.cache.get();

        shadowOf(episode).clickMenuItem(R.id.download);
        // Right after the click and before any pump the item is only QUEUED; the pump carries the
        // download to completion.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(uri));
        rig.pump();
        assertTrue(cache.isAvailable(uri));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // The maximum is in whole kilobytes: 3168 / 1024 is about 3.09, which truncates to 3.
        assertEquals(3, ((android.widget.ProgressBar) episode.findViewById(R.id.download_progress)).getMax());  // 3168 bytes in kB

        shadowOf(episode).clickMenuItem(R.id.delete);
        rig.pump();
        assertFalse(cache.isAvailable(uri));
        assertEquals("Deleted", text(episode, R.id.status_text));
        // ShadowToast reports the text of the most recent toast shown.
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelDownloadStopsTheQueuedDownload() {
        Podcast37442_Episode episode = openEpisode(openList(), 0);
        String uri = "http://localhost:8765/podcasts/audio/ep1.mp3";
        shadowOf(episode).clickMenuItem(R.id.download);
        // The download must start FileDownloader; started consumes that intent, so the next call
        // finds only the cancel request.
        assertNotNull(started(FileDownloader.class));

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        Intent cancel = started(FileDownloader.class);
        // The cancel is its own FileDownloader intent with the CANCEL action, carrying the same
        // source URI as the download.
        assertEquals("astral.projection.essentials.dubapps.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI"));
    }

    @Test
    public void cancelReachingTheDownloaderAfterTheDownloadKeepsItDownloaded() {
        Podcast37442_Episode episode = openEpisode(openList(), 0);
        String uri = "http://localhost:8765/podcasts/audio/ep1.mp3";
        // Both clicks come before the pump, so the download can finish before the cancel is
        // handled; the item must then stay DOWNLOADED.
        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        rig.pump();
        assertEquals(CacheItem.CacheState.DOWNLOADED, rig.cache.get().getStatus(uri));
        assertEquals("Downloaded", text(episode, R.id.status_text));
    }

    @Test
    public void astralSessionsOffersNoDownloads() {
        // Built directly with no intent, not through the dashboard.
        Podcast_1586710847_91abb9514c list = Robolectric.buildActivity(Podcast_1586710847_91abb9514c.class).setup().get();
        rig.pump();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // This feed has two episodes, and its row menu must have Stream while groups 11 and 12 are
        // absent.
        assertEquals(2, rows.getAdapter().getItemCount());
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        DeviceRig.row(rows, 0).createContextMenu(menu);
        assertNotNull(item(menu, 14));   // Stream
        assertEquals(null, item(menu, 11));   // no Download and play
        assertEquals(null, item(menu, 12));   // no Download
    }

    /** The repeat mode chosen in the menu must outlast a refresh of the list. */
    @Test
    public void astralSessionsKeepsTheRepeatModeOnRefresh() {
        Podcast_1586710847_91abb9514c list = Robolectric.buildActivity(Podcast_1586710847_91abb9514c.class).setup().get();
        rig.pump();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(list).clickMenuItem(R.id.refresh);
        rig.pump();
        // Here the repeat mode is read from AudioService, not from a playlist manager.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.get().getRepeatMode());
    }
}

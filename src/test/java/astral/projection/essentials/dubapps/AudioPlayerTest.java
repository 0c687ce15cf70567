/*
 * Runs the Audio534954 screen on a DeviceRig whose AudioService is real: setUp opens the screen
 * the way the dashboard does, pumps the rig and lays out its track list. Static helpers tap
 * dashboard entries, lay views out at a fixed size, open row context menus and wait for dialogs.
 * The tests use them to check playback controls, time display, seeking, track info, the options
 * menu, repeat and shuffle modes saved in preferences, and whether each track plays from the APK
 * or the server.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import android.media.MediaMetadataRetriever;

/** Audio534954, the audio player, reached from the dashboard and driven with a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * The list's third track: its uri is expected to be this remote file, and its metadata is
     * registered under it.
     */
    static final String REMOTE = "http://localhost:8765/audio534954/track3.mp3";

    DeviceRig rig;
    Application app;
    AudioService service;
    ActivityController<Audio534954> controller;
    Audio534954 screen;
    RecyclerView list;

    @Before
    public void setUp() {
        rig = new DeviceRig(3000);   // every source is a 3 s track
        app = rig.app;
        service = rig.audio.get();
        // Built from the intent the dashboard itself produced, so each setUp also exercises the
        // dashboard entry.
        controller = Robolectric.buildActivity(Audio534954.class, dashboardIntent(Audio534954.class)).setup();
        screen = controller.get();
        rig.pump();
        list = screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView binds no rows, so row() would find no
        // view holder.
        layout(list);
    }

    /** Screens register with the process-wide LocalBroadcastManager: stop them so no test hears another's. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Taps the screen's dashboard entry and returns the intent that starts it. */
    static Intent dashboardIntent(Class<? extends Activity> screenClass) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView entries = dashboard.findViewById(R.id.recycler);
        // getIndex gives the adapter position of the screen's entry; scrolling there and laying
        // out gives that position a view holder to click.
        int position = AdSlotResolver.getIndex(dashboard, screenClass.getName());
        entries.scrollToPosition(position);
        layout(entries);
        entries.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only records the start; the test builds the screen itself from the returned
        // intent.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        return started;
    }

    static void layout(View view) {
        // A fixed exact 1080 by 1920 size, so layout does not depend on the device configuration.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a background task (e.g. a track-info fetch) to post its result. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about 5 seconds, idling the main looper each
        // pass so posted results are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // A last check after the loop, so a condition that became true on the final pass still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    static View row(RecyclerView list, int position) {
        // Laid out again because a click or data change may have rebound the rows; an off-screen
        // position would give a null view holder.
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row's context menu open and picks the item with that title. */
    static void contextItem(Activity screen, RecyclerView list, int position, String title) {
        // The row builds its own context menu, and the item whose title matches is handed to the
        // screen as if picked.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the menu title as a CharSequence, so a styled title still
            // matches by text.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no context item " + title);
    }

    /** Waits for the track info dialog (dialog 2) to replace the progress dialog. */
    static Dialog waitForTrackInfo() throws InterruptedException {
        // The dialog counts only once it is showing and has title_text, which tells the track info
        // dialog apart from the progress dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Evening Tone", ((TextView) row(list, 1).findViewById(R.id.audio_row_title)).getText().toString());
        // Before any playback the title area shows the no-track text.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysThatTrackAndTheTitleFollowsTheService() {
        row(list, 1).performClick();
        // peekNextStartedService reads the intent the tap sent without removing it from the queue.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        rig.pump();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
        // Play and pause swap visibility, so only one of them is shown at a time.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousAndNext() {
        // Play with nothing selected starts the first track.
        screen.findViewById(R.id.play).performClick();
        rig.pump();
        assertEquals("Morning Tone", service.getCurrentItem().title);
        screen.findViewById(R.id.next).performClick();
        rig.pump();
        assertEquals("Evening Tone", service.getCurrentItem().title);
        // prev from the second track goes back to the first.
        screen.findViewById(R.id.prev).performClick();
        rig.pump();
        assertEquals("Morning Tone", service.getCurrentItem().title);
        screen.findViewById(R.id.pause).performClick();
        rig.pump();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void timeShowsAndBlinksWhilePaused() {
        row(list, 0).performClick();
        rig.pump();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // After 1000 ms of a 3000 ms track the display reads 0:01 of 0:03.
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        rig.pump();
        View time = screen.findViewById(R.id.time_current);
        // Pausing hides the time at once, and one BlinkController interval later it is visible
        // again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BlinkController.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        rig.pump();
        // After resuming, three intervals pass with the time still visible, so blinking has
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BlinkController.INTERVAL_MS * 3));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void seekBarMovesPlaybackAndFollowsIt() {
        row(list, 0).performClick();
        rig.pump();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The maximum equals the 3000 ms track length.
        assertEquals(3000, seekBar.getMax());
        // fromUser is true, as a drag by the user would report.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, seekBar.getProgress());
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheFile() throws InterruptedException {
        // Robolectric's MediaMetadataRetriever decodes nothing; it is given the ID3 tags track3.mp3 carries.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Server");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Served Tones");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        // Row 2 is the remote track whose tags were registered above.
        contextItem(screen, list, 2, "Track info");
        Dialog dialog = waitForTrackInfo();
        assertEquals("Remote Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stand-in Server", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Served Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2021", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // The shoutcast line stays hidden for a file track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        row(list, 0).performClick();
        rig.pump();
        // Stopping from the options menu leaves the play button visible.
        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // ---- rules the screen rests on ----

    @Test
    public void repeatCyclesOffOneAllOffWithToastsIconsAndSavedMode() {
        View repeat = screen.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Starting from OFF, three clicks give ONE_TRACK, ALL_TRACKS, OFF; each click shows a
        // toast, stores the mode name under REPEAT_MODE and sets the icon, the repeat-one icon
        // only for ONE_TRACK.
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), app.getSharedPreferences("astral.projection.essentials.dubapps.AudioActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(((android.widget.ImageView) repeat).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void shuffleReordersTheListAndIsRemembered() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", app.getSharedPreferences("astral.projection.essentials.dubapps.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        // The first screen is closed before a new one is built, so the restored shuffle state can
        // only come from preferences.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio534954.class, dashboardIntent(Audio534954.class)).setup();
        Audio534954 again = controller.get();
        // onPrepareOptionsMenu is called directly so the menu's checked state reflects the saved
        // mode.
        assertTrue(again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu()));
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // A second click turns shuffle off again.
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleWhilePlayingKeepsTheTrackAndTheRowsFollowTheNewOrder() {
        row(list, 0).performClick();
        rig.pump();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        rig.pump();
        Playlist shuffled = service.getPlaylist();
        // Shuffling keeps the playing track.
        assertEquals("Morning Tone", service.getCurrentItem().title);
        for (int i = 0; i < 3; i++) {
            // Row i must show item i of the shuffled order.
            assertEquals(shuffled.getItem(i).title, ((TextView) row(list, i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        int playing = shuffled.indexOf(service.getCurrentItem());
        // Checked only when the playing track is not last; at index 2 there is no following item
        // to compare.
        if (playing < 2) {
            screen.findViewById(R.id.next).performClick();
            rig.pump();
            assertEquals(shuffled.getItem(playing + 1).title, service.getCurrentItem().title);
        }
        // Row 2's title is read before the tap, so the tap is checked against the row as shown.
        String shown = ((TextView) row(list, 2).findViewById(R.id.audio_row_title)).getText().toString();
        row(list, 2).performClick();
        rig.pump();
        assertEquals(shown, service.getCurrentItem().title);
    }

    @Test
    public void aTapPlaysAssetsFromTheApkAndRemoteFilesFromTheServer() {
        row(list, 0).performClick();
        rig.pump();
        assertTrue(service.isPlaying());
        // Row 0 is a bundled asset and does not stream; row 2 is the remote file and does.
        assertFalse(service.isStreaming());
        row(list, 2).performClick();
        rig.pump();
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(REMOTE, service.getCurrentItem().uri);
    }

    @Test
    public void trackInfoOfABundledTrackOpensTheAssetItself() throws InterruptedException {
        // Row 0's info is read from the bundled asset itself; its title and description are
        // checked.
        contextItem(screen, list, 0, "Track info");
        Dialog dialog = waitForTrackInfo();
        assertEquals("Morning Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short bundled tone.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}

/*
 * Starts a real AudioService with a three-track url playlist and sends it commands as start
 * intents, then checks both its broadcasts and its own getters. Playback time is advanced by
 * idling the main looper for set durations, which assume each track lasts 3000 ms as set with
 * DeviceRig.media(3000). Repeat modes are set on the service directly.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioService plays a playlist with MediaPlayer and reports what it does in its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCoreServiceTest
{
  private static final String BASE = "http://localhost:8765/podcasts/audio/";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every state, track and position broadcast in arrival order; last() searches it from the end.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;

  @Before
  public void setUp()
  {
    DeviceRig.media(3000);
    IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
    filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
    // Only create() here; commands arrive later through send().
    controller = Robolectric.buildService(AudioService.class).create();
    service = controller.get();
    // Three remote url tracks with empty descriptions, so every track streams.
    service.setPlaylist(new Playlist.PlaylistExpander("test/playlist", "Test")
        .expand(new String[] {BASE + "ep1.mp3", BASE + "ep2.mp3", BASE + "ep3.mp3"}, new String[] {"One", "Two", "Three"},
            new String[] {"", "", ""}, new String[] {"url", "url", "url"})
        .build());
  }

  private void send(String action, int trackIndex)
  {
    Intent intent = new Intent(action, null, app, AudioService.class);
    // A negative index sends no track extra, leaving the service on its current track.
    if (trackIndex >= 0) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
    controller.withIntent(intent).startCommand(0, 1);
    // Idling delivers the broadcasts the command posted before any assertion reads them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent last(String action)
  {
    for (int i = broadcasts.size() - 1; i >= 0; i--)
    {
      if (broadcasts.get(i).getAction().equals(action)) return broadcasts.get(i);
    }
    // Fails the test when no broadcast with that action has arrived.
    throw new AssertionError("no " + action);
  }

  private void assertState(AudioService.PlaybackState state, String uri)
  {
    Intent intent = last(AudioService.BROADCAST_STATE_CHANGED);
    assertEquals(state.name(), intent.getStringExtra(AudioService.EXTRA_STATE));
    AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
    assertEquals(uri, item.uri);
    // The state is checked both in the latest broadcast and on the service, so the two must agree.
    assertEquals(state, service.getState());
  }

  @Test
  public void playsThroughThePlaylistAndStopsAtTheEndWithRepeatOff()
  {
    send(AudioService.ACTION_PLAY, 0);
    assertState(AudioService.PlaybackState.Playing, BASE + "ep1.mp3");
    assertEquals("One", service.getNowPlayingText());
    assertTrue(service.isStreaming());

    send(AudioService.ACTION_PAUSE, -1);
    assertState(AudioService.PlaybackState.Paused, BASE + "ep1.mp3");
    send(AudioService.ACTION_PLAY, -1);
    assertState(AudioService.PlaybackState.Playing, BASE + "ep1.mp3");

    send(AudioService.ACTION_NEXT, -1);
    // NEXT from index 0 reports index 1 in the track-changed broadcast.
    assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    assertState(AudioService.PlaybackState.Playing, BASE + "ep2.mp3");
    service.seekTo(2000);
    shadowOf(Looper.getMainLooper()).idle();
    // A seek is reported back in a position broadcast carrying the new position.
    assertEquals(2000, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

    // ep2 ends after its last second: the third track follows, and at its end playback stops.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    // Example: seeked to 2000 of 3000 ms, 1100 ms more passes the end, so trackIndex moves from 1
    // to 2.
    assertEquals(2, service.trackIndex);
    assertState(AudioService.PlaybackState.Playing, BASE + "ep3.mp3");
    // 3100 ms covers all 3000 ms of ep3; with repeat off, the last track ending stops playback and
    // resets the now-playing text.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
  }

  @Test
  public void repeatAllWrapsToTheFirstTrackAndRepeatOneReplaysIt()
  {
    // Repeat is set before playback starts from the last track, index 2.
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(AudioService.ACTION_PLAY, 2);
    // After the last track's 3000 ms, ALL_TRACKS wraps to index 0 in both the service and its
    // playlist.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertState(AudioService.PlaybackState.Playing, BASE + "ep1.mp3");
    assertEquals(0, service.getPlaylist().getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // Another 3100 ms ends ep1; ONE_TRACK plays it again instead of moving to ep2.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertState(AudioService.PlaybackState.Playing, BASE + "ep1.mp3");
    assertEquals(0, service.trackIndex);
  }
}

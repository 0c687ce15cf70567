/*
 * Drives Podcast37442_PlaylistManager as an IntentService, one intent at a time through run(), and
 * reads results back through its static current playlist, readStatus and local broadcasts. One
 * test expands the podcast feed into a three-item playlist and checks each field taken from it.
 * The other saves a built playlist, clears it, loads it back equal, then ages the saved file's
 * savedTime and expects STALE with a not-loaded broadcast.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A podcast's playlist manager expands its feed from the stand-in server, saves it and loads it back. */
@RunWith(RobolectricTestRunner.class)
public class AudioCorePlaylistTest
{
  private static final String FILE = "Podcast37442_playlist.json";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every loaded and not-loaded broadcast in arrival order, so the last entry answers the latest
   * load.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  private void run(Intent intent)
  {
    // create, handleIntent and destroy run the service's whole life for one intent synchronously;
    // idling the main looper then delivers the broadcasts it posted.
    Robolectric.buildIntentService(Podcast37442_PlaylistManager.class, intent).create().handleIntent().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent intent(String action)
  {
    // The action is the manager's prefix plus the short name, and every intent names the same
    // playlist file.
    return new Intent(Podcast37442_PlaylistManager.getActionPrefix() + action, null, app, Podcast37442_PlaylistManager.class)
        .putExtra(Podcast37442_PlaylistManager.EXTRA_FILENAME, FILE);
  }

  private Playlist template()
  {
    // Only name and activity class are set, so author, artwork and items checked later must come
    // from expanding the feed.
    Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
    template.name = "Podcast37442/podcast_playlist_2";
    template.activityClassName = Podcast37442_Episode.class.getName();
    return template.build();
  }

  @Test
  public void feedFromTheStandInServerExpandsIntoItems()
  {
    // The server is started before expansion because the feed is fetched from it.
    DeviceRig.startServer();
    Podcast37442_PlaylistManager.setCurrentPlaylist(template());
    // The four resource arrays give the files, titles, descriptions and track types the expansion
    // starts from.
    run(intent("action.EXPAND")
        .putExtra(Podcast37442_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast37442_track_files)
        .putExtra(Podcast37442_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast37442_track_titles)
        .putExtra(Podcast37442_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast37442_track_descriptions)
        .putExtra(Podcast37442_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast37442_track_types));

    assertEquals(PlaylistStatus.EXPANDED, Podcast37442_PlaylistManager.readStatus(app));
    Playlist playlist = Podcast37442_PlaylistManager.getCurrentPlaylist();
    // Three items is the count the podcast feed is expected to yield.
    assertEquals(3, playlist.size());
    AudioItem first = playlist.getItem(0);
    assertEquals("Echo and Space", first.title);
    assertEquals("How delay and reverb shape a dub mix.", first.description);
    assertEquals("Mon, 06 Apr 2020 09:00:00 +0000", first.date);
    assertEquals(3, first.duration);
    assertEquals("http://localhost:8765/podcasts/audio/ep1.mp3", first.uri);
    // An item with a remote uri reports itself downloadable.
    assertTrue(first.isDownloadable());
    assertEquals("Dub Essentials Podcast", first.album);
    assertEquals("Dub Apps", playlist.author);
    assertEquals("http://localhost:8765/podcasts/artwork.png", playlist.artwork);
    assertEquals(Podcast37442_Episode.class.getName(), playlist.activityClassName);
    // The template's name is kept as the playlist's folder.
    assertEquals("Podcast37442/podcast_playlist_2", playlist.folder);
  }

  @Test
  public void savedPlaylistLoadsBackEqualAndAStaleOneIsRefused() throws Exception
  {
    IntentFilter filter = new IntentFilter(Podcast37442_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(Podcast37442_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
    // Built offline with one url track and one asset track, so the save covers both track types.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast37442/podcast_playlist_2", "Dub");
    expander.activityClassName = Podcast37442_Episode.class.getName();
    expander.author = "Dub Apps";
    Playlist saved = expander.expand(new String[] {"http://localhost:8765/a.mp3", "b.mp3"}, new String[] {"A", "B"},
        new String[] {"first", "second"}, new String[] {"url", "asset"}).build();
    // Values changed after build must also survive the save and load.
    saved.getItem(0).duration = 42;
    saved.getItem(0).date = "Mon, 06 Apr 2020 09:00:00 +0000";
    Podcast37442_PlaylistManager.setCurrentPlaylist(saved);
    run(intent("action.SAVE"));
    assertEquals(PlaylistStatus.SAVED, Podcast37442_PlaylistManager.readStatus(app));

    // Clearing the current playlist first lets assertNotSame show that the load produced a new
    // object.
    Podcast37442_PlaylistManager.setCurrentPlaylist(null);
    // createLoadIntent builds the load intent itself instead of the test's intent helper.
    run(Podcast37442_PlaylistManager.createLoadIntent(app, FILE));
    Playlist loaded = Podcast37442_PlaylistManager.getCurrentPlaylist();
    assertNotSame(saved, loaded);
    assertTrue(loaded.isEqualTo(saved));
    assertEquals(Podcast37442_PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(0).getAction());

    // Two days old against the one-day default: refused as stale.
    File file = app.getFileStreamPath(FILE);
    // Only savedTime is rewritten in the saved JSON; the rest of the file stays as saved.
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    json.put("savedTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
    Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    // A plain LOAD this time; the broadcast's status extra is the enum name.
    run(intent("action.LOAD"));
    assertEquals(PlaylistStatus.STALE, Podcast37442_PlaylistManager.readStatus(app));
    // The last broadcast, not the first, belongs to this load, since the earlier successful load
    // is still in the list.
    Intent notLoaded = broadcasts.get(broadcasts.size() - 1);
    assertEquals(Podcast37442_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
    assertEquals("STALE", notLoaded.getStringExtra(Podcast37442_PlaylistManager.EXTRA_STATUS));
  }
}

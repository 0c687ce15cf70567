/*
 * Exercises AudioCacheService through a DeviceRig: a cache file is chosen, a download is started
 * and pumped to the end, and the cached file is checked for place and size before it is deleted. A
 * second test destroys the service between the delete request and the looper running. A third
 * sends a bare CANCEL to FileDownloader and waits for its local CANCELLED broadcast.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService downloads an episode through FileDownloader into its cache, and deletes it again. */
@RunWith(RobolectricTestRunner.class)
public class AudioCoreCacheTest
{
  private static final String URI = "http://localhost:8765/podcasts/audio/ep2.mp3";

  @Test
  public void downloadLandsInTheCacheAndDeleteRemovesIt()
  {
    DeviceRig rig = new DeviceRig();
    AudioCacheService cache = rig.cache.get();
    // Both cache tests select the data file before any download call.
    cache.selectFile("audio_cache.dat");

    assertTrue(cache.startDownload(URI, false, false, null));
    // The download has to finish within this pump, before the state checks below.
    rig.pump();

    assertTrue(cache.isDownloaded(URI));
    assertTrue(cache.isAvailable(URI));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(URI));
    File file = new File(cache.getFilePath(URI));
    assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
    // The cached copy must have the exact byte length the test expects for the served file.
    assertEquals(4176, file.length());

    assertTrue(cache.deleteCachedFile(URI));
    // deleteCachedFile returning true is checked at once; the file's absence only after the main
    // looper has run.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(file.exists());
    assertFalse(cache.isAvailable(URI));
    // After deletion the entry goes back to READY rather than disappearing.
    assertEquals(CacheItem.CacheState.READY, cache.getStatus(URI));
  }

  @Test
  public void deleteFinishingAfterTheServiceIsDestroyedStillDeletes()
  {
    DeviceRig rig = new DeviceRig();
    AudioCacheService cache = rig.cache.get();
    cache.selectFile("audio_cache.dat");
    assertTrue(cache.startDownload(URI, false, false, null));
    rig.pump();
    File file = new File(cache.getFilePath(URI));

    assertTrue(cache.deleteCachedFile(URI));
    // Destroying the service before the looper runs means the pending delete must still finish
    // without it.
    rig.cache.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(file.exists());
  }

  @Test
  public void cancelWithNoExtrasCancelsWhateverRunsAndSaysSo()
  {
    final Intent[] cancelled = new Intent[1];
    IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED");
    // The category is needed: a broadcast that carries CATEGORY_DEFAULT matches only a filter that
    // lists it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    LocalBroadcastManager.getInstance(downloader).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        cancelled[0] = intent;
      }
    }, filter);

    // No extras name a download, so the cancel applies to whatever runs; startId is 1.
    downloader.onStartCommand(new Intent("astral.projection.essentials.dubapps.FileDownloader.action.CANCEL"), 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(cancelled[0] != null);
  }
}

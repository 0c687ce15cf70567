package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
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
    cache.selectFile("audio_cache.dat");

    assertTrue(cache.startDownload(URI, false, false, null));
    rig.pump();

    assertTrue(cache.isDownloaded(URI));
    assertTrue(cache.isAvailable(URI));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(URI));
    File file = new File(cache.getFilePath(URI));
    assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
    assertEquals(4176, file.length());

    assertTrue(cache.deleteCachedFile(URI));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(file.exists());
    assertFalse(cache.isAvailable(URI));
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
    rig.cache.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(file.exists());
  }
}

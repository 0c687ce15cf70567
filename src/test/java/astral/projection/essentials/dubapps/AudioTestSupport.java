package astral.projection.essentials.dubapps;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for audio under Robolectric, where MediaPlayer and MediaMetadataRetriever are the
 * host's shadows and know nothing of a source until told: media info (duration) for any source,
 * tags for a source, and local-service binding (Robolectric's bindService otherwise connects with
 * a null binder). Robolectric resets these statics for each test, so call them in each test (@Before).
 */
public final class AudioTestSupport
{
  private static final Map<DataSource, Integer> durations = new LinkedHashMap<>();

  private AudioTestSupport()
  {
  }

  /**
   * Every source MediaPlayer is given (url, path, asset or fd) plays for defaultDurationMs, unless
   * setDuration named another length for it; preparation takes no time.
   */
  public static void installMediaInfo(final int defaultDurationMs)
  {
    durations.clear();
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
      Integer ms = durations.get(dataSource);
      return new ShadowMediaPlayer.MediaInfo((ms != null) ? ms : defaultDurationMs, 0);
    });
  }

  /** The length (ms) MediaPlayer gives the source with this url or path. */
  public static void setDuration(String uriOrPath, int durationMs)
  {
    durations.put(DataSource.toDataSource(uriOrPath), durationMs);
  }

  /** Tags MediaMetadataRetriever reads for the source with this url or path. */
  public static void setTags(String uriOrPath, String artist, String album, String year, String genre)
  {
    DataSource ds = DataSource.toDataSource(uriOrPath);
    ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
  }

  /**
   * bindService with an intent equal to bindIntent (Intent.filterEquals) connects to the given,
   * already created service (e.g. Robolectric.buildService(AudioService.class).create().get()).
   */
  public static void bindTo(Application app, Intent bindIntent, Service service)
  {
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
        new ComponentName(app, service.getClass()), service.onBind(bindIntent));
  }
}

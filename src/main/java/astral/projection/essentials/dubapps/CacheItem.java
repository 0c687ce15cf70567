package astral.projection.essentials.dubapps;

import android.content.Context;

/** One entry of the audio download cache index (AudioCacheMap), keyed by the track uri. */
public class CacheItem
{
  public enum CacheState
  {
    NONE(0),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error),
    READY(R.string.status_ready),
    PLAYING(R.string.status_playing),
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped),
    STREAMING(R.string.status_streaming);

    private final int textRes;

    CacheState(int textRes)
    {
      this.textRes = textRes;
    }

    /** The status line text; empty for NONE. */
    public String getDisplayText(Context context)
    {
      return (textRes == 0) ? "" : context.getString(textRes);
    }
  }

  private static final CacheItem EMPTY = new CacheItem("");

  public final String uri;
  /** Absolute path of the stored file; empty while none is assigned. */
  public String fileName = "";
  /** Downloaded and kept: the file is complete and is not evicted. */
  public boolean permanent;
  public CacheState state = CacheState.NONE;
  /** Saved playback position in ms, -1 for none. */
  public int progress = -1;
  /** Last change, for eviction and merging. */
  public long lastModified;

  public CacheItem(String uri)
  {
    this.uri = uri;
  }

  /** The entry that stands for "not in the cache"; compare with ==. */
  public static CacheItem empty()
  {
    return EMPTY;
  }
}

package astral.projection.essentials.dubapps;

/** Read side of the audio download cache, as the list adapters show it. */
public interface AudioCacheControl
{
  CacheItem.CacheState getStatus(String uri);

  int getProgress(String uri);

  interface StatusListener
  {
    void onStatusChanged(String uri, CacheItem.CacheState state);
  }
}

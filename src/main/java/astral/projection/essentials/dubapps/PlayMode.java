package astral.projection.essentials.dubapps;

/**
 * How a podcast episode is played by default: streamed from its url, or downloaded to the cache
 * first. Stored by name under the DEFAULT_PLAY_MODE preference (PodcastPreferences).
 */
public enum PlayMode
{
  STREAM,
  DOWNLOAD
}

package astral.projection.essentials.dubapps;

/**
 * Passes the live-stream stats for the item to the screen. The stream url reported with codes -3
 * and -1 is kept in lastBad7Html, so the same url is not fetched again; other codes are dropped.
 */
final class Podcast_1586717375_dabaf3fb61$15 implements MediaListeners.MediaListener {
    final Podcast_1586717375_dabaf3fb61 podcast;
    final AudioItem item;

    Podcast_1586717375_dabaf3fb61$15(Podcast_1586717375_dabaf3fb61 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(PlaybackResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == -3) || (code == -1)) {
            podcast.lastBad7Html = url;
        }
    }
}

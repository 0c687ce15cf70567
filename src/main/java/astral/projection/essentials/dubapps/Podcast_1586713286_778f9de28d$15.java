package astral.projection.essentials.dubapps;

/**
 * Passes playback results for item to the activity. Only messages with code -3 or -1 are
 * stored in lastBad7Html; others are dropped.
 */
final class Podcast_1586713286_778f9de28d$15 implements MediaListeners.MediaListener {

    final Podcast_1586713286_778f9de28d activity;
    final AudioItem item;

    Podcast_1586713286_778f9de28d$15(Podcast_1586713286_778f9de28d activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaybackResult playbackresult)
    {
        activity.showTrackInfo(item, playbackresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        if(code == -3 || code == -1)
            activity.lastBad7Html = url;
    }
}

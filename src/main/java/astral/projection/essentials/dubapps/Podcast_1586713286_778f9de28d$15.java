package astral.projection.essentials.dubapps;

/**
 * Passes playback results for val$item to the activity. Only messages with code -3 or -1 are
 * stored in lastBad7Html; others are dropped.
 */
final class Podcast_1586713286_778f9de28d$15 implements MediaListeners.MediaListener {

    final Podcast_1586713286_778f9de28d this$0;
    final AudioItem val$item;

    Podcast_1586713286_778f9de28d$15(Podcast_1586713286_778f9de28d activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(PlaybackResult playbackresult)
    {
        this$0.showTrackInfo(val$item, playbackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            this$0.lastBad7Html = s;
    }
}

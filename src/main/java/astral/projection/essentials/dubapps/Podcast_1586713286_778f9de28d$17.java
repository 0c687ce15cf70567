package astral.projection.essentials.dubapps;

final class Podcast_1586713286_778f9de28d$17
    implements Runnable
{

    final Podcast_1586713286_778f9de28d this$0;
    final AudioItem val$item;

    Podcast_1586713286_778f9de28d$17(Podcast_1586713286_778f9de28d activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    /**
     * Used when the metadata cannot be read. It shows the same dialog 2 with only title and
     * description.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLoading();
        this$0.removeTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        // These are blanked so nothing carries over from a previous track.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.playPauseAudio();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

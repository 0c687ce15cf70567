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
        Podcast_1586713286_778f9de28d.access$4700(this$0);
        Podcast_1586713286_778f9de28d.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // These are blanked so nothing carries over from a previous track.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1586713286_778f9de28d.access$4500(this$0);
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
        Analytics.sendEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

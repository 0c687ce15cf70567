package astral.projection.essentials.dubapps;

final class Podcast_1586713286_778f9de28d$16
    implements TrackInfoCallback
{

    final Podcast_1586713286_778f9de28d this$0;
    final AudioItem val$item;

    Podcast_1586713286_778f9de28d$16(Podcast_1586713286_778f9de28d activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    /**
     * Closes dialog 3, then fills every track info field before trackInfoAvailable is set and
     * dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata md)
    {
        this$0.removeDialog(3);
        Podcast_1586713286_778f9de28d.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (md!=null){
            this$0.trackInfoArtist = md.artist;
            this$0.trackInfoAlbum = md.album;
            this$0.trackInfoGenre =md.genre;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        // The comment is always blanked.
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1586713286_778f9de28d.access$4500(this$0);
        this$0.trackInfoAvailable = true;
        Podcast_1586713286_778f9de28d.access$4900(this$0);
        this$0.showDialog(2);
        Analytics.sendEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}

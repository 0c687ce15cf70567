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
     * Closes dialog 3, then fills every track info field before showingTrackInfo is set and
     * dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata md)
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLoading();
        this$0.trackInfoTitle = val$item.title;
        if (md!=null){
            this$0.trackInfoArtist = md.artist;
            this$0.trackInfoAlbum = md.album;
            this$0.trackInfoYear = md.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The stream figures are always blanked.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.playPauseAudio();
        this$0.showingTrackInfo = true;
        this$0.removeTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}

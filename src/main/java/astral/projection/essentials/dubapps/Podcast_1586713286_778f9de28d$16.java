/*
 * Callback that puts metadata for item into the activity's track info fields, blanking artist,
 * album and year when no metadata came, and then shows the track info dialog.
 */
package astral.projection.essentials.dubapps;

final class Podcast_1586713286_778f9de28d$16
    implements TrackInfoCallback
{

    final Podcast_1586713286_778f9de28d activity;
    final AudioItem item;

    Podcast_1586713286_778f9de28d$16(Podcast_1586713286_778f9de28d activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    /**
     * Closes dialog 3, then fills every track info field before showingTrackInfo is set and
     * dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata md)
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        // Blanking on null keeps values from an earlier item from showing beside this item's
        // title.
        if (md!=null){
            activity.trackInfoArtist = md.artist;
            activity.trackInfoAlbum = md.album;
            activity.trackInfoYear = md.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream figures are always blanked.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.playPauseAudio();
        activity.showingTrackInfo = true;
        activity.removeTrackInfoDialog();
        activity.showDialog(2);
        // The "MediaMetadata" label sets this path apart from the no-metadata path, which logs an
        // error label.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}

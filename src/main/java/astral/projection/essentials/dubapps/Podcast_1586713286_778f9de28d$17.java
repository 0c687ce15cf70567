/*
 * Runnable that shows the track info dialog for item with only its title and description, leaving
 * artist, album, year and stream fields empty.
 */
package astral.projection.essentials.dubapps;

final class Podcast_1586713286_778f9de28d$17
    implements Runnable
{

    final Podcast_1586713286_778f9de28d activity;
    final AudioItem item;

    Podcast_1586713286_778f9de28d$17(Podcast_1586713286_778f9de28d activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLoading();
        // Unlike the metadata callback, the track info dialog is removed before the fields are
        // filled.
        activity.removeTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.playPauseAudio();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

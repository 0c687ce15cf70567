/*
 * Shows track info for one item with empty artist, album, year and shoutcast fields, using only
 * the item's title and description. It removes the track info dialog before setting the fields,
 * then shows dialog 2 and logs the event with an error label.
 */
package astral.projection.essentials.dubapps;

final class Podcast_1586710847_91abb9514c$17 implements Runnable {
    final Podcast_1586710847_91abb9514c podcast;
    final AudioItem item;

    Podcast_1586710847_91abb9514c$17(
            Podcast_1586710847_91abb9514c activity,
            AudioItem item$0) {
        this.podcast = activity;
        this.item = item$0;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.stopTrackInfoLoading();
        podcast.removeTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.playPauseAudio();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

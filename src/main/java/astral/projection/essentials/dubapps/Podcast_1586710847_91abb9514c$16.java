/*
 * Fills the activity's track info fields for one item from fetched metadata, then removes dialog
 * 3, shows dialog 2 and logs an analytics event. With null metadata, artist, album and year become
 * empty strings, while the title and description always come from the item.
 */
package astral.projection.essentials.dubapps;

final class Podcast_1586710847_91abb9514c$16 implements TrackInfoCallback {
    final Podcast_1586710847_91abb9514c podcast;
    final AudioItem item;

    Podcast_1586710847_91abb9514c$16(
            Podcast_1586710847_91abb9514c activity,
            AudioItem item$0) {
        this.podcast = activity;
        this.item = item$0;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        podcast.removeDialog(3);
        podcast.stopTrackInfoLoading();
        podcast.trackInfoTitle = item.title;
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.playPauseAudio();
        podcast.showingTrackInfo = true;
        podcast.removeTrackInfoDialog();
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}

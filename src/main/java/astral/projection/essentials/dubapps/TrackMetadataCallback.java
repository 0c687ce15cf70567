/*
 * Callback that fills the podcast's track info when metadata arrives. Title and description come
 * from the audio item, and artist, album and year come from the metadata, or are empty strings
 * when it is null. It then removes dialog 3, stops loading, calls playPauseAudio, marks track info
 * as showing, replaces any track info dialog with dialog 2 and logs an analytics event.
 */
package astral.projection.essentials.dubapps;

final class TrackMetadataCallback implements TrackInfoCallback {
    private final Podcast37442 podcast;
    private final AudioItem item;

    TrackMetadataCallback(Podcast37442 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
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

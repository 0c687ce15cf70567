/*
 * Ends a track-info load for one podcast item. It clears the loading state, copies the item's
 * title and description and the tag fields into the podcast's trackInfo fields, then shows dialog
 * 2 and logs an analytics event.
 */
package astral.projection.essentials.dubapps;

/**
 * Fills the track info fields for the item from the file tags, then replaces the progress dialog
 * (3) with the track info dialog (2).
 */
final class Podcast_1586717375_dabaf3fb61$16 implements TrackInfoCallback {
    final Podcast_1586717375_dabaf3fb61 podcast;
    final AudioItem item;

    Podcast_1586717375_dabaf3fb61$16(Podcast_1586717375_dabaf3fb61 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        podcast.removeDialog(3);
        podcast.stopTrackInfoLoading();
        podcast.trackInfoTitle = item.title;
        // With no metadata the three tag fields are set to empty strings, so tag values left from
        // an earlier item are not shown.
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
        podcast.removeTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}

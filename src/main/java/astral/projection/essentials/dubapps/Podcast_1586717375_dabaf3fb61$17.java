/*
 * Ends a track-info load when no tags could be read. It clears the loading state as the metadata
 * callback does, fills the podcast's trackInfo fields from the item alone with empty tag fields,
 * and shows dialog 2.
 */
package astral.projection.essentials.dubapps;

/**
 * Used when the asset cannot be opened: shows the track info dialog (2) with only the title and
 * description.
 */
final class Podcast_1586717375_dabaf3fb61$17 implements Runnable {
    final Podcast_1586717375_dabaf3fb61 podcast;
    final AudioItem item;

    Podcast_1586717375_dabaf3fb61$17(Podcast_1586717375_dabaf3fb61 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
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
        // The event label differs from the metadata path's, so analytics can tell the two outcomes
        // apart.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

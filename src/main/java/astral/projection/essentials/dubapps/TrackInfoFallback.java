/*
 * Runnable that fills the podcast's track info from the audio item alone. It clears dialog 3 and
 * any loading, sets the item's title and description, and blanks artist, album, year and
 * shoutcast. It then calls playPauseAudio, marks track info as showing, opens dialog 2 and logs an
 * analytics event.
 */
package astral.projection.essentials.dubapps;

final class TrackInfoFallback implements Runnable {
    private final Podcast37442 podcast;
    private final AudioItem item;

    TrackInfoFallback(Podcast37442 podcast, AudioItem item) {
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
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

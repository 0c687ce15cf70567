package astral.projection.essentials.dubapps;

/**
 * Sends a track info result to the podcast screen; error codes other than -3 and -1 leave
 * trackInfoError unchanged.
 */
final class TrackInfoResultListener implements MediaListeners.ResultListener {
    private final Podcast podcast;
    private final AudioItem item;

    TrackInfoResultListener(Podcast podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onPlaylistReady(PlaybackResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            podcast.trackInfoError = message;
        }
    }
}

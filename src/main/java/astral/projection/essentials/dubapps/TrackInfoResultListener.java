package astral.projection.essentials.dubapps;

/**
 * Sends a track info result to the podcast screen; error codes other than -3 and -1 leave
 * lastBadTrackInfo unchanged.
 */
final class TrackInfoResultListener implements MediaListeners.MediaListener {
    private final Podcast37442 podcast;
    private final AudioItem item;

    TrackInfoResultListener(Podcast37442 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(PlaybackResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            podcast.lastBadTrackInfo = message;
        }
    }
}

/*
 * Forwards a playback result for one audio item to the activity's track info display. On error
 * codes -3 and -1 it stores the track HTML on the activity, and it ignores all other codes.
 */
package astral.projection.essentials.dubapps;

final class Podcast_1586710847_91abb9514c$15 implements MediaListeners.MediaListener {
    final Podcast_1586710847_91abb9514c podcast;
    final AudioItem item;

    Podcast_1586710847_91abb9514c$15(
            Podcast_1586710847_91abb9514c activity,
            AudioItem item$0) {
        this.podcast = activity;
        this.item = item$0;
    }

    @Override
    public final void onResult(PlaybackResult playResult) {
        podcast.showTrackInfo(item, playResult);
    }

    @Override
    public final void onError(String trackHtml, int errCode) {
        if ((errCode == -3) || (errCode == -1)) {
            podcast.lastBadTrackHtml = trackHtml;
        }
    }
}

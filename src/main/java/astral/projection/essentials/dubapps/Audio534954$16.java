/*
 * Playback listener bound to one audio item. A result is handed to the activity with that item.
 * Only error codes -3 and -1 store the failing URL in outer.lastBad7Html; all other codes are
 * ignored.
 */
package astral.projection.essentials.dubapps;

final class Audio534954$16 implements MediaListeners.MediaListener {
    final Audio534954 outer;
    final AudioItem item;

    Audio534954$16(Audio534954 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onResult(PlaybackResult playbackResult) {
        outer.showTrackInfo(item, playbackResult);
    }

    @Override
    public void onError(String url, int code) {
        //Remember the URL for these error codes
        if (code == -3 || code == -1) {
            outer.lastBad7Html = url;
        }
    }
}

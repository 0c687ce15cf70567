/*
 * Receives the playback lookup for one audio item and hands a successful result to the radio's
 * track info display. An error with code -3 or -1 stores the returned HTML in the radio's
 * lastBadHtml field; other codes are ignored.
 */
package astral.projection.essentials.dubapps;

final class Radio257977$15 implements MediaListeners.MediaListener {
    final AudioItem item;
    final Radio257977 radio;

    Radio257977$15(Radio257977 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // astral.projection.essentials.dubapps.MediaListeners.MediaListener
    public final void onResult(PlaybackResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override // astral.projection.essentials.dubapps.MediaListeners.MediaListener
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}

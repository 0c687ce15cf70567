/*
 * Fills the radio's track info fields once metadata arrives for one item and shows them. It
 * removes dialog 3, cancels the info task, takes the title and description from the item, and
 * takes artist, album and year from the metadata. It then rebuilds the track info UI, marks it
 * showing, applies the icon theme, shows dialog 2 and logs an analytics event.
 */
package astral.projection.essentials.dubapps;

final class Radio257977$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio257977 radio;

    Radio257977$16(Radio257977 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // astral.projection.essentials.dubapps.TrackInfoCallback
    public final void onTrackInfo(TrackMetadata info) {
        this.radio.removeDialog(3);
        this.radio.cancelGetInfoTask();
        this.radio.trackInfoTitle = this.item.title;
        // Null metadata sets the three fields to empty strings, so the UI never shows leftover
        // values from an earlier track.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.setupTrackInfoUI();
        this.radio.showingTrackInfo = true;
        this.radio.setup_IconTheme();
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Fallback that shows track info built only from the item when no metadata could be read. It
 * removes dialog 3 and cancels the info task, clears artist, album, year and shoutcast, then shows
 * dialog 2 and logs an error-labelled analytics event.
 */
package astral.projection.essentials.dubapps;

final class Radio257977$17 implements Runnable {
    final AudioItem item;
    final Radio257977 radio;

    Radio257977$17(Radio257977 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.cancelGetInfoTask();
        this.radio.setup_IconTheme();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.setupTrackInfoUI();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

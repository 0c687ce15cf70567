/*
 * Runnable bound to one item that shows the track-info dialog without metadata. It closes dialog
 * 3, cancels the info task, fills only the title and description with the rest blank, shows dialog
 * 2 and logs a distinct analytics label. Unlike the metadata callback, setup_IconTheme runs before
 * the fields are filled.
 */
package astral.projection.essentials.dubapps;

final class Audio534954$18 implements Runnable {
    final Audio534954 outer;
    final AudioItem item;

    Audio534954$18(Audio534954 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void run() {

        //Close dialog
        outer.removeDialog(3);

        outer.cancelGetInfoTask();
        outer.setup_IconTheme();

        //Prepare track info dialog
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.setupTrackInfoUI();

        //Show track info dialog
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

    }
}

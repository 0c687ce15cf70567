/*
 * Track-info callback for one item. It closes dialog 3 and cancels the pending info task. It then
 * fills the activity's shared track-info fields from the item and the returned metadata, builds
 * the UI, shows dialog 2 and logs an analytics event.
 */
package astral.projection.essentials.dubapps;

final class Audio534954$17 implements TrackInfoCallback {
    final Audio534954 outer;
    final AudioItem item;

    Audio534954$17(Audio534954 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackMetadata metadata) {

        //Close dialog
        outer.removeDialog(3);

        outer.cancelGetInfoTask();

        //Prepare track info dialog
        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year; otherwise values left from a previous track
        // would stay in the shared fields.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared here, since this path carries no stream info.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.setupTrackInfoUI();

        //Show track info dialog
        outer.showingTrackInfo = true;
        outer.setup_IconTheme();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

    }
}

/*
 * Receives track metadata for one audio item, copies it with the item's title and description into
 * the activity's track-info fields, and opens dialog 2.
 */
package astral.projection.essentials.dubapps;

final class Podcast_1586718069_a6a31fa8f1$16 implements TrackInfoCallback {

	final Podcast_1586718069_a6a31fa8f1 activity;
	final AudioItem item;

	Podcast_1586718069_a6a31fa8f1$16(Podcast_1586718069_a6a31fa8f1 aThis, AudioItem audioItem) {
		this.activity = aThis;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.stopTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than values from a
		// previous track.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.playPauseAudio();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoDialog();
		// All fields are assigned before showDialog(2), so whatever builds that dialog sees the
		// new values.
		activity.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}

}

/*
 * Runs the error path for track info: it fills only the item's title and description, blanks every
 * other field, and opens the same dialog 2 that the metadata callback uses.
 */
package astral.projection.essentials.dubapps;

final class Podcast_1586718069_a6a31fa8f1$17 implements Runnable {

	final Podcast_1586718069_a6a31fa8f1 activity;
	final AudioItem item;

	Podcast_1586718069_a6a31fa8f1$17(Podcast_1586718069_a6a31fa8f1 aThis, AudioItem audioItem) {
		this.activity = aThis;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLoading();
		// Unlike the metadata callback, this removes the track-info dialog before the fields are
		// set; both finish before showDialog(2).
		activity.removeTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.playPauseAudio();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// Its event label differs from the metadata path, so the two routes can be told apart in
		// analytics.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}

package astral.projection.essentials.dubapps;

/**
 * Fills the track info fields for the item from the metadata, then replaces dialog 3 with dialog
 * 2.
 */
final class Podcast_1586718069_a6a31fa8f1$16 implements TrackInfoCallback {

	final Podcast_1586718069_a6a31fa8f1 this$0;
	final AudioItem item;

	Podcast_1586718069_a6a31fa8f1$16(Podcast_1586718069_a6a31fa8f1 aThis, AudioItem audioItem) {
		this.this$0 = aThis;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.stopTrackInfoLoading();
		this$0.trackInfoTitle = item.title;
		// With no metadata, the fields are set to empty strings so no previous track's values
		// remain.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.playPauseAudio();
		this$0.showingTrackInfo = true;
		this$0.removeTrackInfoDialog();
		this$0.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}

}

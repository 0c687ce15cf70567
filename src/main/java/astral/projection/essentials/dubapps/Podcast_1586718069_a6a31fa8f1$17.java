package astral.projection.essentials.dubapps;

/**
 * Shows dialog 2 with only the title and description. Artist, album and year are blank, and the
 * analytics label is different.
 */
final class Podcast_1586718069_a6a31fa8f1$17 implements Runnable {

	final Podcast_1586718069_a6a31fa8f1 this$0;
	final AudioItem item;

	Podcast_1586718069_a6a31fa8f1$17(Podcast_1586718069_a6a31fa8f1 aThis, AudioItem audioItem) {
		this.this$0 = aThis;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTrackInfoLoading();
		this$0.removeTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.playPauseAudio();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}

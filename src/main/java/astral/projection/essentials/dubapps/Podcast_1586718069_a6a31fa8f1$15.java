/*
 * Media listener bound to one audio item; it passes a playback result to the activity's track-info
 * display and keeps the data sent with certain error codes.
 */
package astral.projection.essentials.dubapps;

final class Podcast_1586718069_a6a31fa8f1$15 implements MediaListeners.MediaListener {

	final Podcast_1586718069_a6a31fa8f1 activity;
	final AudioItem item;

	Podcast_1586718069_a6a31fa8f1$15(Podcast_1586718069_a6a31fa8f1 aThis, AudioItem item) {
		this.activity = aThis;
		this.item = item;
	}

	@Override
	public final void onResult(PlaybackResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String data, int what) {
		// Keep the data reported with codes -3 and -1.
		switch (what) {
		case -3:
			// Fall through
		case -1:
			// Only the most recent data is kept; codes other than -3 and -1 are ignored.
			activity.lastBadHtml = data;
			break;
		}
		
	}

}

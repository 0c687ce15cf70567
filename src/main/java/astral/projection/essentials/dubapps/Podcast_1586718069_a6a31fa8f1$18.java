/*
 * Error-path runnable: it removes dialog 3, the same dialog the other track-info handlers remove
 * first, and shows a long toast saying the track info could not be obtained.
 */
package astral.projection.essentials.dubapps;

import android.widget.Toast;

final class Podcast_1586718069_a6a31fa8f1$18 implements Runnable {

	final Podcast_1586718069_a6a31fa8f1 activity;

	Podcast_1586718069_a6a31fa8f1$18(Podcast_1586718069_a6a31fa8f1 aThis) {
		this.activity = aThis;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

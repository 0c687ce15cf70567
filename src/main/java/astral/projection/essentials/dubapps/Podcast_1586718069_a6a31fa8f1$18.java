package astral.projection.essentials.dubapps;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Podcast_1586718069_a6a31fa8f1$18 implements Runnable {

	final Podcast_1586718069_a6a31fa8f1 this$0;

	Podcast_1586718069_a6a31fa8f1$18(Podcast_1586718069_a6a31fa8f1 aThis) {
		this.this$0 = aThis;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

package astral.projection.essentials.dubapps;

import android.widget.Toast;

/**
 * Used when there is no item to show: closes the progress dialog (3) and shows a long toast.
 */
final class Podcast_1586717375_dabaf3fb61$18 implements Runnable {
    final Podcast_1586717375_dabaf3fb61 podcast;

    Podcast_1586717375_dabaf3fb61$18(Podcast_1586717375_dabaf3fb61 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

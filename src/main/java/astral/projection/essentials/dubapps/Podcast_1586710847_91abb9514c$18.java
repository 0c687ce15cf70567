/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package astral.projection.essentials.dubapps;

import android.widget.Toast;

final class Podcast_1586710847_91abb9514c$18 implements Runnable {
    final Podcast_1586710847_91abb9514c podcast;

    Podcast_1586710847_91abb9514c$18(Podcast_1586710847_91abb9514c activity) {
        this.podcast = activity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

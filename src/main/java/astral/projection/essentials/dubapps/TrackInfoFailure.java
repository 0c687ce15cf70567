/*
 * Runnable that removes dialog 3 from the podcast screen and shows a long toast saying the track
 * info could not be obtained.
 */
package astral.projection.essentials.dubapps;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    private final Podcast37442 podcast;

    TrackInfoFailure(Podcast37442 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

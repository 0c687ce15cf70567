/*
 * Runnable that closes dialog 3 and shows a long toast saying track info is unavailable, leaving
 * the track info fields unchanged.
 */
package astral.projection.essentials.dubapps;

import android.widget.Toast;

final class Podcast_1586713286_778f9de28d$18
    implements Runnable
{

    final Podcast_1586713286_778f9de28d activity;

    Podcast_1586713286_778f9de28d$18(Podcast_1586713286_778f9de28d activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package astral.projection.essentials.dubapps;

import android.widget.Toast;

final class Audio534954$19 implements Runnable {
    final Audio534954 outer;

    Audio534954$19(Audio534954 activity) {
        outer = activity;
    }

    @Override
    public void run() {

        //Close dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}

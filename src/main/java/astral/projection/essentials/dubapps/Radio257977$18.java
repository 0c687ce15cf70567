/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package astral.projection.essentials.dubapps;

import android.widget.Toast;

final class Radio257977$18 implements Runnable {
    final Radio257977 radio;

    Radio257977$18(Radio257977 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package astral.projection.essentials.dubapps;

import android.widget.Toast;

final class AudioPlayer$19
	implements Runnable
	{
	final AudioPlayer owner;
	AudioPlayer$19(AudioPlayer didthis)
		{
		owner = didthis;
		}
	@Override
	public final void run()
		{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}//end run()
	}//end class

package astral.projection.essentials.dubapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver
	extends BroadcastReceiver
	{
	/**
	 * Takes no action, so every delivered broadcast is dropped.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
		{
		
		}//end onReceive(Context context, Intent intent)
	}//end class

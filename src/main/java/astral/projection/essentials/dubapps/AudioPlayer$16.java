package astral.projection.essentials.dubapps;

/**
 * Routes a MediaLoader result for one item back to AudioPlayer.
 */
final class AudioPlayer$16
	implements MediaLoader.MediaListener
	{
	final AudioPlayer owner;
	final AudioItem item;
	AudioPlayer$16(AudioPlayer didthis, AudioItem item)
		{
		owner = didthis;
		this.item = item;
		}
	@Override
	public final void onResult(PlaybackResult result)
		{
		//handle the result
		AudioPlayer.handleTrackResult(owner, item, result);
		}//end onResult(PlaybackResult result)
	/**
	 * Any other status code is ignored, and the previous lastError stays.
	 */
	@Override
	public final void onStatus(String message, int error)
		{
		//keep the message for status codes -3 and -1
		if (error == -3 || error == -1)
			{
			owner.lastError = message;
			}//end if error status
		}//end onStatus(String message, int error)
	}//end class

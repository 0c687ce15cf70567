/*
 * Fallback that shows dialog 2 with only the item's title and path, leaving every other track
 * field empty, and logs that case to analytics.
 */
package astral.projection.essentials.dubapps;

final class AudioPlayer$18
	implements Runnable
	{
	final AudioPlayer owner;
	final AudioItem item;
	AudioPlayer$18(AudioPlayer didthis, AudioItem item)
		{
		owner = didthis;
		this.item = item;
		}
	@Override
	public final void run()
		{
		owner.removeDialog(3);
		AudioPlayer.resetTrackInfo(owner);
		// Unlike the metadata callback, this prepares the dialog before the fields are filled.
		AudioPlayer.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.album = "";
		owner.artist = "";
		owner.genre = "";
		owner.composer = "";
		owner.trackPath = item.path;
		AudioPlayer.populateTrackInfo(owner);
		owner.infoReady = true;
		owner.showDialog(2);
		//analytics
		Analytics.trackEvent(		"Audio", 
					"Show Track Info",
					"Error (AssetFileDescriptor)");
		}//end run()
	}//end class

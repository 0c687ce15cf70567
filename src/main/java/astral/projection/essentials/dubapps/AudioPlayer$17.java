/*
 * Callback that runs when track metadata arrives: it clears dialog 3, resets and refills the
 * owner's track fields from the item and metadata, then shows dialog 2 and logs an analytics
 * event.
 */
package astral.projection.essentials.dubapps;

final class AudioPlayer$17
	implements TrackInfoCallback
	{
	final AudioPlayer owner;
	final AudioItem item;
	AudioPlayer$17(AudioPlayer didthis, AudioItem item)
		{
		owner = didthis;
		this.item = item;
		}
	@Override
	public final void onMetadata(TrackMetadata metadata)
		{
		owner.removeDialog(3);
		AudioPlayer.resetTrackInfo(owner);
		owner.trackTitle = item.title;
		// With null metadata, album, artist and genre become empty strings rather than staying
		// null; composer is emptied either way.
		if (metadata != null)
			{
			owner.album = metadata.album;
			owner.artist = metadata.artist;
			owner.genre = metadata.genre;
			}//end if we have metadata
		else
			{
			owner.album = "";
			owner.artist = "";
			owner.genre = "";
			}//end if we don't have metadata
		owner.composer = "";
		owner.trackPath = item.path;
		AudioPlayer.populateTrackInfo(owner);
		// infoReady is set only after populateTrackInfo has filled the fields.
		owner.infoReady = true;
		AudioPlayer.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		//analytics
		Analytics.trackEvent(		"Audio", 
					"Show Track Info",
					"MediaMetadata");
		}//end onMetadata(TrackMetadata metadata)
	}//end class

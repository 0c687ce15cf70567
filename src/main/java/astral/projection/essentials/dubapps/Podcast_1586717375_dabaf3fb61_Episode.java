package astral.projection.essentials.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for one podcast episode. It shows the track picked from a shared playlist and
 * drives two bound services: the audio service handles playback, and the cache service handles
 * downloads and saved positions. Both bindings and all three broadcast receivers are set up in
 * onStart and released in onStop.
 */
public class Podcast_1586717375_dabaf3fb61_Episode extends AndromoActivity {

	/**
	 * Play and pause buttons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Parent container for play and pause buttons.
	 */
	private View buttonsLayout;

	/**
	 * Seek bar to show progress of playback. To access use getSeekBar().
	 */
	private SeekBar seekBar;
	
	/**
	 * Text for various status messages.
	 */
	private TextView statusText;
	
	/**
	 * Bar to display download progress.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Reference to the text view showing total playing time.
	 */
	private TextView timeTotalView;

	/**
	 * Reference to audio service.
	 */
	private AudioService audioService;

	/**
	 * Flag indicating whether service has been bound.
	 */
	private boolean serviceBound;

	/**
	 * Flag indicating whether service is in the process of binding.
	 */
	private boolean serviceBinding;

	/**
	 * Reference to audio cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * Flag indicating whether cache service has been bound.
	 */
	private boolean cacheConnected;

	/**
	 * Flag indicating whether cache service bind has been requested.
	 */
	private boolean cacheBindRequested;

	/**
	 * Receivers for audio, file download and audio cache broadcasts.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Manager used to register the broadcast receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Playlist containing the displayed track.
	 */
	private Playlist playlist;

	/**
	 * Text view showing the elapsed time. Blinks while paused.
	 */
	private TextView blinkText;

	/**
	 * Flag indicating whether blink text is currently visible.
	 */
	private boolean textVisible;

	/**
	 * Controls blinking of the blink text.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The views may not be looked up yet; until then a tick does nothing.
			if (blinkText == null)
				return;
			blinkText.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
			// Each tick flips the flag, so the text alternates between visible and invisible on
			// every run.
			textVisible = !textVisible;
		}
	});

	/**
	 * Screen id used to look up the name reported to analytics.
	 */
	int screenId = -1;

	/**
	 * Track index.
	 */
	private int trackIndex = -1;

	/**
	 * Color of play and pause buttons and other text.
	 */
	private int textColor = 0xDFFFFFFF;
	
	/**
	 * Color from toolbar swatch, used for fill area of player controls.
	 */
	private int swatchColor;
	
	/**
	 * Flag indicating whether share button should be enabled
	 * for the current activity.
	 */
	private boolean shareEnabled = false;

	/**
	 * Flag indicating whether APIs necessary for downloading
	 * should be present.
	 */
	private static boolean canDownload;

	/**
	 * Helper deciding whether the parent activity is reachable.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Mode to use for playing this track when user makes it
	 * current by pressing the play button (stream or download)
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Handler for posting updates.
	 */
	private final Handler handler = new Handler();

	/**
	 * Play button click listener.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Pause button click listener.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Catches when the audio service connects and disconnects.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;
			syncSeekBar();

			// If we already have a playlist then sync it with the service.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds an equivalent playlist, its instance replaces
					// ours so that the current index and state are read from the service.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// Hand our playlist to the service unless it is busy
						// with its own.
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing
								&& servicePlaylist.state != AudioService.PlaybackState.Playing
								&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							// Player type 2 is the value this screen also puts in its play
							// intents, and checks when adopting a playlist and when filtering
							// state broadcasts.
							audioService.playerType = 2;
						}
					}
				} else {
					// Service does not have a valid playlist so set ours in the service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}	
				supportInvalidateOptionsMenu();
				
				// If the service is paused on the displayed track, the elapsed time starts
				// blinking straight away instead of waiting for the next state broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null) {
						if (currentTrack.matches(audioService.getCurrentItem()))
							startBlink();
					}
				}
			} else {
				// Set the playlist here if we get a valid one from the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// With no playlist of our own, the service's playlist is adopted only if
						// it was set by this screen's player type and its owner matches this
						// class. The owner matches by exact class name, or when this class name
						// contains the owner name.
						String className = Podcast_1586717375_dabaf3fb61_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.activityClassName) || 
								className.contains(servicePlaylist.activityClassName)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Catches when the audio cache service connects and disconnects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheConnected = true;

			if (cacheService != null) {
				// Load the cache files.
				cacheService.selectFile("audio_cache.dat");
				// Two cache files are loaded: the shared audio cache and this podcast's own
				// playlist cache. The LOADED broadcast handler filters on these same two names.
				cacheService.loadAndMerge("Podcast_1586717375_dabaf3fb61_cache.dat");

				if (playlist != null) {
					// There is a playlist so check state of current track.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// The saved position is restored only when the service is not on this
						// exact track. Otherwise the seek bar stays with the live position that
						// syncSeekBar set.
						boolean synced = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist)) {
								if (audioService.trackIndex == trackIndex) {
									synced = true;
								}
							}
						}

						if (!synced) {
							restoreCachedProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			cacheService = null;
		}

	};

	/**
	 * Periodically updates the seek bar and elapsed time while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Runs once per second while the service plays. It stops on its own once playback is no
		// longer active, or after onStop nulls seekBar. syncSeekBar starts it again.
		public void run() {
			if (seekBar == null || audioService == null)
				return;
			if (audioService.isPlaying() || audioService.isPaused()) {
				// Do not reconcile when service's playlist is no good.
				boolean reconcile = false;
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					reconcile = (playlist.isSameAs(servicePlaylist));
				}
				// The seek bar moves only when the service's playlist matches ours and its current
				// index is the displayed track. Playback of any other track leaves the bar alone.
				reconcile = reconcile && (audioService.trackIndex == trackIndex);
				if (reconcile) {
					int progress = audioService.getPosition();
					// A zero or negative position is shown as 0:00.
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// Paused playback gets one update and no repost, so the loop stops until
					// syncSeekBar restarts it.
					seekBar.postDelayed(this, 1000);
				}
			}
		}

	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586717375_dabaf3fb61_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// PLAY uses the preferred mode read in onStart, while STREAM always streams.
		case PLAY_ID:
			playTrackWithMode(playMode);
			break;
		case STREAM_ID:
			playTrackWithMode(PlayMode.STREAM);
			break;
		case DOWNLOAD_ID:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
				intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
				startService(intent);
			}
			// Download-only returns here, so no play event is tracked. Only PLAY, STREAM and
			// DOWNLOAD_AND_PLAY with a valid item break out to the analytics call after the
			// switch.
			return true;
		case DOWNLOAD_AND_PLAY_ID:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					// Get a request code for the intent.
					int requestCode = RequestCodes.next();

					// Create intent to move to current track when downloaded.
					PendingIntent pendingIntent = Podcast_1586717375_dabaf3fb61.createPlayPendingIntent(this,
							playlist, trackIndex, item2.title, requestCode);

					// When the cache service is bound it is called directly. Otherwise the same
					// request is sent as a service intent with autoplay on and the pending intent
					// attached.
					if (cacheService != null) {
						cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
					} else {
						Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
						intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
						intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					break;
				}
			}
			// Without a playlist or item this returns early and nothing is tracked.
			return true;
		case CANCEL_DOWNLOAD_ID:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;
		case DELETE_DOWNLOADED_FILE_ID:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case PAUSE_ID:
			if (isPlayingCurrent()) {
				pausePlayback();
			}
			return true;
		case STOP_ID:
			if (isPlaylistActive()) {
				Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case REWIND_ID:
			if (isPlaylistActive()) {
				// isPlaylistActive guarantees audioService is non-null here. The saved cache
				// position is also reset to 0, so a later restore does not jump back.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setProgress(currentItem.uri, 0);
				}
				// The displayed bar is reset only if the service's current track is the one shown.
				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", ""+"Podcast_1586717375_dabaf3fb61");
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1586717375_dabaf3fb61_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			// -1 means the inflated layout keeps its own view ids, so play, pause and buttons are
			// found by their layout ids below.
			controls.setInflatedId(-1);
			View v = controls.inflate();
			if (v == null) {
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null)
			buttonsLayout = (View)findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		// The screen id is resolved once and reused by the Show Track analytics event.
		if (screenId == -1)
			screenId = AdSlotResolver.getIndex(this, "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61");

		if (savedInstanceState != null) {
			// Key "Track" pairs with onSaveInstanceState. -1 there means no track was shown yet.
			trackIndex = savedInstanceState.getInt("Track");
			// Show the track now if there is already a playlist.
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// With no restored track, the index comes from the TRACK_INDEX extra; -1 makes showTrack a
		// no-op.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);

				// Get last playlist if available
				playlist = Podcast_1586717375_dabaf3fb61_PlaylistManager
						.getCurrentPlaylist();

				showTrack(track);
			}
		}

		// Load an ad into the banner layout.
		LinearLayout ads = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ads);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set default toolbar colors.
		applyToolbarColor(-1);
			
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both the cache service and a playlist, the context menu shows only its header.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote items not yet cached get the download and stream choices. Local, embedded or
			// already cached items get plain play, pause and stop.
			if (item != null && item.isRemote() && !cacheService.isAvailable(getCurrentFile())) {
				if (canDownload && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, DOWNLOAD_AND_PLAY_ID, 
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD_ID, 
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, CANCEL_DOWNLOAD_ID, 
							R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when no copy is already streaming, downloading,
				// downloaded, playing or paused.
				CacheItem.CacheState state = getCacheStatus(getCurrentFile());
				if (state == CacheItem.CacheState.STREAMING || 
					state == CacheItem.CacheState.DOWNLOADING || 
					state == CacheItem.CacheState.DOWNLOADED || 
					state == CacheItem.CacheState.PLAYING || 
					state == CacheItem.CacheState.PAUSED) {
					// Don't allow 'begin streaming' if durable copy is downloading
					// or has been downloaded.
				} else {
					addMenuItem(menu, STREAM_ID, 
							R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_ID, 
							R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_ID, 
							R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE_ID, 
								R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP_ID, 
								R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only once the seek bar is past 0.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, REWIND_ID, 
							R.string.audio_context_menu_rewind);
				}
			}
			if (cacheService.isAvailable(getCurrentFile())) {
				addMenuItem(menu, DELETE_DOWNLOADED_FILE_ID,
						R.string.audio_context_menu_delete);
			}
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references are null until the options menu is created. Every later visibility
		// update null-checks them.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Hide share icon unless sharing is enabled.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Load or reload the ad in the banner layout.
		LinearLayout ads = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ads);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Get latest playlist if available
			Playlist playlistTest = 
				Podcast_1586717375_dabaf3fb61_PlaylistManager.getCurrentPlaylist();
			if (playlistTest != null) {
				playlist = playlistTest;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX extra keeps the displayed track.
			if (track != -1)
				showTrack(track);	
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			} else {
				intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
				intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else	{
				intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				// A current index of -1 means the playlist has no current track yet.
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;
		case R.id.share:
			// Compose a string to share to other apps
			String composed = "";
			String text = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String mediaTitle = audioItem.album;
					String artistTitle = audioItem.artist;
					String episodeDate = audioItem.date;

					boolean haveMediaTitle = (mediaTitle != null && mediaTitle.length() > 0);
					boolean haveArtistTitle = (artistTitle != null && artistTitle.length() > 0);
					boolean haveEpisodeDate = (episodeDate != null && episodeDate.length() > 0);

					// Share text is the title, then an optional parenthesized list, then the uri.
					// For example, title "Ep 5", media "Show", artist "Host" and no date give "Ep
					// 5 (Show, Host) " followed by the uri. A date that fails to parse is left
					// out.
					composed = title;
					if (haveMediaTitle || haveArtistTitle || haveEpisodeDate) {
						composed += " (";

						if (haveMediaTitle) {
							composed += mediaTitle;
							if (haveArtistTitle)
								composed += ", " + artistTitle;

							if (haveEpisodeDate) 
							{
								Date parsedDate = DateParser.parse(episodeDate);
								if (parsedDate != null) {
									String date = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									composed += ", " + date;
								}
							}
						} else if (haveArtistTitle)	{
							composed += artistTitle;
							if (haveEpisodeDate) 
							{
								Date parsedDate = DateParser.parse(episodeDate);
								if (parsedDate != null) {
									String date = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									composed += ", " + date;
								}
							}
						} else if (haveEpisodeDate) {
							Date parsedDate = DateParser.parse(episodeDate);
							if (parsedDate !=  null) {
								String date = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								composed += date;
							}
						}

						composed += ")";
					}
					composed += " ";
					composed += audioItem.uri;
				}
				text = composed;
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
			// Share and preferences break out of the switch to start their intent below. All other
			// handled items have already returned.
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		}
		if (intent != null) {
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				// Go-to-current is shown only when the service plays this same playlist on a
				// different track than the one displayed.
				boolean servicePlaylistEqual = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(servicePlaylistEqual
					&& currentTrackIndex != -1 
					&& currentTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download items are only offered when downloading is supported.
		if (canDownload && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			// Download items apply only to remote items that are not yet cached.
			boolean isDownloadableFile = (item != null && item.isRemote()
					&& !cacheService.isAvailable(currentFile)); 

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadableFile && isDownloadable(currentFile)); 
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadableFile && isQueuedOrDownloading(currentFile)); 
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isAvailable(getCurrentFile())); 
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onStart() {
		super.onStart();	
		// A playlist published by the manager since the last start is picked up here. The
		// displayed track is then refreshed from the saved index or the launch intent.
		if (playlist == null) {
			// Get latest playlist if available
			Playlist playlistTest = Podcast_1586717375_dabaf3fb61_PlaylistManager.getCurrentPlaylist();
			if (playlistTest != null)
				playlist = playlistTest;
		}
		if (playlist != null) {
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						showTrack(track);
				}
			}
		}
		// Read on every start so a changed preference applies without recreating the screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// If audio service is not connected then connect it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null, 
				getApplicationContext(), AudioService.class);
			intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// If cache service is not connected then connect it.
		if (!cacheConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, 
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Make sure the cache is loaded if there is a service.
			if (cacheConnected && cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1586717375_dabaf3fb61_cache.dat");
			}
		}		
		
		// Receivers are created and registered once per start. onStop unregisters them and sets
		// them to null, so the next start registers fresh ones.
		if (audioReceiver == null) {
			// Set up audio service receiver if it doesn't already exist and register a filter
			IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			// Set up file downloader receiver if it doesn't already exist and register a filter
			IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (cacheReceiver == null) {
			// Set up audio cache receiver if it doesn't already exist and register a filter
			IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Runs last, after bindings and receivers are in place. If the service is not bound yet,
		// onServiceConnected syncs again.
		syncSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the cache.
		AudioCacheService.requestSave(this, cacheService);

		// Flags are reset whenever a bind was requested. This lets onStart bind again next time.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheConnected || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// View references are dropped; their getters look them up again. A null seekBar also ends
		// the progress updater loop at its next tick.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}	
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
		// -1 means the swatch had no color, so the control backgrounds are left unchanged.
		if (toolbarColor != -1) {
			swatchColor = toolbarColor;
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null)
				v.setBackgroundColor(swatchColor);
			v = (LinearLayout)findViewById(R.id.episode_header);
			if (v != null)
				v.setBackgroundColor(swatchColor);
		}
 	
		applyToolbarColor(bodyTextColor);
	}

	/**
	 * Applies the text color to the player controls and texts.
	 * 
	 * @param buttonColor
	 *        Text color to apply or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColor(int buttonColor) {
		// If we have a button color then apply it as the
		// new text color. If not then derive it from the toolbar theme.
		if (buttonColor == -1) {
			// If the theme attribute does not resolve (0), the previous textColor is kept,
			// starting with the default 0xDFFFFFFF.
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				buttonColor = ThemeUtils.primaryTextColor(ThemeUtils.createThemedContext(this, theme));
				textColor = buttonColor;
			}
		} else {
			textColor = buttonColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(textColor);
		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(textColor);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(textColor);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(textColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(textColor);
	}

	/**
	 * Looked up lazily because onStop clears seekBar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache status of the file if the value is not NONE or returns defaultState otherwise.
	 * 
	 * @param file
	 *      	File whose cache status is looked up.
	 * @param defaultState
	 * 		Status to be returned in case the cache status is NONE or a cache service is not available.
	 * 
	 * @return Cache status or default status
	 */
	private CacheItem.CacheState statusOrDefault(String file, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(file);
		if (state != CacheItem.CacheState.NONE)
			return state;
		else
			return defaultState;
	}

	/**
	 * Start playback when the play button is clicked.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrackWithMode(playMode);		
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", ""+"Podcast_1586717375_dabaf3fb61");
		}
	}

	/**
	 * Pause playback when the pause button is clicked.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Starts the audio service with the specified intent and binds to it if it
	 * is not bound yet.
	 * 
	 * @param intent
	 * 	Intent to send to the audio service.
	 */
	private void startAudioIntent(Intent intent) {
		// The service is started before binding so playback continues after this screen unbinds.
		// If a bind is needed, the seek bar is synced in onServiceConnected instead of here.
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		syncSeekBar();
	}

	private static void addMenuItem(ContextMenu menu, int id, int nameId) {
		// Several branches can add the same id, so an item is added only if that id is not present
		// yet.
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, 0, nameId);
	}

	/**
	 * Set the status for the currently active item.
	 * 
	 * @param status
	 *        	New status to display.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			// Stopped and ready need no status text.
			if (status == CacheItem.CacheState.STOPPED ||
				status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Initiate playback of the specified track as a stream or download and play.
	 * 
	 * @param mode
	 *        	Play mode to use.
	 */
	private void playTrackWithMode(PlayMode mode) {
		// Requires a playlist and a valid displayed index; otherwise nothing happens.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Re-sync the playlist with the service and set up to play.
		if (audioService != null) {
			// Our playlist always replaces the service's before playing, even if the service was
			// on another playlist.
			audioService.setPlaylist(playlist);	
			audioService.playerType = 2;
			audioService.setActive(true);	
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			// Local and embedded items play directly from the seek bar position. That position is
			// also stored in the cache so a later restore agrees with it.
			if (item.isLocalFile() ||
				item.isAsset()) {
				Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, 
					getApplicationContext(), AudioService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", position);
				if (cacheService != null)
					cacheService.setProgress(item.uri, position);
				showCacheStatus(CacheItem.CacheState.PLAYING);
				startAudioIntent(intent);
				return;
			}
			// Only remote items that are not live streams go through the cache. Live streams and
			// anything else do nothing here.
			if (!item.isLiveStream() && item.isRemote()) {
				if (cacheService != null) {
					// A cached copy plays through the service. The status reflects whether the
					// service is streaming, in case it is already on this file.
					if (cacheService.isAvailable(item.uri)) {
						Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, 
								getApplicationContext(), AudioService.class);
						intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
						int position = getSeekPosition();
						intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", position);
						cacheService.setProgress(item.uri, position);	
						CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
							if (audioService.isStreaming())
								status = CacheItem.CacheState.STREAMING;
							else
								status = CacheItem.CacheState.PLAYING;
						showCacheStatus(status);
						startAudioIntent(intent);
						return;
					} else if (mode == PlayMode.STREAM) {
						Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, 
								getApplicationContext(), AudioService.class);
						intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
						int position = getSeekPosition();
						intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", position);
						cacheService.setProgress(item.uri, position);
						CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
							if (audioService.isPlayingCached())
								status = CacheItem.CacheState.PLAYING;
							else
								status = CacheItem.CacheState.STREAMING;
						showCacheStatus(status);
						startAudioIntent(intent);
						return;
					} else if (isDownloadable(item.uri)) {
						String url = item.uri;
						if (url != null && url.length() > 0) {
							if (StorageUtils.isStorageAvailable()) {
								cacheService.setProgress(item.uri, getSeekPosition());
								boolean started = cacheService.startDownload(url, false, true, Podcast_1586717375_dabaf3fb61.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
								if (!started) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsLayout == null)
			buttonsLayout = (View)findViewById(R.id.buttons);

		if (buttonsLayout != null) {
			// The whole button area toggles along with the visible button: it pauses while playing
			// and plays otherwise.
			if (isPlaying)
				buttonsLayout.setOnClickListener(pauseClickListener);
			else
				buttonsLayout.setOnClickListener(playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	

	/**
	 * Indicates if there is a cache service and the specified file can be downloaded.
	 * Items that have already been downloaded, are playing or are queued for download,
	 * or downloading return false. Anything else returns true.
	 * 
	 * @param file
	 * 	Android Uri for the file we're checking.
	 * @return
	 * 	True if there is a cache service and the file can be downloaded.
	 */
	private boolean isDownloadable(String file) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getStatus(file);

		// Any state other than queued, downloading, downloaded or playing counts as downloadable,
		// including NONE, CANCELLED, ERROR and STREAMING.
		boolean isDownloadable = 
			state != CacheItem.CacheState.QUEUED && 
			state != CacheItem.CacheState.DOWNLOADING &&
			state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;

		return isDownloadable;
	}

	/**
	 * Context menu item ids. They must stay distinct, because addMenuItem deduplicates by id and
	 * onContextItemSelected dispatches on them.
	 */
	private static final int PLAY_ID = 15;
	private static final int STREAM_ID = 14;
	private static final int DOWNLOAD_ID = 12;
	private static final int DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CANCEL_DOWNLOAD_ID = 13;
	private static final int PAUSE_ID = 16;
	private static final int STOP_ID = 17;
	private static final int REWIND_ID = 18;
	private static final int DELETE_DOWNLOADED_FILE_ID = 19;


	/**
	 * Go to and display the specified track in the playlist.
	 * 
	 * @param index
	 *        	Index of the track to show.
	 */
	private void showTrack(int index) {
		// An invalid index leaves trackIndex and all views unchanged.
		if (playlist == null)
			return;
		AudioItem currentTrackInfo = playlist.getItem(index);
		if (currentTrackInfo == null)
			return;

		trackIndex = index;

		String title = currentTrackInfo.title;
		String episodeDate = currentTrackInfo.date;

		boolean haveEpisodeDate = (episodeDate != null && episodeDate
				.length() > 0);

		String desc = currentTrackInfo.description;
		String date = "";
		if (haveEpisodeDate) {
			Date parsedDate = DateParser.parse(episodeDate);
			Date currentDate = new Date();
			if (parsedDate != null) {
				// The date is shown relative to now at minute resolution. A date that does not
				// parse is shown as the raw text.
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), 
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = episodeDate;
			}
		}

		// Set title, range, and description
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is shown one-based. For example, index 0 in a playlist of 12 passes 1
			// and 12.
			String range = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());
			if (trackText != null) {
				trackText.setText(range);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText((desc == null) ? getString(R.string.no_description)
					: desc);

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = (View) findViewById(R.id.artist_line);

		TextView artistText = (TextView) findViewById(R.id.artist_text);

		String combinedArtist = "";

		if (combinedArtist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(combinedArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}


		// Get current track cache state
		updateStatusFor(currentTrackInfo.uri);
		// The download bar stays only while this track is downloading.
		if (getCacheStatus(currentTrackInfo.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreCachedProgress(currentTrackInfo.uri);

		// Display total playing time
		if (currentTrackInfo.duration > 0) {
			setTotalTime(FormatUtils.formatSeconds(currentTrackInfo.duration));
			if (getSeekBar() != null) {
				// Duration is in seconds but positions are in milliseconds. For example, 90 gives
				// a max of 90000. A duration of 0 or less leaves the previous total and max.
				seekBar.setMax(currentTrackInfo.duration * 1000);
			}
		}


		updateGotoTrackItem();
		updateMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AdSlotResolver.getName(this, screenId) + ")", "Show Track", title);
	}   

	/**
	 * Indicates if there is a currently running playlist that this page
	 * actively works with.
	 * 
	 * @return True if there is an active playlist that 
	 * can be manipulated by pressing buttons on this page.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && 
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Indicates if the specified item is downloading.
	 * 
	 * @param file
	 * 	Android Uri from url to download
	 * @return
	 * 	 True if there is a cache service and
	 * 	 it is downloading the specified item.
	 */
	private boolean isDownloading(String file) {
		if (cacheService == null)
			return false;
		return cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Indicates if the specified track is the one highlighted for playing.
	 * 
	 * @return True if the current track is the one highlighted,
	 * even if the service is not running.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Indicates if there is a cache service and the status for the corresponding entry
	 * in the cache is currently DOWNLOADING or QUEUED.
	 * 
	 * @param file
	 *        	Filename or Android Uri for the entry whose cached status we're checking.
	 * 
	 * @return True if there is a cache entry for the corresponding entry that
	 *         is currently downloading or is queued to be downloaded.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getStatus(file);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Indicates if the current page is both actively displaying a playlist but also
	 * a specific track of that playlist that is currently the audio service's current track.
	 * 
	 * @return True if there is a currently active playlist and the service's
	 *         current track is this page's displayed track.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null && 
			playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex);
	}

	/**
	 * Indicates if the specified file is the file of the displayed track.
	 * 
	 * @param file
	 *       Audio file to check.
	 * @return True if the file is not empty and equals the displayed track's file.
	 */
	private boolean isCurrentFile(String file) {
		// An empty or null file never matches, so the empty result of getCurrentFile matches
		// nothing.
		return (file != null && file.length() > 0 &&
			file.equals(getCurrentFile()));
	}

	/**
	 * Returns the cache state of the specified file or NONE if
	 * there is no cache available.
	 * 
	 * @param file
	 * 	Android Uri of the audio file whose cache state we are checking.
	 * 	 
	 * @return 
	 * 	Cache state of the specified file.
	 */
	private CacheItem.CacheState getCacheStatus(String file) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null)
			status = cacheService.getStatus(file);
		return status;
	}

	/**
	 * Pause playback if the displayed track is the one playing.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			if (audioService.trackIndex == trackIndex) {
				// The cache is marked PAUSED before the pause intent is sent.
				if (cacheService != null)
					cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
				Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Returns current playback position of the seek bar if the seek bar
	 * is available.
	 * 
	 * @return
	 * 	SeekBar progress position or 0
	 * 	if seek bar is not available.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null)
			position = seekBar.getProgress();
		return position;
	}

	/**
	 * Show the specified status message.
	 * 
	 * @param message
	 *        	Message to display.
	 */
	private void setStatusMessage(String message) {

		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns the name of the file for the current item if available.
	 * 
	 * @return
	 * 	Name of the file or an empty string if there is
	 * 	no current item.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		// Empty when there is no playlist or the index has no item.
		return "";
	}

	/**
	 * Shows the cache status of the specified file.
	 * 
	 * @param file
	 *        	File whose cache status is shown.
	 */
	private void updateStatusFor(String file) {
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(file);
			showCacheStatus(status);
		}
	}

	/**
	 * Hide download progress bar if the view is available.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Restore the cached playback position.
	 * 
	 * @param file
	 * 	Uri string of the file for which we want to restore progress.
	 */
	private void restoreCachedProgress(String file) {
		if (cacheService != null) {
			int position = cacheService.getProgress(file);
			// A saved position of 0 or less leaves the seek bar as it is.
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatMillis(position));
				}
			}						
		}
	}


	/**
	 * Update visibility of the goto current track menu item.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean lastVisible = gotoTrackItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1) {
				newVisible = isPlaylistActive() && !isCurrentTrack();
			}

			// The menu is invalidated only when visibility actually changes.
			if (lastVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Reference to the goto current track menu item.
	 */
	private MenuItem gotoTrackItem;
	
	/**
	 * Reference to the download menu item.
	 */
	private MenuItem downloadItem;
	
	/**
	 * Reference to the cancel download item.
	 */
	private MenuItem cancelDownloadItem;
	
	/**
	 * Reference to the delete item.
	 */
	private MenuItem deleteItem;


	/**
	 * Set total text display when we get the current time info for a track.
	 * 
	 * @param timeString
	 *        	New value for timeTotal.Text
	 */
	private void setTotalTime(String timeString) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeString);
	}

	/**
	 * Updates visibility of the download, cancel download and delete items.
	 */
	private void updateMenuItems() {
		// Without a cache service or playlist, all download items are hidden.
		if (cacheService == null || playlist == null) {
			boolean invalidateOptionsMenu = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			
			if (invalidateOptionsMenu)
				supportInvalidateOptionsMenu();
			return;
		}

		String currentFile = getCurrentFile();

		AudioItem item = playlist.getItem(trackIndex);
		boolean isDownloadableFile = (item != null && item.isRemote() && !cacheService.isAvailable(currentFile));

		boolean invalidateOptionsMenu = false;
		if (downloadItem != null) {
			boolean lastVisible = downloadItem.isVisible();
			boolean newVisible = isDownloadableFile && 
				isDownloadable(currentFile); 

			if (lastVisible != newVisible) {
				downloadItem.setVisible(newVisible);
				invalidateOptionsMenu = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean lastVisible = cancelDownloadItem.isVisible();
			boolean newVisible = isDownloadableFile && 
				isDownloading(currentFile); 

			if (lastVisible != newVisible) {
				cancelDownloadItem.setVisible(newVisible);
				invalidateOptionsMenu = true;
			}
		}

		if (deleteItem != null) {
			boolean lastVisible = deleteItem.isVisible();
			boolean newVisible = 
				cacheService.isAvailable(getCurrentFile()); 

			if (lastVisible != newVisible) {
				deleteItem.setVisible(newVisible);
				invalidateOptionsMenu = true;
			}
		}

		if (invalidateOptionsMenu)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Set the elapsed time text.
	 * 
	 * @param time
	 *        	Formatted current time text.
	 */
	private void setCurrentTime(String time) {
		if (blinkText == null)
			blinkText = (TextView)findViewById(R.id.time_current);
		if (blinkText != null)
			blinkText.setText(time);
	}

	/**
	 * Update buttons, blinking and status from the playback state of the audio service.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = 
				audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				syncSeekBar();
				stopBlink();
				String currentFile = getCurrentFile();
				CacheItem.CacheState status = 
					statusOrDefault(currentFile, CacheItem.CacheState.PLAYING);
				showCacheStatus(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				String currentFile = getCurrentFile();
				CacheItem.CacheState status = statusOrDefault(currentFile, CacheItem.CacheState.STOPPED);
				showCacheStatus(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				
				// Show buffering unless the item is already in the cache.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						// Buffering is shown only for remote items with no cached copy.
						if (cacheService == null || !cacheService.isAvailable(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
 		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Synchronize the seekbar.
	 */
	private void syncSeekBar() {
		// The seek bar is always looked up again here because onStop may have cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean resync = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex);

			// Live values are shown only when the service is prepared on this playlist and track.
			// Otherwise the saved cache position is shown.
			boolean playing = (audioService.isPrepared() && resync);
			if (playing) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				String curTime = "0:00";
				if (position > 0) {
					seekBar.setProgress(position);
					curTime = FormatUtils.formatMillis(position);
				} else {
					seekBar.setProgress(0);
					curTime = "0:00";
				}
				setCurrentTime(curTime);
				int duration = audioService.getDuration();
				String totTime = "0:00";
				if (duration > 0) {
					totTime = FormatUtils.formatMillis(duration);
				}
				setTotalTime(totTime);
				// Starts the once-per-second updater while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				// Restore the cached position of the displayed track if available.
				AudioItem currentItem = null;
				if (playlist != null)
					currentItem = playlist.getItem(trackIndex);
				if (cacheService != null && currentItem != null) {
					int position = cacheService.getProgress(currentItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// Installed on every sync and replaces the previous listener.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
					// Only react to changes made by the user.
					if (arg2 && audioService != null) {
						boolean reconcile = false; 
						if (playlist != null) {
							reconcile = playlist.isSameAs(audioService.getPlaylist());
						}
						reconcile = reconcile && audioService.trackIndex == trackIndex;

						if (reconcile) {
							audioService.seekTo(progress);
						}
						// set the time either way
						setCurrentTime(FormatUtils.formatMillis(progress));
						// if we have a cache service then set the latest time
						if (cacheService != null) {
							// The position is saved even when another track is playing. Pressing
							// play later then resumes from the chosen spot through
							// getSeekPosition.
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});

			// Show the pause button if the displayed track is the one playing.
			updatePlayPauseButtons(audioService.isPlaying() && resync);

		}
	}
	/**
	 * Start blinking the elapsed time text.
	 */
	private void startBlink() {
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Stop blinking and keep the elapsed time text visible.
	 */
	private void stopBlink() {
		if (blinkController != null && blinkText != null) {
			blinkController.stop();
			blinkText.setVisibility(View.VISIBLE);
		}	
	}

	/**
	 * Class to receive audio broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem changedItem = (AudioItem)intent.getParcelableExtra("astral.projection.essentials.dubapps.extra.CURRENT_ITEM");
				// Only broadcasts from player type 2 about the service's current item on the
				// displayed track update this screen.
				boolean notify = (playerType == 2 && 
					playlist != null && changedItem != null) &&
					playlist.getCurrentIndex() == trackIndex &&
					changedItem.matches(playlist.getCurrentItem());
				if (notify) {
					// The state extra must be one of the PlaybackState names, because valueOf
					// throws on any other value or null.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					CacheItem.CacheState status;
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						stopBlink();
						String currentFile = getCurrentFile();
						status = statusOrDefault(currentFile, CacheItem.CacheState.PLAYING);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						status = CacheItem.CacheState.PAUSED;
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						String currentFile = getCurrentFile();
						status = statusOrDefault(currentFile, CacheItem.CacheState.STOPPED);
					} else {
						if (playbackState == AudioService.PlaybackState.Preparing) {
							stopBlink();
							if (playlist != null) {
								AudioItem item = playlist.getItem(trackIndex);
								if (item != null && item.isRemote()) {
									if (cacheService == null || !cacheService.isAvailable(item.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						// Preparing and any other state return without changing the status label.
						return;
					}
					showCacheStatus(status);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();					
					}
				} else {
					// A state change for another player, playlist or track resets the controls to
					// not playing.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
				boolean highlighted = isCurrentFile(file);
				if (highlighted) {
					int position = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					}
					if (cacheService != null)
						cacheService.setProgress(file, position);						
				}
			} else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text.
			} else if ("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)) {	
				int track = intent.getIntExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", -1);
				// -1 or an out-of-range index leaves the display alone, since showTrack ignores
				// missing items.
				if (track != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2)
					showTrack(track);
			} else if ("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
				if (audioService != null)
					showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * Class to receive file download broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if (file != null && file.length() > 0 && 
					file.equals(getCurrentFile())) {

					long progressBytes = intent.getLongExtra("astral.projection.essentials.dubapps.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("astral.projection.essentials.dubapps.extra.TOTAL_BYTES", 0L);
					// A total of 0 means the size is unknown, so only the byte count is shown.
					if (totalBytes > 0) {
						setStatusMessage(FormatUtils.formatProgress(context, progressBytes, 
							totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)).toString());
						// The bar works in scaled units so that large byte counts fit into its int
						// range. It hides once progress reaches the total.
						int progressKBytes = FormatUtils.toKilobytes(progressBytes);
						int totalKBytes = FormatUtils.toKilobytes(totalBytes);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKBytes);
							downloadProgress.setProgress(progressKBytes);
							downloadProgress.setVisibility(progressKBytes < totalKBytes ? 
								View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(FormatUtils.formatSize(context, progressBytes, 
							context.getString(R.string.downloading_x_bytesize)).toString());
					}
					updateMenuItems();
				}
			} else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if (file != null && file.length() > 0 && 
					file.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();					
					updateMenuItems();
				}
			} else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if (file != null && file.length() > 0 && 
					file.equals(getCurrentFile())) {
					String errorMessage = 
						intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
						R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Class to receive audio cache broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = 
					intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1586717375_dabaf3fb61_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if (file != null && file.length() > 0 && 
					file.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					// Save the playback position together with the downloaded state.
					if (cacheService != null && playlist != null) {
						// -1 means the audio service is not on this track, in which case only the
						// DOWNLOADED state is saved.
						int position = -1;
						if (isPlayingCurrent())
							position = audioService.getPosition();
						if (position != -1)
							cacheService.setProgress(file, position, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
					}	
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if (file != null && file.length() > 0 && 
					file.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));	
					if (handler != null) {
						// The deleted message stays up for 4.5 seconds before the status is
						// rebuilt from the playback or cache state.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) 
									showCacheStatus(cacheService.getStatus(getCurrentFile()));
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1586717375_dabaf3fb61_Episode.this, 
						context.getString(R.string.downloaded_file_deleted), 
							Toast.LENGTH_LONG).show();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if (file != null && file.length() > 0 && 
					file.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if (file != null && file.length() > 0 && 
					file.equals(getCurrentFile())) {
					String errorMessage = 
						intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
						R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
				if (file != null && file.length() > 0 && 
					file.equals(getCurrentFile())) {
					String status = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATUS");
					if (status != null) {
						// The status extra must be a CacheState name, because valueOf throws
						// otherwise.
						CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
						showCacheStatus(newStatus);
						updateMenuItems();
					}
				}
			}
		}		   
	}
}

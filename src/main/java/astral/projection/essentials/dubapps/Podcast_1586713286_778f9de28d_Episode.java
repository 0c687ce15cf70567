/*
 * Shows one podcast episode and lets the user play, pause, stream, download, rewind and delete it.
 * Playback goes through AudioService and cached files through AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves the cache, unbinds
 * and unregisters them, so the service fields are null outside the started state. User actions
 * call a bound service directly or, when it is not bound, send it an Intent through startService.
 * Service broadcasts come back through the receivers into showTrack, syncProgress, showCacheStatus
 * and updateOptionsMenu, which redraw the seek bar, times, status text, play/pause buttons and
 * menu items for the track at trackIndex.
 */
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
 * Detail screen for the item at trackIndex in playlist. Most decisions compare that pair with the
 * audio service's playlist and trackIndex to tell whether the player is on this very episode, on
 * another episode of the same playlist, or somewhere else.
 */
public class Podcast_1586713286_778f9de28d_Episode extends AndromoActivity {
	/**
	 * Taken from the podcast's playlist manager in onStart or onNewIntent. When the service
	 * already holds an equal playlist (isSameAs), the service's own object replaces it so both
	 * sides read the same current index and state.
	 */
	private Playlist playlist;

	/**
	 * True from bindService until onStop. It stops onStart from binding a second time while the
	 * first connection is still pending, and it tells onStop that an unbind is due even if the
	 * service never connected.
	 */
	private boolean serviceBinding;
	/**
	 * Set only once onServiceConnected has a non-null service reference, and cleared by
	 * onServiceDisconnected and onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set when onStart starts and binds the cache service. Together with audioCacheBound it tells
	 * onStop to unbind, even before the connection arrives.
	 */
	private boolean audioCacheStarted;
	private boolean audioCacheBound;
	/**
	 * -1 means not resolved yet. onCreate resolves it once through AdSlotResolver, and showTrack
	 * uses it to name the "Show Track" analytics event.
	 */
	int analyticsId = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareMenu = false;
	/**
	 * Starts as STREAM and is replaced in onStart by the user's default play mode. The play button
	 * and the Play context item pass it to startPlayback.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Background color from the toolbar swatch, applied to the controls strip and the episode
	 * header.
	 */
	private int accentColor;
	/**
	 * Tint for the play/pause icons and the text views set in applyThemeColor. It is replaced by
	 * the swatch text color, or by the toolbar theme's primary text color when the swatch gives
	 * -1.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private View buttonsView;

	/**
	 * Captured in onCreateOptionsMenu and null before it, so every visibility update checks them
	 * for null first.
	 */
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem gotoTrackMenuItem;

	/**
	 * Both connections are built in the constructor. Their callbacks read the activity's fields
	 * when they run, not when they are created.
	 */
	private ServiceConnection audioServiceConnection;
	private AudioService audioService;
	/**
	 * Created with the activity, so it posts to the thread that constructs it. It runs the delayed
	 * status restore after a delete broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null whenever not registered. onStart creates and registers a receiver only while its field
	 * is null, and onStop unregisters it and nulls the field again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	private ServiceConnection audioCacheConnection;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * One instance of each, shared by the play/pause buttons and by buttonsView, whose click
	 * listener updatePlayButtons swaps between the two.
	 */
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;

	/**
	 * Drives the blink runnable built in the constructor. timeBlinkVisible holds the visibility
	 * that the next tick applies to the elapsed-time text.
	 */
	private BlinkController blinkController;
	private boolean timeBlinkVisible;

	/**
	 * Reposts itself on the seek bar every 1000 ms while the service is playing, and stops once it
	 * sees the service not playing.
	 */
	private Runnable progressUpdater;

	/**
	 * Static, so it is shared by all instances. While false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items, and onCreateContextMenu leaves out both download entries.
	 */
	private static boolean downloadsEnabled;

	/**
	 * -1 means no episode shown yet. showTrack sets it only for an index whose item exists, and
	 * onCreate can restore it from the saved "Track" value.
	 */
	private int trackIndex = -1;
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Obtained in onCreate. All receivers here register with it, so they only hear broadcasts sent
	 * inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The constructor only builds callbacks and listeners. No view or service exists yet, so each
	 * callback looks up fields and views when it runs.
	 */
	public Podcast_1586713286_778f9de28d_Episode() {
		super();

		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				// The binder holds a reference whose get() can return null. In that case the
				// callback returns with serviceBound still false.
				final ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceReference.get();

				if (audioService == null)
					return;

				// serviceBinding is left true here and is cleared only in onStop, which unbinds
				// when either flag is set.
				serviceBound = true;

				// Sync with current state
				syncProgress();

				// Display state of current or new playlist
				if (playlist != null) {
					// Three cases decide whose playlist wins. An empty service gets this playlist.
					// An equal playlist is adopted from the service so both share one object. A
					// different playlist replaces the service's only while that one is not
					// Preparing, Playing or Paused, so playback of another list keeps running.
					final Playlist currentPlaylist = audioService.getPlaylist();

					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						// Player type 2 is the value this activity sends as the PLAYER_TYPE extra
						// and expects back in STATE_CHANGED broadcasts.
						audioService.playerType = 2;
					} else if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
					} else if ((currentPlaylist.state != AudioService.PlaybackState.Preparing)
                            && (currentPlaylist.state != AudioService.PlaybackState.Playing)
                            && (currentPlaylist.state != AudioService.PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The go-to-track item depends on whether the service now holds this playlist,
					// so the menu is rebuilt after the reconciliation above.
					supportInvalidateOptionsMenu();

					// If this track is the one paused in the service
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
							&& (audioService.state == AudioService.PlaybackState.Paused)) {
						final AudioItem item = playlist.getCurrentItem();

						// Blinking starts only when the service's item is this same item, not
						// merely one at the same index.
						if ((item != null) && item.matches(audioService.getCurrentItem()))
							stopBlink();
					}
				} else {
					// Check if we should switch to current playlist
					final Playlist currentPlaylist = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts the service's non-empty
					// playlist when the service player type is 2 and the playlist belongs to this
					// activity. That is the case when its activityClassName equals this class name
					// or its id occurs as a substring of it. The service's current index is then
					// shown.
					if ((currentPlaylist != null) && (currentPlaylist.size() > 0)
                            && (audioService.getPlayerType() == 2)) {
						final String className = getClass().getName();
						if (className.equals(currentPlaylist.activityClassName)
								|| className.contains(currentPlaylist.id)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				// serviceBinding is not cleared here, so onStart will not rebind until onStop
				// resets both flags.
				serviceBound = false;
				audioService = null;
			}
		};

		pauseClickListener = new PauseClickListener();

		playClickListener = new PlayClickListener();

		audioCacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				final ServiceBinder binder = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)binder.serviceReference.get();

				// Marked bound even when the reference is null. The code that follows and the rest
				// of the class check audioCacheService itself before using it.
				audioCacheBound = true;

				if (audioCacheService != null) {
					// Selects the shared cache file and then merges this podcast's own cache file
					// into it. onStart repeats the same pair when the service is already bound,
					// and a LOADED broadcast for either name refreshes the menu.
					audioCacheService.selectFile("audio_cache.dat");
					audioCacheService.loadAndMerge("Podcast_1586713286_778f9de28d_cache.dat");

					// If track is loaded
					if (playlist != null) {
						final AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							// Shows the cached state (for example DOWNLOADING) as soon as the
							// cache is reachable, because showTrack may have run before the cache
							// bound.
							refreshStatus(item.uri);

							// Restore the saved position unless this track is open in the player
							boolean isPlaying = false;
							// Counts as playing only when the service holds this playlist and sits
							// on this track. In that case syncProgress and progressUpdater own the
							// seek bar, and a saved position would overwrite the live one.
							if (audioService != null)
								isPlaying = (playlist.isSameAs(audioService.getPlaylist())
										&& (audioService.trackIndex == trackIndex));
							if (!isPlaying)
								restoreDownloadProgress(item.uri);
						}

						// Download, cancel and delete visibility depends on the cache state, which
						// was unknown until now.
						updateOptionsMenu();
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				audioCacheBound = false;
				audioCacheService = null;
			}
		};

		// Each tick applies timeBlinkVisible and then flips it. Starting from true, the ticks give
		// VISIBLE, INVISIBLE, VISIBLE and so on. Nothing happens before the time text has been
		// looked up.
		blinkController = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeText != null) {
					if (timeBlinkVisible)
						currentTimeText.setVisibility(View.VISIBLE);
					else
						currentTimeText.setVisibility(View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});

		// Updates the bar only for a playing or paused service that is on this playlist and track.
		// It reposts only while the service is playing, so a pause ends the loop after one more
		// tick.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if ((seekBar != null) && (audioService != null)
						&& ((audioService.isPlaying()) || (audioService.isPaused()))) {
					boolean isPlaying = false;
					if (playlist != null)
						isPlaying = (playlist.isSameAs(audioService.getPlaylist())
								&& (audioService.trackIndex == trackIndex));

					if (isPlaying) {
						final int position = audioService.getPosition();
						// A position of 0 or less is shown as the start of the track.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(FormatUtils.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		};
	}

	/**
	 * Lazy lookup. onStop nulls seekBar, so the first call after a restart finds the view again.
	 */
	private final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache's own state for the file and falls back to defaultState when it reports
	 * NONE or the cache is unbound. Example: a cached file whose state is DOWNLOADED shows
	 * DOWNLOADED while playing, and an unknown file shows the default, such as PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(final String fileUri, final CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheStatus;
		if (audioCacheService != null)
			cacheStatus = audioCacheService.getStatus(fileUri);
		else
			cacheStatus = CacheItem.CacheState.NONE;
		if (cacheStatus != CacheItem.CacheState.NONE)
			return cacheStatus;
		return defaultState;
	}

	private void applyThemeColor(final int color) {
		// -1 means no color was supplied. The tint then comes from the toolbar theme's primary
		// text color, and toolbarColor keeps its previous value when the theme attribute is
		// missing (id 0).
		if (color == -1) {
			final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.primaryTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			toolbarColor = color;
		}

		// SRC_IN recolors only the icon's drawn pixels and keeps its shape and transparency.
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarColor);
		}

		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarColor);
		}

		final TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarColor);
		}

		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarColor);
		}

		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarColor);
		}
	}

	/**
	 * startService runs first so the service is started and not only bound. An already bound
	 * service gets no second onServiceConnected, so syncProgress is called directly to refresh the
	 * bar and buttons.
	 */
	private void startAndBind(final Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncProgress();
		}
	}

	/**
	 * Skips an id already present, so repeated building of the same context menu never shows an
	 * entry twice.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586713286_778f9de28d_activity_title);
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

	/**
	 * Parent reachability is delegated to the shared static helper, with "material" passed to it
	 * unchanged.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 leaves the controls and header colors unchanged. The text color is still
	 * passed on, and there -1 selects the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
		if (backgroundColor != -1) {
			accentColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
			final LinearLayout headerBackground = (LinearLayout)findViewById(R.id.episode_header);
			if (headerBackground != null) {
				headerBackground.setBackgroundColor(accentColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * STOPPED and READY leave the status line blank. Every other state shows its own display text,
	 * and nothing happens when the view is missing from the layout.
	 */
	private void showCacheStatus(final CacheItem.CacheState state) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
				statusText.setText("");
			else
				statusText.setText(state.getDisplayText(this));
		}
	}

	/**
	 * finish() is requested before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Entries that break out of the switch (stream, download-and-play with an item, play) fall
	 * through to the Play analytics event at the end. The other entries return early without
	 * tracking, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final Intent intent;
		switch (item.getItemId()) {
		case 14: // stream
			startPlayback(PlayMode.STREAM);
			break;
		case 11: // download and play
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// The pending intent built here is handed to the cache as the autoplay intent
					// for this playlist, track and title, with a fresh request code from
					// RequestCodes.next.
					final int id = RequestCodes.next();
					final PendingIntent autoplayIntent = Podcast_1586713286_778f9de28d.createPlayPendingIntent(this,
							playlist, trackIndex, audioItem.title, id);

					// A bound cache starts the download directly. Otherwise a DOWNLOAD intent
					// carries the same URI, AUTOPLAY true and the autoplay pending intent, and the
					// cache service is started with it.
					if (audioCacheService != null)
						audioCacheService.startDownload(getCurrentFileUri(),
                                false, true, autoplayIntent);
					else {
						final Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFileUri());
						downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
						downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(downloadIntent);
					}
					// Breaks to the analytics event only when the item exists. A null playlist or
					// missing item reaches the return below without tracking.
					break;
				}
			}
			return true;
		case 12: // download
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFileUri(), false);
			else {
				intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13: // cancel download
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		case 15: // play
			startPlayback(playMode);
			break;
		case 16: // pause
			// Pauses only when the service sits on this playlist and this track, so pausing from
			// here never pauses another episode.
			if (isCurrentPlaying())
				pausePlayback();
			return true;
		case 17: // stop
			// Stop is sent only when the service holds this playlist, so another podcast's
			// playback is left alone.
			if (isPlaylistActive()) {
				final Intent stopIntent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case 18: // rewind
			// Seeks the service to 0 and clears the saved progress of the playlist's current item.
			// The bar and time on screen reset only when that item is the one shown here.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				if ((getSeekBar() != null) && (isCurrentPlaying())) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19: // delete
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			else {
				intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		// The returned title is discarded, and only the event call below has an effect.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586713286_778f9de28d");
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to be set before onStart, which registers all three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586713286_778f9de28d_activity_title);

		// The music controls stub is inflated with the episode controls layout. An inflated id of
		// -1 (View.NO_ID) lets the inflated root keep its own id, and a null result hides the
		// stub.
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(-1);

			final View view = musicControls.inflate();
			if (view == null)
				musicControls.setVisibility(View.GONE);
		}

		// Registering the buttons for a context menu makes a long press open onCreateContextMenu,
		// while a plain click plays or pauses.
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

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved once per instance, because -1 marks the unresolved state.
		if (analyticsId == -1)
			analyticsId = AdSlotResolver.getIndex(this, "astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d");

		// Reads the index saved under "Track" by onSaveInstanceState. It is shown here only when a
		// playlist is already held, and otherwise onStart shows it after loading the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		// A fresh open with a playlist takes the index from the TRACK_INDEX extra. A missing extra
		// gives -1, and showTrack then leaves the screen as it is unless the playlist has an item
		// at -1.
		if ((playlist != null) && (trackIndex == -1)) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1586713286_778f9de28d_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 applies the toolbar theme's text color at once, before any swatch arrives through
		// onToolbarSwatchReady.
		applyThemeColor(-1);
	}

	/**
	 * Built fresh on each long press from the current service and cache state. With no cache
	 * service or no playlist, only the header title is set and the menu has no entries.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null)
			return;

		if (playlist == null)
			return;

		final AudioItem audioItem = playlist.getItem(trackIndex);
		// Remote means a network item that is not yet in the cache. Remote items that are already
		// cached take the local branch below and are offered Play.
		final boolean isRemote = ((audioItem != null) && (audioItem.isRemote())) &&
                (!audioCacheService.isAvailable(getCurrentFileUri()));

		if (isRemote) {
			// Download entries appear only when downloads are enabled and the file is not queued,
			// downloading, downloaded or playing.
			if (downloadsEnabled && (canDownload(getCurrentFileUri()))) {
				addMenuItem(menu, 11,
                        R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12,
									R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileUri()))
				addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);

			// Streaming is offered only while the file is neither cached nor in use
			final CacheItem.CacheState cacheState = getCacheStatus(getCurrentFileUri());
			if ((cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING)
					&& (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING)
					&& (cacheState != CacheItem.CacheState.PAUSED)) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// isCurrentPlaying is checked first, so audioService is non-null when isPlaying runs.
			if (isCurrentPlaying() && (audioService.isPlaying())) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		} else {
			// With no service bound, isCurrentPlaying is false, so the condition short-circuits
			// and only Play is added.
			if (audioService == null) {
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if ((isCurrentPlaying()) && (audioService.isPlaying()))
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered whenever the bar shows a position above 0, including a saved position
		// restored from the cache with nothing playing.
		if ((seekBar != null) && (seekBar.getProgress() > 0))
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

		// Delete is offered whenever the cache holds the file, for remote and local items alike.
		final boolean isDeletable = audioCacheService.isAvailable(getCurrentFileUri());
		if (isDeletable) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the episode menu and keeps references to the items whose visibility later code
	 * toggles without inflating again.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);

		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (showShareMenu) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Hands the inflater and menu on to the shared superclass handler, which gives the final
		// result.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs when the activity is reused. setIntent makes later getIntent calls, such as the one in
	 * onStart, see the new extras.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);

			final Playlist currentPlaylist = Podcast_1586713286_778f9de28d_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			// -1 (no TRACK_INDEX extra) keeps the episode already on screen.
			final int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1)
				showTrack(index);
		}
	}

	/**
	 * Preferences and share fall out of the switch to startActivity with the intent they built.
	 * Every other handled item returns on its own.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			else {
				intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFileUri(), false);
			else {
				intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
				intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Jumps to the playlist's current index. A -1 index shows a "no current track" toast, and
		// a missing playlist shows a "no playlist" toast.
		case R.id.goto_current_track: {
			if (playlist != null) {
				final int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					showTrack(trackIndex);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if ((getSeekBar() != null) && (isCurrentPlaying())) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// The subject starts as the activity title and is replaced by the episode text whenever a
		// playlist exists, even an empty message when the track is missing.
		case R.id.share:
			String subject = "";
			subject = getTitle().toString();
			String shareMessage = "";
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					shareMessage = audioItem.title;
					final String artist = audioItem.artist;
					final String album = audioItem.album;
					final String date = audioItem.date;

					final boolean hasArtist = (artist != null) && (artist.length() > 0);
					final boolean hasAlbum = (album != null) && (album.length() > 0);
					final boolean hasDate = (date != null) && (date.length() > 0);

					// Example: title "Ep 5", artist "Ann", album "Talks" and a parsable date give
					// "Ep 5 (Ann, Talks, <short date>) <uri>". Without an artist the album leads,
					// as in "Ep 5 (Talks, <short date>) <uri>". A date that does not parse is
					// dropped.
					if (hasArtist || hasAlbum || hasDate) {
						shareMessage += " (";
						if (hasArtist) {
							shareMessage += artist;
							if (hasAlbum)
								shareMessage += ", " + album;
							if (hasDate) {
								final Date displayDate = DateParser.parse(date);
								if (displayDate != null)
									shareMessage += ", " + DateUtils.formatDateTime(this, displayDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasAlbum) {
								shareMessage += album;
								if (hasDate) {
									final Date displayDate = DateParser.parse(date);
									if (displayDate != null)
										shareMessage += ", " + DateUtils.formatDateTime(this, displayDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						// Date-only case: no comma is added, so the result reads "Ep 5 (<short
						// date>) <uri>".
						if (hasDate && !hasArtist && !hasAlbum) {
							final Date displayDate = DateParser.parse(date);
							if (displayDate != null)
								shareMessage += DateUtils.formatDateTime(this, displayDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						shareMessage += ")";
					}
					// The URI always follows one space, so an item with no metadata shares "Ep 5
					// <uri>".
					shareMessage += " ";
					shareMessage += audioItem.uri;
				}
				subject = shareMessage;
			}
			// Plain-text ACTION_SEND. The subject is placed into the listening_to string, which
			// becomes EXTRA_TEXT.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			final String listeningText = getString(R.string.listening_to, subject);
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				final Intent stopIntent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Example: the service is on this playlist at index 3 while this screen shows index 1, so
		// the item is visible. It is hidden when the indexes match, when the index is -1 or when
		// either side is null.
		if (gotoTrackMenuItem != null) {
			if ((playlist == null) || (audioService == null))
				gotoTrackMenuItem.setVisible(false);
			else {
				final boolean isThisActive = playlist.isSameAs(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoTrackMenuItem.setVisible(isThisActive && (currentTrack != -1) && (currentTrack != trackIndex));
			}
		}

		// Downloads disabled, no cache service or no playlist hides all three cache items.
		if (!downloadsEnabled || (audioCacheService == null) || (playlist == null)) {
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		} else {
			final String currentFile = getCurrentFileUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Same remote test as the context menu: a network item that the cache does not hold
			// yet.
			final boolean isRemote = ((audioItem != null) && (audioItem.isRemote())) &&
                    (!audioCacheService.isAvailable(currentFile));

			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(isRemote && (canDownload(currentFile)));

			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(isRemote && (isQueuedOrDownloading(currentFile)));

			if (deleteMenuItem != null) {
				final boolean isDeletable = audioCacheService.isAvailable(getCurrentFileUri());
				deleteMenuItem.setVisible(isDeletable);
			}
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

	/**
	 * Stored under "Track", the key onCreate reads back after recreation.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loads the playlist here on each start while none is held, since a freshly created
		// instance starts without one.
		if (playlist == null) {

			playlist = Podcast_1586713286_778f9de28d_PlaylistManager.getCurrentPlaylist();
		}

		// A restored or previously shown index wins over the intent's TRACK_INDEX, so a rotation
		// keeps the episode the user moved to.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);

					if (index != -1)
						showTrack(index);
				}
			}
		}

		// Reread on every start so a preference changed on another screen applies at once.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Only binds, with a START action and player type 2. BIND_AUTO_CREATE creates the service
		// if needed, and the connection callback finishes the setup.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			final Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it outlives this binding.
		// BIND_IMPORTANT raises its priority while bound.
		if ((!audioCacheBound) && (!audioCacheStarted)) {
			audioCacheStarted = true;
			final Intent cacheIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

			startService(cacheIntent);

			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
		} else if ((audioCacheBound) && (audioCacheService != null)) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1586713286_778f9de28d_cache.dat");
		}

		// Each receiver is registered only while its field is null, which keeps repeated onStart
		// calls from registering duplicates.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
			filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		// Returns early until the audio service is bound. The connection callback calls it again
		// once the service arrives.
		syncProgress();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Called before audioCacheService is nulled below, so the save request can still use the
		// bound instance.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds while a bind is pending as well, so a connection that has not arrived yet is
		// still released.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheStarted) {
			unbindService(audioCacheConnection);

			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);

			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);

			audioCacheReceiver = null;
		}

		// Dropping the cached views makes the lazy getters look them up again after the next
		// start.
		statusText = null;
		seekBar = null;
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

	// Ends the blink and pins the elapsed time visible; used for playing, stopped and preparing.
	private void startBlink() {
		if ((blinkController != null) && (currentTimeText != null)) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Starts the elapsed time blinking; used for paused.
	private void stopBlink() {
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Brings the bar, times and buttons in line with the service. A live position is shown when
	 * the service is prepared on this track, and the cache's saved position is shown otherwise.
	 */
	private void syncProgress() {
		// Looked up on each call instead of reusing the field, so a view dropped in onStop is
		// found again.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((seekBar == null) || (audioService == null))
			return;

		boolean isThisActive = false;
		if (playlist != null)
			isThisActive = (playlist.isSameAs(audioService.getPlaylist()));

		// Open means the service holds this playlist and its trackIndex equals the one shown here.
		final boolean isThisOpen = (isThisActive && (audioService.trackIndex == trackIndex));

		// The bar's max becomes the service duration, so progress and max are both in
		// milliseconds.
		if ((audioService.isPrepared()) && (isThisOpen)) {
			seekBar.setMax(audioService.getDuration());
			final int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatMillis(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// A duration of 0 or less (not yet known) shows as "0:00".
			final int duration = audioService.getDuration();
			final String durationString;
			if (duration > 0)
				durationString = FormatUtils.formatMillis(duration);
			else
				durationString = "0:00";
			setTotalTime(durationString);

			// Starts the one-second progressUpdater loop, which keeps the bar moving while
			// playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			// Not open: the position saved in the cache for this URI is shown, or 0 when none is
			// saved. Without a cache or an item the time text is left unchanged.
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}

			if ((audioCacheService != null) && (item != null)) {
				final int seekPos = audioCacheService.getProgress(item.uri);
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(FormatUtils.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else
				seekBar.setProgress(0);
		}

		// A new listener replaces the old one on each call. Only user drags act, so programmatic
		// setProgress calls do not echo back into the service.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress,
											final boolean fromUser) {
				if (fromUser && (audioService != null)) {
					boolean isActive = false;
					if (playlist != null)
						isActive = (playlist.isSameAs(audioService.getPlaylist()))
								&& (audioService.trackIndex == trackIndex);

					// Seeks the service only when it is on this track. Otherwise the dragged
					// position is only saved, and startPlayback later reads it back through
					// getSeekPosition.
					if (isActive)
						audioService.seekTo(progress);

					setCurrentTime(FormatUtils.formatMillis(progress));

					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentFileUri(), progress);

				}
			}

			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});

		// The pause button shows only when the service is playing this very track.
		updatePlayButtons((audioService.isPlaying() && isThisOpen));
	}

	/**
	 * Resets the bar and the elapsed time. A missing seek bar still gets its time text reset.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setTotalTime(final String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Calls supportInvalidateOptionsMenu only when visibility actually changes, so frequent
	 * playback broadcasts do not rebuild the menu each time.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackMenuItem != null) {
			final boolean visible = gotoTrackMenuItem.isVisible();
			final boolean newVisible = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) &&
                    (!isCurrentTrack());

			if (visible != newVisible) {
				gotoTrackMenuItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares only the playlist's current index with the shown track. It does not check that the
	 * service holds this playlist.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Stricter than isCurrentTrack: the service must be bound, hold this playlist and sit on this
	 * track.
	 */
	private boolean isCurrentPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
                (audioService.trackIndex == trackIndex);
	}

	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * NONE stands in for an unknown state while the cache is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(final String fromUri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fromUri);
		}
		return CacheItem.CacheState.NONE;
	}

	private void setStatusMessage(final String statusMessage) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * Returns "" when no item is shown. isCurrentFile rejects empty strings, so broadcasts never
	 * match a screen with no episode.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}

		return "";
	}

	/**
	 * Fills the screen for one episode and then re-derives menu, status and playback state for it.
	 */
	private void showTrack(final int trackIndex) {
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// An index with no item changes nothing, including trackIndex.
			if (audioItem != null) {
				this.trackIndex = trackIndex;

				final String title = audioItem.title;
				final String description = audioItem.description;

				// A parsable date becomes a relative span at minute resolution with abbreviated
				// months, such as "5 min. ago". Text that does not parse is shown as stored, and
				// an empty date hides the view.
				String dateString = "";
				if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
					final Date parsedDate = DateParser.parse(audioItem.date);
					final Date currentDate = new Date();
					if (parsedDate != null) {
						dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
								.toString();
					} else
						dateString = audioItem.date;
				}

				final TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				// Example: index 0 in a 12-item playlist gives the arguments 1 and 12 for the
				// x_of_y string.
				String trackText = "";
				final TextView trackTextView = (TextView)findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null)) {
					trackText = getString(R.string.x_of_y, this.trackIndex +
							1, playlist.size());

					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}

				final TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if ((dateString != null) && (dateString.length() > 0)) {
					if (dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				// A null description is replaced by the no_description string, while an empty one
				// is shown as empty.
				String details = description;
				if (details == null)
					details = getString(R.string.no_description);

				final TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
					descriptionText.setText(details);

				final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);

				// The artist is the empty string here, so the else branch hides the artist
				// heading, line and text.
				final String artist = "";

				final TextView artistText = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(artist);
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

				// The download bar stays visible only while the cache reports DOWNLOADING for this
				// file.
				refreshStatus(audioItem.uri);
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Shows the saved position for this episode, when one above 0 exists, before the
				// service state is applied.
				restoreDownloadProgress(audioItem.uri);

				// Item duration is in seconds while the bar works in milliseconds. 90 seconds
				// gives a max of 90000.
				if (audioItem.duration > 0) {
					final String durationString = FormatUtils.formatSeconds(audioItem.duration);
					setTotalTime(durationString);
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}

				updateGotoMenuItem();

				updateOptionsMenu();

				// Applies the service's current playback state to the new episode.
				updateFromService();

				getActivityTitleForAnalytics();

				// The event category carries the slot name resolved from analyticsId, and the
				// label is the episode title.
				Analytics.trackEvent("Podcast (" +
						AdSlotResolver.getName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Reconciles the three cache menu items with the current cache state and rebuilds the menu
	 * only when one of them changed.
	 */
	private void updateOptionsMenu() {
		boolean invalidate = false;
		if ((audioCacheService != null) && (playlist != null)) {
			final String currentFile = getCurrentFileUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean isRemote = ((audioItem != null) && (audioItem.isRemote())) &&
                    (!audioCacheService.isAvailable(currentFile));
			if (downloadMenuItem != null) {
				final boolean downloadVisible = downloadMenuItem.isVisible();
				final boolean downloadAvailable = isRemote && (canDownload(currentFile));

				if (downloadVisible != downloadAvailable) {
					downloadMenuItem.setVisible(downloadAvailable);
					invalidate = true;
				}
			}

			if (cancelDownloadMenuItem != null) {
				final boolean cancelVisible = cancelDownloadMenuItem.isVisible();
				// Here cancel is offered only for DOWNLOADING, whereas onPrepareOptionsMenu and
				// the context menu also count QUEUED.
				final boolean cancelAvailable = isRemote && (isDownloading(currentFile));

				if (cancelVisible != cancelAvailable) {
					cancelDownloadMenuItem.setVisible(cancelAvailable);
					invalidate = true;
				}
			}

			if (deleteMenuItem != null) {
				final boolean deleteVisible = deleteMenuItem.isVisible();
				final boolean isDeletable = audioCacheService.isAvailable(getCurrentFileUri());
				final boolean deleteAvailable = isDeletable;

				if (deleteVisible != deleteAvailable) {
					deleteMenuItem.setVisible(deleteAvailable);
					invalidate = true;
				}
			}
		} else {
			if ((downloadMenuItem != null) && (downloadMenuItem.isVisible())) {
				downloadMenuItem.setVisible(false);
				invalidate = true;
			}

			if ((cancelDownloadMenuItem != null) && (cancelDownloadMenuItem.isVisible())) {
				cancelDownloadMenuItem.setVisible(false);
				invalidate = true;
			}

			if ((deleteMenuItem != null) && (deleteMenuItem.isVisible())) {
				deleteMenuItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private boolean isDownloading(final String file) {
		if (audioCacheService == null)
			return false;
		return audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
	}

	private void updateFromService() {
		if (audioService != null) {
			// The play/pause buttons follow the service's playing flag alone, without checking
			// which track is playing.
			updatePlayButtons(audioService.isPlaying());
			final AudioService.PlaybackState state = audioService.getState();

			// The same state handling as the STATE_CHANGED receiver, read from the service
			// directly. Paused blinks the time, and every other handled state shows it steadily.
			if (state == AudioService.PlaybackState.Playing) {
				syncProgress();
				startBlink();
				showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				// Preparing shows "buffering" only for a remote item that the cache cannot serve,
				// since a cached file needs no network wait.
				startBlink();
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && (item.isRemote()) &&
                            ((audioCacheService == null) ||
                            (!audioCacheService.isAvailable(item.uri))))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Leaves the status text unchanged when the cache is unbound.
	 */
	private void refreshStatus(final String file) {
		if (audioCacheService != null) {
			final CacheItem.CacheState currentStatus = audioCacheService.getStatus(file);
			showCacheStatus(currentStatus);
		}
	}

	/**
	 * False without a cache service. Otherwise the file must not be queued, downloading,
	 * downloaded or playing.
	 */
	private boolean canDownload(final String file) {
		if (audioCacheService == null)
			return false;

		final CacheItem.CacheState currentStatus = audioCacheService.getStatus(file);
		return (currentStatus != CacheItem.CacheState.QUEUED) &&
                (currentStatus != CacheItem.CacheState.DOWNLOADING) &&
                (currentStatus != CacheItem.CacheState.DOWNLOADED) &&
                (currentStatus != CacheItem.CacheState.PLAYING);
	}

	/**
	 * False without a cache service, so cancel entries stay hidden until the cache binds.
	 */
	private boolean isQueuedOrDownloading(final String file) {
		if (audioCacheService == null)
			return false;

		final CacheItem.CacheState currentStatus = audioCacheService.getStatus(file);
		return (currentStatus == CacheItem.CacheState.QUEUED) ||
                (currentStatus == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * A null or empty file never matches, even while getCurrentFileUri also returns "".
	 */
	private boolean isCurrentFile(final String file) {
		if ((file == null) || (file.length() == 0))
			return false;
		return file.equals(getCurrentFileUri());
	}

	/**
	 * Chooses how to play the shown episode: play local or cached files directly, stream remote
	 * ones in STREAM mode, or otherwise start a download that autoplays.
	 */
	private void startPlayback(final PlayMode playbackType) {
		if (playlist != null) {
			// An invalid trackIndex (for example -1 before any episode is shown) does nothing.
			if (playlist.isValidIndex(trackIndex)) {
				// The playlist and player type go to the service before the PLAY intent, so the
				// TRACK_INDEX extra refers to this playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
					if (audioItem.isLocalFile() || audioItem.isResource()) {
						final Intent playIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
						playIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
						// Playback resumes from the bar's position, and that position is saved in
						// the cache first so it outlives the screen.
						final int seekTo = getSeekPosition();
						playIntent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekTo);

						if (audioCacheService != null)
							audioCacheService.setProgress(audioItem.uri, seekTo);

						showCacheStatus(CacheItem.CacheState.PLAYING);

						startAndBind(playIntent);
					} else if (!audioItem.isLiveStream()) {
						// Live streams match none of the branches here, so no playback starts for
						// them.
						if (audioItem.isRemote()) {
							// Remote items need the cache service for every path. Without it, a
							// toast reports that the cache is unreachable.
							if (audioCacheService != null) {
								if (audioCacheService.isAvailable(audioItem.uri)) {
									final Intent playIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
									playIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
									playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
									final int seekTo = getSeekPosition();
									playIntent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekTo);

									audioCacheService.setProgress(audioItem.uri, seekTo);

									// Shows STREAMING when the service is already streaming this
									// same file, and PLAYING otherwise.
									CacheItem.CacheState currentStatus;
									if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
											(audioService.isStreaming()))
										currentStatus = CacheItem.CacheState.STREAMING;
									else
										currentStatus = CacheItem.CacheState.PLAYING;

									showCacheStatus(currentStatus);

									startAndBind(playIntent);
								} else {
									// STREAM mode plays straight from the network. The status
									// shows PLAYING only if the service already plays a cached
									// copy of this file.
									if (playbackType == PlayMode.STREAM) {
										final Intent playIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null,
                                                getApplicationContext(), AudioService.class);
										playIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
										playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
										final int seekTo = getSeekPosition();
										playIntent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekTo);

										audioCacheService.setProgress(audioItem.uri, seekTo);

										CacheItem.CacheState currentStatus;
										if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
												(audioService.isPlayingCached()))
											currentStatus = CacheItem.CacheState.PLAYING;
										else
											currentStatus = CacheItem.CacheState.STREAMING;

										showCacheStatus(currentStatus);

										startAndBind(playIntent);
									} else if (canDownload(audioItem.uri)) {
										// The download-then-play path runs only for a non-empty
										// URI with storage available. Each failure shows its own
										// toast.
										final String file = audioItem.uri;
										if ((file != null) && (file.length() > 0)) {
											if (StorageUtils.isStorageAvailable()) {
												final int seekTo = getSeekPosition();
												audioCacheService.setProgress(audioItem.uri, seekTo);

												// The pending intent asks for playback of this
												// playlist and track once the download finishes. A
												// false return means the cache refused to start it.
												if (!audioCacheService.startDownload(file, false, true, Podcast_1586713286_778f9de28d.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next())))
													Toast.makeText(this, R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
											} else
												Toast.makeText(this, R.string.error_external_storage_not_available,
                                                                Toast.LENGTH_LONG).show();
										}
									}
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							}
						}
					}
			}
		}
	}

	/**
	 * The bar's progress in milliseconds, or 0 when the bar is missing from the layout.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Acts only when the service is on this playlist and track. The cache marks the file PAUSED
	 * before the PAUSE intent goes to the service.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			final boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
			if (isCurrentPlaylist && (audioService.trackIndex == trackIndex)) {

				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
				}

				final Intent pauseIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PAUSE", null,
                                                      getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	/**
	 * Shows exactly one of play or pause and points buttonsView's click at the matching listener,
	 * so tapping the strip toggles playback.
	 */
	private void updatePlayButtons(final boolean showPause) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hides the download bar, looking it up first if it has not been found yet.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Reads the playback position the cache saved for this file and puts it on the bar and time
	 * text. A position of 0 or an unbound cache leaves both as they are.
	 */
	private void restoreDownloadProgress(final String file) {
		if (audioCacheService == null)
			return;

		final int progress = audioCacheService.getProgress(file);
		if (progress > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatMillis(progress));
			}
		}
	}

	/**
	 * Handles the cache's broadcasts. Apart from LOADED, each action acts only when its URI
	 * matches the episode shown here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Refreshes the menu only for the two cache files this screen loads.
			if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
				if ((filename != null) && ((filename.equals("audio_cache.dat"))
                        || (filename.equals("Podcast_1586713286_778f9de28d_cache.dat")))) {
					updateOptionsMenu();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri())))
					updateOptionsMenu();
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Finished or already-cached download: hides progress, updates the menu and shows
				// DOWNLOADED.
				final String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
					hideDownloadProgress();
					updateOptionsMenu();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// Records DOWNLOADED in the cache. When the service plays this track, its live
					// position is saved with the state.
					if ((audioCacheService != null) && (playlist != null)) {
						// Keep the current playback position along with the new state
						final int position;
						if (isCurrentPlaying())
							position = audioService.getPosition();
						else
							position = -1;
						// -1 marks "player not on this track". In that case only the state is set,
						// without a position.
						if (position != -1)
							audioCacheService.setProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
					// The deleted message stays for 4500 ms. The runnable then replaces it with
					// the playing, paused or cached state and refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								} else if (audioCacheService != null)
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								updateOptionsMenu();
							}
						}, 4500);
					Toast.makeText(Podcast_1586713286_778f9de28d_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateOptionsMenu();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error message is shown through error_message, and otherwise the
				// generic ERROR state text.
				final String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
					final String message = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					updateOptionsMenu();
				}
			} else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
				if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFileUri()))) {
					final String statusString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra has to be an exact CacheState constant name, because
						// valueOf accepts nothing else.
						final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						showCacheStatus(status);
						updateOptionsMenu();
					}
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts from the audio service for state, position, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
				final int playerId = intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("astral.projection.essentials.dubapps.extra.CURRENT_ITEM");

				// Any broadcast not for player type 2, without an item, or not about the current
				// item of this playlist at the shown index resets the controls to stopped.
				if ((playerId != 2) || (playlist == null) || (currentItem == null) ||
                        (playlist.getCurrentIndex() != trackIndex) || (!currentItem.matches(playlist.getCurrentItem()))) {
					resetSeekBar();
					updatePlayButtons(false);
					startBlink();
				} else {
					final AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
					updatePlayButtons(currentState == AudioService.PlaybackState.Playing);
					if (currentState == AudioService.PlaybackState.Playing) {
						syncProgress();
						startBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (currentState == AudioService.PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (currentState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (currentState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && (item.isRemote()) &&
                                    ((audioCacheService == null) ||
                                    (!audioCacheService.isAvailable(item.uri))))

								setStatusMessage(getString(R.string.buffering));
						}
					}
					// The state is parsed again to refresh the go-to-track item only on Playing.
					final AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);

					if (stateValue == AudioService.PlaybackState.Playing)
						updateGotoMenuItem();
				}
			} else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for this episode's file move the bar and time and are saved to
				// the cache as the resume point.
				final String file = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");

				if (isCurrentFile(file)) {
					final int seekPos = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatMillis(seekPos));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(file, seekPos);
				}
			} else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text isn't shown on this screen
			} else if ("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track, but only while the service plays this
				// playlist.
				final int newTrackIndex = intent.getIntExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", -1);

				if ((newTrackIndex != trackIndex) && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
				// Playback errors show ERROR while the service is bound, whatever track is on
				// screen.
				if (audioService != null)
					showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * Handles the low-level downloader's progress, cancel and error broadcasts for the episode
	 * shown here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
					final long progressBytes = intent.getLongExtra("astral.projection.essentials.dubapps.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("astral.projection.essentials.dubapps.extra.TOTAL_BYTES", 0);
					// Known total: the status shows bytes of total, and the progress bar works in
					// the kilobyte units returned by toKilobytes.
					if (totalBytes > 0) {
						setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)).toString());

						final int bytes = FormatUtils.toKilobytes(progressBytes);
						final int total = FormatUtils.toKilobytes(totalBytes);

						if (downloadProgress == null)
							downloadProgress =
                                    (ProgressBar)findViewById(R.id.download_progress);

						// The bar is hidden once the downloaded amount reaches the total.
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(bytes);
							downloadProgress.setVisibility((bytes < total) ?
                                    View.VISIBLE : View.GONE);
						}
					} else {
						// Unknown total (0 or less): only the bytes so far are shown, and the
						// progress bar is left as it is.
						setStatusMessage(FormatUtils.formatSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)).toString());
					}
					updateOptionsMenu();
				}
			} else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancel shows CANCELLED, hides the bar and refreshes the menu, so download can be
				// offered again.
				final String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateOptionsMenu();
				}
			} else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
					final String message = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Bound to the pause button and to buttonsView while a track plays.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			pausePlayback();
		}
	}

	/**
	 * Bound to the play button and to buttonsView while nothing plays. It starts playback in the
	 * current playMode and then records the Play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			startPlayback(playMode);

			getActivityTitleForAnalytics();

			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586713286_778f9de28d");
		}
	}
}

/*
 * Shows a podcast episode list backed by a Playlist and drives playback and downloads through two
 * bound services, AudioService and AudioCacheService. onCreate either builds the playlist directly
 * from resource arrays or asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver later swaps the result in and pushes it to the adapter and the audio
 * service. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves, cancels the CacheSyncTask, unbinds and unregisters, so the two must stay paired. Context
 * menu entries encode the action in the group id and the track index in the item id, and
 * onContextItemSelected dispatches on that pair. Track info is fetched while progress dialog 3
 * shows and is displayed in dialog 2, with its text kept in fields that survive recreation through
 * the saved-instance bundle.
 */
package astral.projection.essentials.dubapps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Passes itself three times to the AudioListAdapter constructor in refreshAdapter. Row callbacks
 * from the adapter reach it through onItemClick and onCreateItemContextMenu.
 */
public class Podcast_1586718069_a6a31fa8f1 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnStateListener,
				AudioListAdapter.OnAdapterItemListener, AudioListAdapter.OnAdapterStateListener {
	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0. The caller supplies a fresh
	 * request code from RequestCodes.next() each time, because PendingIntents whose intents
	 * compare equal and share a request code resolve to the same token, and a reused token keeps
	 * the extras it was first created with. The only caller in this class is the download-and-play
	 * entry, which hands the result to the cache service as its autoplay intent.
	 */
	static PendingIntent createPlayPendingIntent (Context context, Playlist playlist, int trackNo, String title,
												  int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackNo, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent addressed to AudioService. It carries the track index, player type 2,
	 * the playlist id when a playlist is given, the manager's action prefix, and the title only
	 * when it is non-empty. It also nests a PendingIntent that wraps the manager's load intent for
	 * this screen's playlist JSON file.
	 */
	private static Intent createPlayIntent (Context context, Playlist playlist, int trackNo, String title) {
		Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackNo);
		// Player type 2 is the value this class writes everywhere it talks to AudioService, both
		// in intents and in the service's playerType field; all of these have to change together.
		intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);

		// A null playlist is accepted; the intent then simply has no playlist id extra.
		if (playlist != null) {
			intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586718069_a6a31fa8f1_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("astral.projection.essentials.dubapps.extra.TITLE", title);
		}

		Intent loadIntent = Podcast_1586718069_a6a31fa8f1_PlaylistManager.createLoadIntent(context, "Podcast_1586718069_a6a31fa8f1_playlist.json");
		PendingIntent loadPIntent;

		// Each call takes a new request code, so the nested load PendingIntent is distinct from
		// every earlier one and is not merged with it.
		loadPIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_LOAD_INTENT", loadPIntent);

		return intent;
	}

	/**
	 * While this is false, onCreateItemContextMenu adds neither the "download and play" entry
	 * (group 11) nor the "download" entry (group 12); their handlers remain in
	 * onContextItemSelected. The field is static, so its value is shared by every instance of the
	 * activity.
	 */
	private static boolean showDownloadOptions = false;

	/**
	 * One checker shared by all instances, created once in the static initializer and read only by
	 * isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker;

	static {
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * Set in onServiceConnected from the binder's serviceReference and cleared in onDestroy.
	 * Nearly every playback path checks it for null, because binding is asynchronous and the
	 * reference can be missing until the connection reports.
	 */
	private AudioService audioService;

	/**
	 * audioServiceStarting is raised before bindService, so a second onStart or a playTrack call
	 * does not bind again while the connection is still pending. onStop unbinds when either flag
	 * is set and then clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;

	private AudioCacheService audioCacheService;

	/**
	 * Same pattern as the audio flags: cacheServiceStarting guards the bind in onStart until
	 * cacheConnection reports, and onStop unbinds when either flag is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarting;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Content of track-info dialog 2. setTrackInfo fills these, onPrepareDialog copies them into
	 * the view, and onSaveInstanceState and onCreate carry them across recreation, so a dialog
	 * that was open can be rebuilt with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog fills dialog
	 * 2 only while it is set, and onCreate uses it to choose a maximum age of 0 for the playlist
	 * load.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose track info is being fetched. Group 6 of the context menu sets it before
	 * showDialog(3), onPrepareDialog for dialog 3 reads it to start the fetch, and it is cleared
	 * when the result is shown or the fetch fails or is cancelled. It is parcelled into the saved
	 * state, and onCreate counts a restored value as restoring track info.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch for dialog 3; the progress dialog's cancel listener and onDestroy cancel
	 * it with interruption and clear it.
	 */
	MetadataFetchTask trackInfoTask;
	/**
	 * Compared against item urls by isNewBadHtml and saved and restored with the instance state.
	 * Declared volatile, so a write from any thread is visible to reads on the others.
	 */
	volatile String lastBadHtml;

	private AudioCacheControl audioCache;

	private boolean playlistExpandable;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	/**
	 * When set, the first of onServiceConnected or refreshAdapter that finds both a playlist and
	 * the service starts track 0, unless autoPlayTrack names a track, and then clears it. onCreate
	 * always starts it as false.
	 */
	private boolean playbackPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item. refreshAnimating
	 * records that the refresh animation was requested while refreshMenuItem did not exist yet, so
	 * onCreateOptionsMenu can start it once the item is there. Both are saved and restored with
	 * the instance state.
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * Found lazily by setStatusText; playTrack and onStop null it so the next status update looks
	 * the view up again.
	 */
	private TextView titleView;

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView timeView;
	private int savedTrackIndex = -536870913;
	private int savedPlaybackPosition = -536870913;

	private int toolbarColor;
	private String statusText;
	/**
	 * A ringtone request (1 ringtone, 2 notification, 3 alarm) and its track index, kept while a
	 * permission dialog or the write-settings screen is open. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode, so repeated taps update a single toast instead of
	 * creating a new one each time.
	 */
	private Toast toast = null;

	/**
	 * -1 means not yet resolved. onCreate fills it from AdSlotResolver.resolve, and both share
	 * paths pass it to AdSlotResolver.getName for the fallback text.
	 */
	int appColorId = -1;

	private boolean timeVisible = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, by onServiceConnected or refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder binder) {
			// Runs on the main thread once a bind from onStart or playTrack completes. If the
			// service already holds a non-empty playlist that isSameAs this one, the activity
			// adopts the service's instance so both work on the same object. If the service holds
			// nothing, it is given this playlist. If it holds a different playlist, that playback
			// is left alone. Afterwards the cache sync runs and any requested autoplay starts.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Started here as well as from cacheConnection because the sync reads both service
				// fields, and whichever service connects second finds the other present. With no
				// cache service yet, the task returns false at once.
				startCacheSync();

				// An explicit AutoPlayTrack wins over a pending default start. Either way the
				// request is cleared, so a later reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playbackPending = false;
				} else if (playbackPending) {
					playTrack(0);
					playbackPending = false;
				}
			}

			// Rebuilds the options menu, because goto_current_track visibility depends on the
			// playlist the service holds.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder binder) {
			// The shared cache file is selected first and this screen's cache file is then merged
			// into it; onStart repeats the same two calls when the service is already bound.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1586718069_a6a31fa8f1_cache.dat");

			// If the audio service is already connected and holds this playlist, it is marked
			// active again now that the cache is available.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// The adapter receives the cache service here and loses it again in
			// onServiceDisconnected and onStop.
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheControl(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			cacheServiceBound = false;
			audioCache = null;

			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheControl(null);
			}
		}
	};

	// Toggles the visibility of the elapsed time view on each tick.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run () {
			// Nothing happens until setTimeText has looked up timeView. The flag flips after it is
			// applied, so consecutive ticks alternate between visible and invisible.
			if (timeView != null) {
				if (timeVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position and reposts itself every 1000
	 * ms while the service reports playing, so it stops rescheduling itself once playback pauses
	 * or stops. A position of -1 means the service has none; the bar is then set to -1 and the
	 * text to "0:00". Nothing runs without both the service and the seek bar.
	 */
	private Runnable updateProgressRunnable = new Runnable() {
		@Override
		public final void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(FormatUtils.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1586718069_a6a31fa8f1_activity_title);

		// setHasFixedSize tells RecyclerView that adapter content changes do not alter the list's
		// own size, which lets it skip a full layout pass on those changes.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the -1 guard keeps a value that is already resolved.
		if (appColorId == -1) {
			appColorId = AdSlotResolver.resolve(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the dialog was showing or a fetch was pending when
		// the state was saved. That later changes the maximum age passed to loadPlaylist from one
		// day to 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// A restored status text is pushed to the title view right away.
			if(statusText != null)
			setStatusText(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is missing, which the autoplay code reads as no request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playbackPending = false;

		if (!Podcast_1586718069_a6a31fa8f1_PlaylistManager.isLoadingOrExpanding(this)) { // Playlist is not currently loading or expanding
			// Whether the resource arrays describe an expandable playlist decides between asking
			// the manager service and building the list right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586718069_a6a31fa8f1_track_types, R.array.Podcast_1586718069_a6a31fa8f1_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: on a fresh start neither flag is set, so minTime is 24 * 60 * 60 * 1000
				// = 86,400,000 ms, one day, the same age onRestart passes. When track info is
				// showing or being restored it is 0. The cast applies to 24 before the
				// multiplication, so the product is computed as a long.
				long minTime = showingTrackInfo || restoringTrackInfo ? 0 : (long) 24 * 60 * 60 * 1000;
				// loadPlaylist only sends the request. The playlist arrives later in
				// PlaylistManagerReceiver as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED arrives and
				// starts an expansion.
				loadPlaylist(minTime);
			} else {
				// Non-expandable playlists are built here from the resource arrays. Name, expand
				// mode, shuffle, repeat and item class must stay in step with expandPlaylist,
				// which builds the same prototype.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast_1586718069_a6a31fa8f1/podcast_playlist_8";
				expander = expander.withTracks(this,
						R.array.Podcast_1586718069_a6a31fa8f1_track_files,
						R.array.Podcast_1586718069_a6a31fa8f1_track_titles,
						R.array.Podcast_1586718069_a6a31fa8f1_track_descriptions,
						R.array.Podcast_1586718069_a6a31fa8f1_track_types);
				expander.sourceType = Playlist.SourceType.MANUAL;
				expander.shuffleMode = getShuffleType();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1_Episode";
				// The built playlist goes straight to the adapter; the audio service receives it
				// later in onServiceConnected if the service holds no playlist.
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy, so no new request is sent. On a fresh start the
			// expandable flags are recomputed; after recreation the restored values stand. A
			// running expansion restarts the refresh animation, which stays only a pending flag
			// until the menu exists.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable =
						Playlist.isExpandable(this, R.array.Podcast_1586718069_a6a31fa8f1_track_types, R.array.Podcast_1586718069_a6a31fa8f1_track_files);
			}

			if (Podcast_1586718069_a6a31fa8f1_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout bannerView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bannerView);

		Display disp;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		disp = wm.getDefaultDisplay();

		// Rotation is read only when the window manager returns a display; otherwise
		// displayRotation stays -1.
		if(disp != null)
			displayRotation = disp.getRotation();
	}

	/**
	 * Builds the share line. For example, title "Intro", artist "Sam", no album or year and url
	 * "a.mp3" give "Intro (Sam) a.mp3"; adding album "Live" gives "Intro (Live, Sam) a.mp3". A
	 * year goes through DateParser and is shown as an abbreviated date. With no title only the url
	 * is used, and an empty result is returned as "", so that callers fall back to the app name.
	 */
	private String buildTrackDescription (AudioItem item) {
		String retVal = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					retVal = title + " (";

					if (haveAlbum) {
						retVal += album;

						if (haveArtist) {
							retVal += ", " + artist;
						}

						if (haveYear) {
							Date yearDate = DateParser.parse(year);
							retVal += ", " +
									DateUtils.formatDateTime(this, yearDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveArtist) {
						retVal += artist;

						if (haveYear) {
							Date yearDate = DateParser.parse(year);
							retVal += ", " +
									DateUtils.formatDateTime(this, yearDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveYear) {
						Date yearDate = DateParser.parse(year);
						retVal += DateUtils.formatDateTime(this, yearDate.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					retVal += ")";
				} else {
					retVal = title;
				}

				if (retVal.length() > 0) {
					retVal += " ";
				}

				retVal += item.uri;
			} else {
				String url = item.uri;

				if (url != null && url.length() > 0) {
					retVal = item.uri;
				}
			}
		}

		// A non-empty description is wrapped in the listening_to string, so callers see either ""
		// or the full sentence. Both share paths test for length 0 and substitute the app name.
		if (retVal.length() > 0) {
			retVal = getString(R.string.listening_to, retVal);
		}
		return retVal;
	}

	/**
	 * The pending pair is stored first because the rationale dialog and the system permission
	 * prompt both answer later, in onClick or onRequestPermissionsResult, which read it back. With
	 * WRITE_EXTERNAL_STORAGE already granted, the ringtone is set at once: request code 1 maps to
	 * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, matching the cases in
	 * onRequestPermissionsResult. Any other code does nothing except clear the pending pair.
	 */
	private void saveToRingtoneWithPermission (int requestCode, int trackNo) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackNo;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system reports that an explanation is
			// due, typically after an earlier denial; otherwise the permission is requested
			// straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The positive button requests with pendingRequestCode, so
										// the result is routed to the matching case in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(
												Podcast_1586718069_a6a31fa8f1.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(trackNo, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(trackNo, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(trackNo, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when canWriteSettings is false. After the user confirms, the system's write-settings
	 * screen for this package opens with request code 50, and onActivityResult continues the
	 * pending request if the grant is present on return.
	 */
	private void requestWriteSettingsPermission (int requestCode, int trackNo) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackNo;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:astral.projection.essentials.dubapps"));
								startActivityForResult(intent, 50);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and switches on the button id; a cancel through back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks run in order, and each failure ends with a long toast: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and for TYPE_RINGTONE a device with
	 * telephony. When all pass, SetRingtoneService receives the item, the playlist folder and the
	 * ringtone type. SetRingtoneReceiver listens for the RINGTONE_SET and ERROR broadcasts named
	 * after that service.
	 */
	private void setAsRingtone (int trackNo, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(trackNo)) {
					item = playlist.getItem(trackNo);
				} else {
					item = null;
				}

				if (item != null) {
					// Live streams are rejected before the telephony check, so a live item on a
					// phone-less device gets the live-stream message.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException; every caller in this class passes only those three constants.
	 */
	private String getRingtoneTypeName (int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as telephony present, so only a reported PHONE_TYPE_NONE
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony () {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * MEDIA_MOUNTED means mounted for reading and writing; a read-only mount fails this check.
	 */
	private static boolean isExternalStorageMounted () {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Clears the running track-info fetch and its pending item ($16, $17). */
	void stopTrackInfoLoading() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Drops the track-info dialog so the next showDialog builds it afresh ($16, $17). */
	void removeTrackInfoDialog() {
		removeDialog(2);
	}

	/** Resets the track-info dialog scroll; despite its name it does not touch playback. */
	void playPauseAudio() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fetch state is cleared at once, but the dialog work is posted to the handler, which was
	 * created on the main thread with the activity, so dialogs are touched only there. The
	 * progress dialog 3 is removed first; then dialog 2 is filled and shown with the scroll offset
	 * reset to 0 and showingTrackInfo set, so that onPrepareDialog fills it.
	 */
	void showTrackInfo (final AudioItem item, final PlaybackResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run () {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends only on whether the item's url differs from
					// lastBadHtml.
					Analytics.trackEvent("Podcast", "Show Track Info",
							isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Artist, album and year are cleared on every call so values from an earlier track never show;
	 * their dialog sections are then hidden. PlaybackResult.empty() is compared by identity, so only
	 * that exact instance counts as no result.
	 */
	private void setTrackInfo (AudioItem item, PlaybackResult result) {
		String shoutcastText;

		if (result != null && result != PlaybackResult.empty()) {
			String newline = System.getProperty("line.separator");

			// Example: title "Morning Show" with stream title "Song A" gives "Morning Show", two
			// line separators, then "Song A"; an empty stream title leaves just "Morning Show".
			if (result.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero status selects the online text. Listener counts, peak, maximum and
			// bitrate follow, each separated by the platform line separator.
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, result.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item in both branches, so it shows even when no stream
		// result was available.
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the service, to this screen's playlist and to shared preferences, in
	 * that order, and then shows the message in the reused toast. A null or empty message, as sent
	 * from the options menu, shows nothing. The preference file and key are the ones getRepeatMode
	 * reads when a playlist is loaded or expanded.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("astral.projection.essentials.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously before it returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reads the saved mode name and defaults to OFF when absent. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		SharedPreferences prefs = getSharedPreferences("astral.projection.essentials.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
		return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * False for a missing service or an empty name; otherwise it checks for a file at the path the
	 * cache service reports for that name.
	 */
	private static boolean isCachedFilePresent (AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null url that differs from lastBadHtml, including every non-null url while
	 * lastBadHtml is null; false for a null url.
	 */
	private boolean isNewBadHtml (String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist (Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			// Without a service playlist nothing is reconciled, and the new playlist is installed
			// as it is.
			if (servicePlaylist != null) {
				// The receivers assign the playlist field before calling here, so this compares
				// the service's playlist with the new one. When they are not isEqualTo, the new
				// list must at least be isSameAs the service's, or the method returns and leaves
				// the service's unrelated playback untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is trusted only while it still points at the
					// service's current item. Otherwise the item is looked up in the new playlist,
					// first as an item and then by its uri. Example: the service plays item X with
					// a stale index, and X sits at position 5 of the new list, so index becomes 5
					// and newPlaylist is moved there.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state, so the list shows the
				// same state after the swap.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is stored even when the view cannot be found, so onSaveInstanceState still keeps
	 * it.
	 */
	private void setStatusText (String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTimeText (String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * The playlist index is set even when nothing plays, which happens when the adapter or the
	 * service is missing or the adapter returns no item. Otherwise the service gets this playlist
	 * and a PLAY intent goes out with the track index and, when the cache service has a saved
	 * position, a SEEK_TO to resume there. A bind follows if the service is not yet bound, raising
	 * audioServiceStarting first.
	 */
	private void playTrack (int trackNo) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNo);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackNo);
		} else {
			item = null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackNo);

			if (audioCacheService != null) {
				// Only a non-negative saved progress is passed on; the rewind entry (group 18)
				// sets it to 0, so the next play starts from the beginning.
				int position = audioCacheService.getProgress(item.uri);

				if (position >= 0) {
					intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", position);
				}
			}

			startService(intent);
			// Dropping the cached title view makes the next setStatusText look it up again.
			titleView = null;

			if (!audioServiceBound) {
				audioServiceStarting = true;
				// The PLAY intent itself is used for binding; BIND_AUTO_CREATE creates the service
				// if needed and keeps it alive while the binding lasts.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private static String getAnalyticsEventName () {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The prototype built here carries the same name, source type, shuffle, repeat and episode
	 * activity as the one built in onCreate. It is handed over through the manager's static
	 * current-playlist slot, while the intent carries only the resource ids, the output file name
	 * and the save flag. The result arrives later as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING; both stop the refresh animation started here.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1586718069_a6a31fa8f1_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast_1586718069_a6a31fa8f1/podcast_playlist_8";
		expander.sourceType = Playlist.SourceType.MANUAL;
		expander.shuffleMode = getShuffleType();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1_Episode";
		Podcast_1586718069_a6a31fa8f1_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1586718069_a6a31fa8f1_track_files);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1586718069_a6a31fa8f1_track_titles);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1586718069_a6a31fa8f1_track_descriptions);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1586718069_a6a31fa8f1_track_types);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME",
				"Podcast_1586718069_a6a31fa8f1_playlist.json");
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the playlist and, when bound,
	 * the cache service. The saved scroll position is restored every time. Then a pending autoplay
	 * starts: AutoPlayTrack first, otherwise track 0 if playbackPending is set. Both need the
	 * playlist and the service; without them the flags stay for onServiceConnected.
	 */
	private void refreshAdapter () {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast_1586718069_a6a31fa8f1));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCacheControl(audioCacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. Example: a service paused on this
				// same playlist is not restarted, yet autoPlayTrack is still cleared below.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With nothing pending the method returns before playbackPending is touched.
				if (!playbackPending) {
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			playbackPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleType () {
		Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleType == null) {
			if (playlist != null) {
				shuffleType = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleType = audioService.getShuffleMode();
			} else {
				shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleType;
	}

	/**
	 * Scrolls to the "listIndex" that savePlaybackState wrote to this activity's private
	 * preferences, or to 0 when none was saved.
	 */
	private void restoreListPosition () {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Called from onPause and before a manual refresh. The first fully visible row is stored, or 0
	 * when the layout manager reports none (-1), together with the playlist's state name and
	 * current index. Nothing is saved without a layout manager.
	 */
	private void savePlaybackState () {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSameAs this one. The prev and next
	 * buttons and AudioServiceReceiver use it to decide whether to act on the service or only on
	 * the local list.
	 */
	private boolean isThisPlaylistPlaying () {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * WRITE_SETTINGS needs a runtime check from API 23 on; older versions grant it at install
	 * time, so the result is true there.
	 */
	private boolean canWriteSettings () {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A new task on each call, since an AsyncTask instance can be executed only once. onStop
	 * cancels whichever task cacheSyncTask holds at that point.
	 */
	private void startCacheSync () {
		cacheSyncTask = new CacheSyncTask();

		if (cacheSyncTask != null) {
			// execute queues the task on AsyncTask's default executor, which runs tasks one at a
			// time on API 11 and later.
			cacheSyncTask.execute();
		}
	}

	/**
	 * Without the menu item the request is recorded in refreshAnimating so that
	 * onCreateOptionsMenu can start it; with the item, the action view expands now and the flag is
	 * cleared.
	 */
	private void startRefreshAnimation () {
		boolean pending;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		refreshAnimating = pending;
	}

	/**
	 * Collapses the action view when the menu item exists and clears the pending flag in either
	 * case.
	 */
	private void stopRefreshAnimation () {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot rather than the
	 * intent, so it is set before the SAVE intent is started.
	 */
	private void savePlaylist () {
		Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.action.SAVE",
				null, this, Podcast_1586718069_a6a31fa8f1_PlaylistManager.class);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME",
				"Podcast_1586718069_a6a31fa8f1_playlist.json");
		Podcast_1586718069_a6a31fa8f1_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick (int trackNo) {
		// Negative indexes are ignored. The episode screen receives the index in "TRACK_INDEX" and
		// the playlist through the manager's current-playlist slot. CLEAR_TOP brings an existing
		// episode screen in the task forward and clears what is above it, instead of stacking
		// another one. The start is routed through AdLoader.showInterstitial with an
		// ActivityLauncher wrapping the intent.
		if (trackNo < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast_1586718069_a6a31fa8f1_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackNo);
		Podcast_1586718069_a6a31fa8f1_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int trackNo) {
		// Every entry uses the action code as its group id and the track index as its item id,
		// which onContextItemSelected decodes. Nothing is added for an invalid index, and without
		// the cache service only the share entry can appear.
		if (playlist != null && playlist.isValidIndex(trackNo)) {
			AudioItem item = playlist.getItem(trackNo);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean currentTrack = true;

				// Remote items that are not yet downloaded take this branch, where the playback
				// entries follow the service's live state. Local or downloaded items take the else
				// branch, which reads playlist.state instead.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (showDownloadOptions) {
						CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
						// Example: a remote item with status NONE gets the download entries, when
						// enabled, and a stream entry. One that is DOWNLOADING gets cancel
						// instead, since both canDownload and canStream exclude DOWNLOADING.
						boolean canDownload = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;

						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackNo, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, trackNo, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, trackNo, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
					boolean canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;

					if (canStream) {
						menu.add(14, trackNo, 0, R.string.audio_context_menu_stream);
					}

					// currentTrack stays true only when the service exists, holds this playlist
					// and trackNo is its current index; the unguarded audioService calls below
					// depend on that.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(trackNo)) {
						currentTrack = false;
					}

					if (currentTrack && audioService.isPlaying()) {
						menu.add(16, trackNo, 0, R.string.audio_context_menu_pause);
					}

					// Stop appears for a current track that is playing or paused, and rewind then
					// needs a service position above 0. For any other track, rewind needs saved
					// cache progress above 0.
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackNo, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackNo, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackNo, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(trackNo)) {
						currentTrack = false;
					}

					// Here the playlist's stored state decides: Play is offered unless this is the
					// current track and it is Playing, Pause appears for Playing or Preparing, and
					// Stop for anything but Stopped.
					AudioService.PlaybackState state = playlist.state;

					if (!currentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackNo, 0, R.string.audio_context_menu_play);
					}

					if (currentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackNo, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackNo, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackNo, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackNo, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items the cache service reports as downloaded.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, trackNo, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added last, independent of whether the cache service is bound.
			if (shareEnabled) {
				menu.add(4, trackNo, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDestroy () {
		// The running fetch is cancelled with interruption and the service reference dropped;
		// unbinding happens in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Asks the manager to load this screen's playlist file, passing maxAge as MAX_AGE_MILLISECS;
	 * onCreate passes one day or 0, and onRestart passes one day. The answer arrives in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist (long maxAge) {
		Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.action.LOAD", null,
				this, Podcast_1586718069_a6a31fa8f1_PlaylistManager.class);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586718069_a6a31fa8f1_playlist.json");
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onStart () {
		super.onStart();

		// Reread on each start, so a change made in PodcastPreferences takes effect when the user
		// returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound, with a START intent. The cache service is both started
		// and bound with BIND_IMPORTANT, and a started service is not destroyed by unbinding
		// alone. Each receiver below is registered through LocalBroadcastManager, so only
		// broadcasts from this process reach it. Its null check prevents a second registration,
		// and onStop unregisters it and nulls it for the next onStart.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent audioServiceIntent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarting) {
			cacheServiceStarting = true;
			Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;

			bindService(intent, cacheConnection, flags);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1586718069_a6a31fa8f1_cache.dat");
		}

		// All seven cache actions go to one receiver, which dispatches on the action.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
			intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
			intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
			intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("astral.projection.essentials.dubapps.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter ("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction ("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction ("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction ("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction ("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onResume () {
		super.onResume();
	}

	@Override
	public void onPause () {
		super.onPause();
		// List position and playback state are committed on each pause, so they are on disk even
		// if the process is killed afterwards.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Order matters here. The playlist is saved only when it is expandable and the manager is
		// neither saving nor expanding. The sync task is cancelled before the services it reads
		// are unbound. The adapter then loses the cache service, and a cache save is requested
		// while audioCacheService still holds the bound instance. Only after that is the cache
		// service unbound and the field nulled. Receivers are unregistered and views dropped last.
		if(playlistExpandable && !Podcast_1586718069_a6a31fa8f1_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(audioServiceBound || audioServiceStarting) {
			unbindService(audioConnection);
			audioServiceBound = audioServiceStarting = false;
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheControl(null);

		// requestSave runs before the unbind because the block below nulls audioCacheService.
		AudioCacheService.requestSave(this, audioCacheService);

		if(cacheServiceBound || cacheServiceStarting) {
			unbindService(cacheConnection);
			cacheServiceBound = cacheServiceStarting = false;
			audioCacheService = null;
		}

		if(audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		// updateProgressRunnable and the POSITION_CHANGED handler both skip their work while
		// seekBar is null.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString (R.string.Podcast_1586718069_a6a31fa8f1_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable (this, "material");
	}

	@Override
	protected void setContentView () {
		setContentView (R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady (int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending fetch item is written only when present. The scroll offset is read from the
		// live dialog view and written only while dialog 2 is showing, so onCreate falls back to 0
		// otherwise.
		if(pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null) {
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollViewView != null) {
				trackInfoScrollY = scrollViewView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. A manager status of EXPANDED runs
		// the expansion again, SAVED reloads the file with a one-day maximum age (86,400,000 ms),
		// and any other status does nothing.
		if(playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast_1586718069_a6a31fa8f1_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onClick (View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the playlist to the service and sends a PLAY intent for the playlist's
			// current index, using 0 only when there is no playlist. Pause and stop forward the
			// service's own actions. Prev and next go to the service when it holds this playlist;
			// otherwise they only move this playlist's index and redraw the list, so nothing
			// starts playing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast_1586718069_a6a31fa8f1");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isThisPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isThisPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleType() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
					return;
				}

				Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
				// OFF when there is no playlist or no mode, and each step shows its own toast.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// The item id is the track index and the group id the action, both set in
		// onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass. Groups
		// 11, 14 and 15 count as plays for analytics.
		int trackNo = item.getItemId();

		if (trackNo != -1) {
			int requestCode;
			boolean logPlay = false;

			switch (item.getGroupId()) {
				case 1: // Set Ringtone (Ringtone type)
					// Ringtone entries act only when the matching allowed flag is set. When
					// WRITE_SETTINGS is available the storage permission is checked next;
					// otherwise the write-settings screen is requested first and onActivityResult
					// continues from there.
					if (ringtoneAllowed) {
						requestCode = 1;

						if (canWriteSettings()) {
							saveToRingtoneWithPermission (requestCode, trackNo);
						} else {
							requestWriteSettingsPermission (requestCode, trackNo);
						}
					}
					break;

				case 2: // Set Ringtone (Notification type)
					if (notificationAllowed) {
						requestCode = 2;

						if (canWriteSettings()) {
							saveToRingtoneWithPermission (requestCode, trackNo);
						} else {
							requestWriteSettingsPermission (requestCode, trackNo);
						}
					}

					break;

				case 3: // Set Ringtone (Alarm type)
					if (alarmAllowed) {
						requestCode = 3;

						if (canWriteSettings()) {
							saveToRingtoneWithPermission (requestCode, trackNo);
						} else {
							requestWriteSettingsPermission (requestCode, trackNo);
						}
					}
					break;

				case 4: // Share
					if (shareEnabled) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem item1 = playlist.getItem(trackNo);

							if (item1 != null) {
								// An empty description, as for an item with neither title nor url,
								// falls back to the app name from AdSlotResolver.
								String message = buildTrackDescription(item1);

								if (message.length() == 0) {
									message = getString(R.string.listening_to, AdSlotResolver.getName(this, appColorId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				case 6: // Show track info
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackNo);
						if (item1 != null) {
							// The item must be set before showDialog(3), because onPrepareDialog
							// for dialog 3 reads it to start the fetch.
							pendingTrackInfoItem = item1;
							showDialog(3);
						}
					}
					break;

				case 11: // Download and play
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackNo);

						// Only remote items that are not live streams can be downloaded. With the
						// cache service bound the download starts directly; otherwise a DOWNLOAD
						// intent starts the service with the uri, the autoplay flag and the play
						// PendingIntent as extras.
						if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
							requestCode = RequestCodes.next();
							PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackNo, item1.title, requestCode);

							if(playIntent != null) {
								if(audioCacheService != null) {
									audioCacheService.startDownload(item1.uri, false, true, playIntent);
								} else {
									Intent intent1 = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent1.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", item1.uri);
									intent1.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
									intent1.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent1);
								}

								logPlay = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // Download
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackNo);

						if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri, false);
							} else {
								Intent intent1 = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", item1.uri);
								intent1.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
								startService(intent1);
							}
						}
					}
					break;

				case 13: // Cancel download
					// Cancelling needs the bound cache service; unlike download and delete, there
					// is no intent fallback.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem item1 = playlist.getItem(trackNo);
						if(item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;

				case 14: // Stream (even if already downloaded)
				case 15: // Play
					// Streaming and plain play both go through playTrack, which resumes at any
					// saved cache progress.
					playTrack(trackNo);
					logPlay = true;
					break;

				case 16: // Pause
					// Pause and stop act only when the service holds this playlist and the chosen
					// track is its current one; otherwise the entry does nothing.
					if (audioService != null && playlist != null) {
						Playlist apipPlaylist = audioService.getPlaylist();
						boolean playctTrack = playlist.isSameAs(apipPlaylist) && playlist.isCurrent(trackNo);

						if (playctTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);

							Intent intent1;
							intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent1);
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null) {
						Playlist apipPlaylist = audioService.getPlaylist();
						boolean playctTrack = playlist.isSameAs(apipPlaylist) && playlist.isCurrent(trackNo);

						if (playctTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent1);
						}
					}
					break;

				case 18: // Rewind
					if (audioService != null && playlist != null) {
						Playlist apipPlaylist = audioService.getPlaylist();
						boolean playctTrack = playlist.isSameAs(apipPlaylist) && playlist.isCurrent(trackNo);

						boolean rewound = false;

						if (playctTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							// A current track is sought to 0 in the player and its saved cache
							// progress zeroed. Any other track only has its saved progress zeroed,
							// so a later playTrack sends SEEK_TO 0 and starts at the beginning.
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(trackNo), 0);
							}

							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(trackNo), 0);
							rewound = true;
						}

						// The list is redrawn only when something was rewound, which requires the
						// cache service or the current track.
						if (rewound) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete (part of audio caching)
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(trackNo);
						if (item1 != null) {
							// Deletion goes through the bound service or, without it, a DELETE
							// intent; AudioCacheServiceReceiver shows a toast when a DELETED
							// broadcast names a uri in this playlist.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item1.uri);
							} else {
								Intent intent1 = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", item1.uri);
								startService(intent1);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			if (logPlay) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast_1586718069_a6a31fa8f1");
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is an indeterminate progress dialog shown during the fetch; cancelling it
		// cancels the task with interruption and clears the pending item, but only while
		// trackInfoTask is set. Dialog 2 inflates audio_track_info and keeps the view in
		// trackInfoView, which onPrepareDialog and onSaveInstanceState read; OK and cancel both
		// clear showingTrackInfo.
		Dialog dialog;
		switch(id) {
			case 3:
				ProgressDialog progress = new ProgressDialog (this);
				dialog = progress;
				progress.setMessage (getString (R.string.getting_track_info));
				progress.setIndeterminate (true);

				progress.setOnCancelListener (new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// removeDialog discards the managed instance, so the next
							// showDialog(3) builds a new one.
							removeDialog (3);
						}
					}
				});
				break;

			case 2:
				LayoutInflater inflater = LayoutInflater.from (this);
				trackInfoView = inflater.inflate (R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder (this);
				dialog = builder.setTitle (R.string.track_info_dialog_title)
						.setView (trackInfoView)
						.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener (new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// Runs before each show of a managed dialog, including the automatic reshow after
		// recreation, so every show of dialog 3 starts a fetch for pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			TextView textView;
			// Dialog 2 is filled only while showingTrackInfo is set and the view exists. An empty
			// title shows track_has_no_title, and each of the other five sections (artist, album,
			// year, stream status, description) is hidden together with its heading and divider
			// when its text is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text;

					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}

					textView.setText(text);
				}

				View heading;
				View line;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so that it runs after the view has been laid
							// out; before layout there is no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Preparing dialog 3 starts the fetch. Live streams go through MediaListeners, unless
			// their url matches lastBadHtml, which shows an empty result at once. Assets go
			// through AssetInfoTask and other items through CoverArtTask; the $15 stream listener ends in
			// showTrackInfo, the $16 tag listener fills the dialog from the tags.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;

						Podcast_1586718069_a6a31fa8f1$15 listener = new Podcast_1586718069_a6a31fa8f1$15(this, item);

						MediaListeners streamTask = new MediaListeners (listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, PlaybackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					Podcast_1586718069_a6a31fa8f1$16 listener = new Podcast_1586718069_a6a31fa8f1$16(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask (listener);
						trackInfoTask = assetTask;

						try {
							String fileName = item.uri;
							// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3" from
							// the app's assets, and a null or empty folder opens "ep1.mp3"
							// directly. openFd throws an IOException for a missing or compressed
							// asset, which clears the fetch state and posts the dialog removal and
							// an error toast.
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										Toast.makeText(Podcast_1586718069_a6a31fa8f1.this,
												R.string.error_getting_track_info, Toast.LENGTH_SHORT).show();

										Analytics.trackEvent("Podcast", "Show Track Info", "Error");
									}
								});
							}
						}
					} else {
						CoverArtTask coverArtTask = new CoverArtTask(listener);
						trackInfoTask = coverArtTask;
						coverArtTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item there is nothing to fetch, so the progress dialog is removed
				// through the handler and an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);

							Toast.makeText(Podcast_1586718069_a6a31fa8f1.this,
									R.string.error_getting_track_info, Toast.LENGTH_SHORT).show();
						}
					});
				}

				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen. The grant is checked again
		// instead of reading resultCode. With the grant and a pending request,
		// saveToRingtoneWithPermission continues and may still ask for the storage permission;
		// without it the pending request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						saveToRingtoneWithPermission (pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the ringtone types 1 to 3 used when asking. An empty grantResults,
		// which the system delivers when the request is interrupted, counts as denied. The pending
		// pair is cleared after every result, including codes handed to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate (R.menu.podcast_list_options_menu, menu);

		// The share action becomes an always-visible icon only when showShareAction is set and is
		// removed otherwise. Refresh stays only while refreshNeeded, and its menu item is kept so
		// refresh animations can expand it, including one that was requested before the menu
		// existed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon (R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem (R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			boolean visible = false;

			// goto_current_track is visible only when the service holds this playlist and the
			// playlist has a current index; the same test guards the action in
			// onOptionsItemSelected.
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				if (samePlaylist && currentIndex != -1) {
					visible = true;
				}
			}

			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();

					if (samePlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast_1586718069_a6a31fa8f1_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast_1586718069_a6a31fa8f1_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			case R.id.refresh:
				// The list position is saved before the expansion replaces the list, so
				// refreshAdapter can scroll back to it afterwards.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586718069_a6a31fa8f1");
				Analytics.trackEvent("Podcast", "Refresh", null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					// The repeat items pass a null message, so no toast appears; without a
					// playlist they fall through to the superclass.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.share: {
				// With an active service, its now-playing text is used unless it equals the
				// no_track string, followed by the current item's uri after a space. Otherwise the
				// playlist's current item is described by buildTrackDescription. Example: now
				// playing "Episode 4" with uri "ep4.mp3" gives the listening_to sentence for
				// "Episode 4" followed by " ep4.mp3". An empty result falls back to the app name.
				String message = "";

				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildTrackDescription(playlist.getCurrentItem());
				}

				String text = message.length() == 0
						? getString(R.string.listening_to, AdSlotResolver.getName(this, appColorId)) : message;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				handled = false;
				break;
		}

		// An unknown item, or one marked unhandled above, goes to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if (!"astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"astral.projection.essentials.dubapps.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED replace this screen's playlist with the
	 * manager's current one, reapply the saved repeat mode and the shuffle type, reconcile it with
	 * the service, and refresh the list and the menu; LOADED also saves it again, and EXPANDED
	 * stops the refresh animation. NOT_LOADED starts an expansion, so a load that produced nothing
	 * leads to a rebuild.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;

			if ("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before the playlist is replaced, and && binds tighter
				// than ||. It stays true only when the service exists and holds either no playlist
				// or one that isSameAs the old playlist.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleType = getShuffleType();
				Playlist loadedPlaylist = Podcast_1586718069_a6a31fa8f1_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleType;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				return;
			}

			if ("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleType = getShuffleType();
				Playlist expandedPlaylist = Podcast_1586718069_a6a31fa8f1_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleType;
					syncServicePlaylist(playlist);
					refreshAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
				return;
			}

			// Only ERROR is acted on, and only a status of ERROR_EXPANDING stops the refresh
			// animation. PlaylistStatus.valueOf throws for a status name that is not a constant.
			if (!"astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the list. DELETED shows a toast only for a uri in this playlist.
	 * LOADED for either cache file this screen uses reruns the sync and redraws. ERROR shows the
	 * error message when it is non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOf(uri);
				}

				return;
			}

			if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
					Toast.makeText(Podcast_1586718069_a6a31fa8f1.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}

				return;
			}

			if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");

				// These are the two names that cacheConnection and onStart pass to selectFile and
				// loadAndMerge.
				if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast_1586718069_a6a31fa8f1_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				return;
			}

			if (!"astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action)
					&& "astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1586718069_a6a31fa8f1.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so playback of a
	 * different playlist does not move this screen's seek bar or status text. STATE_CHANGED
	 * redraws the list, POSITION_CHANGED moves the seek bar and time text (to 0 when the extra is
	 * missing), and ERROR puts its message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if (!isThisPlaylistPlaying()) {
				return;
			}

			if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
				intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(FormatUtils.formatMillis(position));
				}

				return;
			}

			if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if (!"astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)
					&& "astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache status of the playlist's items in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask () {
		}

		/**
		 * Runs off the main thread on copies of the playlist and both service fields taken at the start. With
		 * the audio service present, it marks the current item PLAYING, STREAMING or PAUSED from
		 * the player and sets other PLAYING or STREAMING entries to STOPPED. It also starts QUEUED
		 * downloads when downloads are allowed. Without the service, only the downloaded flags are
		 * reconciled against the files.
		 */
		@Override
		protected final Boolean doInBackground (Void... params) {
			// The fields are read once into locals, so the loop works on one playlist and one pair
			// of services even if the main thread replaces or nulls the fields meanwhile, as
			// onStop does for the cache service.
			Playlist currentPlaylist = playlist;
			Playlist playlist = currentPlaylist;
			AudioService audioService = Podcast_1586718069_a6a31fa8f1.this.audioService;
			AudioCacheService audioCacheService = Podcast_1586718069_a6a31fa8f1.this.audioCacheService;
			boolean changed = false;

			if (currentPlaylist != null && audioCacheService != null) {
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service holds a different playlist, samePlaylist is false, so every
					// PLAYING or STREAMING entry of this list is set to STOPPED and no item is
					// treated as current.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// isCancelled is checked on each iteration, so a cancel from onStop ends the
					// loop at the next item.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);

								// Example: a permanent entry whose file has vanished, or whose
								// storage is unavailable, loses its permanent flag. A DOWNLOADED
								// entry that is not yet permanent becomes permanent when its file
								// exists, and otherwise goes back to NONE.
								if (cacheItem.permanent) {
									if (!(storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setPermanent(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setPermanent(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// status comes from the cacheItem fetched above, so it reflects
								// the state before any setStatus call in this iteration.
								CacheItem.CacheState status = cacheItem.state;

								// Queued items are downloaded only when StorageUtils allows
								// downloads and the item is remote and not live; starting a
								// download does not mark the result as changed.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused. In any other player state it is
							// left as it is, and the iteration ends without marking a change.
							if (samePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the permanent and downloaded flags are
					// reconciled, by the same rules as above, and each change sets changed.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);

								if (cacheItem.permanent) {
									if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										continue;
									}

									audioCacheService.setPermanent(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setPermanent(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled () {
		}

		@Override
		protected final void onPostExecute (Boolean changed) {
			// Runs on the main thread and redraws the list only when the sync reported a change.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * Shows one podcast's tracks in a RecyclerView and drives their playback through a bound audio
 * service, while a bound audio cache service tracks downloads and saved positions. onStart binds
 * both services and registers four local broadcast receivers, and onStop undoes all of it, so
 * those two callbacks must stay paired. The shared playlist field is either built from resource
 * arrays in onCreate or delivered by the playlist manager service, whose broadcasts replace it,
 * reconcile it with the audio service and rebuild the adapter. Toolbar buttons and context-menu
 * choices become intents or direct calls on the two services. Track details are fetched in
 * background tasks and shown in managed dialogs whose text survives recreation through the saved
 * instance state.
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

public class Podcast_1586710847_91abb9514c extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnStateListener, AudioListAdapter.OnAdapterItemListener, AudioListAdapter.OnAdapterStateListener {

	/**
	 * Managed dialog ids for showDialog and removeDialog: the progress dialog (3) starts the fetch
	 * from onPrepareDialog, and the result dialog (2) shows the fetched text.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, read back in onActivityResult; it stays
	 * apart from the values 1 to 3 below, which serve as runtime-permission request codes.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;
	/**
	 * Each of these three codes does two jobs: it is the request code given to requestPermissions,
	 * and it selects the RingtoneManager type in setRingtoneWithPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Context-menu group ids. Each item added in onCreateItemContextMenu uses one of these as its
	 * group and the playlist index as its item id, and onContextItemSelected switches on the group
	 * and reads the index back from the item id.
	 */
	private static final int GROUP_AUDIO_RINGTONE = 1;
	private static final int GROUP_AUDIO_NOTIFICATION = 2;
	private static final int GROUP_AUDIO_ALARM = 3;
	private static final int GROUP_AUDIO_SHARE = 4;
	private static final int GROUP_AUDIO_INFORMATION = 6;
	private static final int GROUP_AUDIO_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_AUDIO_DOWNLOAD_ONLY = 12;
	private static final int GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_AUDIO_STREAM = 14;
	private static final int GROUP_AUDIO_PLAY = 15;
	private static final int GROUP_AUDIO_PAUSE = 16;
	private static final int GROUP_AUDIO_STOP = 17;
	private static final int GROUP_AUDIO_REWIND_TO_START = 18;
	private static final int GROUP_AUDIO_DELETE_DOWNLOAD = 19;
	// Player type handed to the audio service by this activity
	private static final int PLAYER_TYPE = 2;

	/**
	 * Static, so its value is shared by every instance of this activity; in the item context menu
	 * it gates the download-and-play and download-only entries.
	 */
	private static boolean downloadAllowed;
	/**
	 * Static helper consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Set when the audio service connects and cleared only in onDestroy, so every use must allow
	 * for null before the connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound turns true in onServiceConnected, while cacheServiceStarted turns true as
	 * soon as onStart has started and bound the service; either one tells onStop that it must
	 * unbind.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recent refresh task, because startCacheRefresh cancels the previous one
	 * before it replaces it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is read from the ScrollView in
	 * onSaveInstanceState and restored in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the text of the track-info dialog. setTrackInfo fills them,
	 * onPrepareDialog reads them, and they are saved and restored so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. When it is non-null at save time it is parcelled
	 * under "GettingTrackInfo", and onCreate then treats track info as requested.
	 */
	AudioItem pendingInfoTrack;
	MetadataFetchTask trackInfoTask;
	/**
	 * Uri for which isNewTrackHtml returns false, so no 7.html fetch is started for it; it is
	 * saved and restored across recreation.
	 */
	volatile String lastBadTrackHtml;
	/**
	 * True when the playlist comes from the playlist manager service instead of being built
	 * directly. onStop then saves it, and onRestart reloads or expands it again.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set while a configuration change retains this instance, and reset in onPause.
	 */
	private boolean retainingConfiguration;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null before the menu exists or when the menu drops it.
	 * showRefreshMenuItem and hideRefreshMenuItem expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request that arrived before the menu existed, so that onCreateOptionsMenu
	 * can replay it; it is also kept in the saved state.
	 */
	private boolean refreshProgressRequested;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
	 * is expandable.
	 */
	private boolean refreshMenuItemNeeded;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onSaveInstanceState stores it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. The playlist manager receiver can replace it, and when the
	 * audio service already holds the same playlist the service's instance is adopted.
	 */
	private Playlist playlist;
	private AudioCacheControl cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * The value -1 means no accent colour has been resolved yet; onCreate replaces it.
	 */
	int accentColor = -1;
	/**
	 * The pending ringtone request. Both fields are -1 when nothing is pending; they are set
	 * before any permission prompt and reset after the prompt's outcome has been handled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One Toast is reused so that quick repeat-mode taps change the text of the visible toast
	 * instead of queueing new ones.
	 */
	private Toast toast = null;
	private int titleColor = -536870913;
	private int subtitleColor = -536870913;
	/**
	 * audioBound turns true on connection, and audioBindRequested from the moment bindService is
	 * called until onStop. Checked together, they keep onStart and playTrackAt from binding twice.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean setRingtoneAllowed = false;
	private boolean setNotificationAllowed = false;
	private boolean setAlarmAllowed = false;
	private boolean shareItemAllowed = false;
	private boolean shareMenuAllowed = false;
	/**
	 * The visibility the blink runnable applies on its next run; it flips after each run.
	 */
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * The track index from the "AutoPlayTrack" extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshAdapter runs first with both a playlist and a service consumes
	 * it once.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service itself, which is read through
			// serviceReference. The reference can come back null, so the check below guards every
			// later use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist, this activity adopts the
				// service's own object only if it is the same playlist, so both share one current
				// index and state. A different playlist is left playing untouched. A null or empty
				// service playlist is simply replaced by ours.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setActive(true);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
				}
				// The refresh runs now that the service state is known, so the cache states of the
				// current track can be corrected.
				startCacheRefresh();
				// An explicit index from the launching intent wins over the pending flag. Both are
				// cleared afterwards so the track plays only once.
				if(autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Rebuilding the menu lets onPrepareOptionsMenu decide again whether to show "go to
			// current track" now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; the service reference stays in place until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared cache file and then merges this podcast's own file. onStart
			// repeats the same pair when the service is already bound.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1586710847_91abb9514c_cache.dat");
			// Marks the audio service active again when it is playing this playlist.
			if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				// Hands the adapter the cache so its rows can show download and progress state.
				adapter.setCacheControl(audioCacheService);
			}
			// A refresh started before this connection found no cache service and changed nothing,
			// so it is run again now.
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The adapter drops its cache control as well, so its rows stop querying a service
			// that has gone.
			cacheControl = null;
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheControl((AudioCacheControl) null);
			}
		}
	};

	// Toggles the visibility of the current time text
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				// blinkVisible starts out false, so the first run hides the time text and the next
				// run shows it again.
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time text. It reschedules itself every 1000
	 * ms only while the service reports playing, so polling ends by itself once playback pauses or
	 * stops. A position of -1 shows "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				seekBar.setProgress(position);
				if(position != -1) {
					setCurrentTimeText(FormatUtils.formatMillis(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * PendingIntent.getService hands back an existing PendingIntent when the request code and
	 * intent match, and flags 0 keep the old extras. Callers therefore pass a fresh code from
	 * RequestCodes.next(), so that each track keeps its own extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
			int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent that carries the track index, the player type, the playlist id when
	 * there is a playlist, the manager's action prefix, the title when it is non-empty, and a
	 * PendingIntent that asks the playlist manager to load this podcast's JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, context,
			AudioService.class);
		intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", PLAYER_TYPE);
		if(playlist != null) {
			intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast_1586710847_91abb9514c_PlaylistManager.getActionPrefix());
		if(title != null && !title.isEmpty()) {
			intent.putExtra("astral.projection.essentials.dubapps.extra.TITLE", title);
		}
		Intent loadIntent = Podcast_1586710847_91abb9514c_PlaylistManager.createLoadIntent(context,
			"Podcast_1586710847_91abb9514c_playlist.json");
		intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text. For example, title "Intro", artist "Sam" and album "Live" give "Intro
	 * (Sam, Live) <url>", with an abbreviated date appended if present. With no title only the URL
	 * is used, and an empty message gives "", so that callers fall back to the app name.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message = "";
		if(audioItem != null) {
			String title = audioItem.title;
			if(title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// With no artist, album or date the title stays as it is, so "Intro" gives "Intro
				// <url>". With only an album it gives "Intro (Live)", and with only a date "Intro
				// (<date>)".
				if(hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if(hasArtist) {
						details += artist;
						if(hasAlbum) {
							details += ", " + album;
						}
						if(hasDate) {
							// The date text is parsed with DateParser and then formatted for the
							// device locale in abbreviated form.
							Date parsedDate = DateParser.parse(date);
							details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasAlbum) {
						details += album;
						if(hasDate) {
							Date parsedDate = DateParser.parse(date);
							details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasDate) {
						Date parsedDate = DateParser.parse(date);
						details += DateUtils.formatDateTime(this, parsedDate.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else {
				String url = audioItem.uri;
				if(url != null && url.length() > 0) {
					message = audioItem.uri;
				}
			}
		}
		// The joined text goes in as the format argument of R.string.listening_to, so the caller
		// receives the whole phrase.
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * The code and index are stored first so that onRequestPermissionsResult, the dialog listeners
	 * and onActivityResult can all resume the same request. Without storage permission it either
	 * explains first, when the platform asks for a rationale, or asks straight away; in both cases
	 * it returns and leaves the pair pending.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								// The pending code is reused as the permission request code, so
								// that onRequestPermissionsResult can pick the ringtone type from
								// it.
								ActivityCompat.requestPermissions(Podcast_1586710847_91abb9514c.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							}
							else {
								// Declining the rationale drops the pending request, so that a
								// later permission result cannot act on a stale index.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				requestCode);
			return;
		}
		// With the permission already held, the code is mapped to its RingtoneManager type; any
		// other code does nothing.
		switch(requestCode) {
			case REQUEST_SET_RINGTONE:
				setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request is finished at this point, so the pair returns to -1.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * through. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the second starts expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent(
			"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.action.LOAD",
			null, this, Podcast_1586710847_91abb9514c_PlaylistManager.class);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME",
			"Podcast_1586710847_91abb9514c_playlist.json");
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to mainHandler. The handler was
	 * created with the activity, so the posted block runs on the main thread even when this method
	 * is called from a background callback.
	 */
	void showTrackInfo(final AudioItem audioItem, final PlaybackResult result) {
		trackInfoTask = null;
		pendingInfoTrack = null;
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog goes first. setTrackInfo then fills the fields that
					// onPrepareDialog reads, and the scroll is reset so that a new result opens at
					// the top.
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The analytics label records whether the uri differs from lastBadTrackHtml.
					Analytics.trackEvent("Podcast", "Show Track Info",
						isNewTrackHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/** Clears the running track-info fetch and its pending item ($16, $17). */
	void stopTrackInfoLoading() {
		trackInfoTask = null;
		pendingInfoTrack = null;
	}

	/** Drops the track-info dialog so the next showDialog builds it afresh ($16, $17). */
	void removeTrackInfoDialog() {
		removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/** Resets the track-info dialog scroll; despite its name it does not touch playback. */
	void playPauseAudio() {
		trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode in three places: the service, the playlist and the shared preferences under
	 * "REPEAT_MODE", stored as the enum name that getPlaylistRepeatMode later passes to valueOf.
	 * commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
			"astral.projection.essentials.dubapps.SoundBoardActivity", MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// A null or empty message applies the mode without a toast, as the options-menu entries
		// do.
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Fills the dialog fields from the item and the stream result. A result that is null, or
	 * identical to PlaybackResult.empty(), leaves the Shoutcast text empty, so onPrepareDialog
	 * hides that section.
	 */
	private void setTrackInfo(AudioItem audioItem, PlaybackResult result) {
		String shoutcastInfo;
		if(result != null && result != PlaybackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream title is placed below the item title after two line separators,
			// so "Show" with stream title "Song" gives "Show", a blank line, then "Song".
			trackInfoTitle = result.getStreamTitle().length() > 0 ?
				audioItem.title + lineSeparator + lineSeparator + result.getStreamTitle() :
				audioItem.title;
			// The status line reads online for any non-zero status and offline for zero. It is
			// followed by lines for current and unique listeners, peak, maximum and bitrate.
			shoutcastInfo = getString(result.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always blanked here, so their sections stay hidden for every
		// fetched result.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Returns true only when the cache service is bound, the name is non-empty and a file exists
	 * at the service's path for it. CacheRefreshTask calls it off the main thread, and a service
	 * cleared by onStop gives false.
	 */
	private boolean isFileCached(String fileName) {
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri gives false. While lastBadTrackHtml is null, every non-null uri counts as new.
	 */
	private boolean isNewTrackHtml(String url) {
		return url != null && !url.equals(lastBadTrackHtml);
	}

	/**
	 * Stores the pending pair and offers the system write-settings screen for this package.
	 * onActivityResult picks the request up again under REQUEST_CHANGE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:astral.projection.essentials.dubapps"));
						startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
					}
					else {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Reconciles a freshly loaded playlist with the service before handing it over. If the service
	 * holds another playlist that is not the same as the new one, the method returns and leaves
	 * that playback alone. If the service has no playlist, the new one is simply set.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				// Only when the service's list differs from the one this activity showed is the
				// current index carried across to the new list.
				if(!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first as an item and
					// then by uri. For example, an item at index 3 that moved to index 5 after a
					// refresh gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new list's current
					// index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so its rows reflect the
				// running playback.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * The value is kept for onSaveInstanceState. The view lookup is cached, and playTrackAt and
	 * onStop null the cache so the next call looks it up again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index and takes the item from the adapter. Nothing is played
	 * unless both the adapter item and the service exist, though the index change still stands.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if(adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		else {
			audioItem = null;
		}
		if(audioItem != null && audioService != null) {
			// The service receives the whole playlist before the play intent, so that TRACK_INDEX
			// is read against this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", index);
			if(audioCacheService != null) {
				// A stored progress of zero or more is passed as SEEK_TO, so playback resumes
				// where the cache recorded it. After a rewind the progress is 0 and playback
				// starts from the beginning.
				int progress = audioCacheService.getProgress(audioItem.uri);
				if(progress >= 0) {
					serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", progress);
				}
			}
			startService(serviceIntent);
			titleView = null;
			// The intent has already started the service. A bind is added only when none exists,
			// so that later state broadcasts and calls can reach it.
			if(!audioBound) {
				audioBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * and a phone when the type is ringtone. Each failure shows a toast and returns. An index of
	 * -1 left by a reset pending pair gives the "could not get selected item" toast.
	 */
	private void setRingtoneForItem(int index, int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem audioItem;
				if(playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				else {
					audioItem = null;
				}
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the type go to SetRingtoneService, and its
					// outcome comes back as a broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	// Repeat mode applied to a newly loaded playlist
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		// The playlist's own mode wins. Otherwise the stored name is read, with OFF as the
		// default; valueOf throws IllegalArgumentException for a name that is not a RepeatMode
		// constant.
		if(playlist != null && playlist.repeatMode != null) {
			return playlist.repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
			"astral.projection.essentials.dubapps.SoundBoardActivity", MODE_PRIVATE);
		return Playlist.RepeatMode.valueOf(
			sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Only the three RingtoneManager types used here have names. Any other value throws, and the
	 * shown callers pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	private static String getEventName() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist skeleton (name, manual source, modes, episode activity class) and
	 * stores it through setCurrentPlaylist before starting the service. The four resource-array
	 * ids, the file name and SAVE_AFTER_EXPANDING true travel in the intent, and the
	 * PLAYLIST_EXPANDED broadcast ends the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast_1586710847_91abb9514c_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast_1586710847_91abb9514c/podcast_playlist_12";
		builder.sourceType = Playlist.SourceType.MANUAL;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c_Episode";
		Podcast_1586710847_91abb9514c_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast_1586710847_91abb9514c_track_files);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast_1586710847_91abb9514c_track_titles);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast_1586710847_91abb9514c_track_descriptions);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast_1586710847_91abb9514c_track_types);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME",
			"Podcast_1586710847_91abb9514c_playlist.json");
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenuItem();
	}

	/**
	 * Creates the adapter on the first call, with this activity as all three listeners. Later
	 * calls only swap in the playlist and, when bound, the cache, so the adapter keeps its place,
	 * and the saved scroll position is then restored.
	 */
	private void refreshAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService,
				R.layout.podcast_list_row_podcast_1586710847_91abb9514c));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(audioCacheService != null) {
					adapter.setCacheControl(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if(playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or when it is paused on another
			// playlist, because && binds tighter than ||. A paused track of this playlist is
			// therefore never restarted. The index is cleared even when nothing plays.
			if(autoPlayIndex >= 0) {
				boolean matchesCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !matchesCurrentTrack) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				// Without an index or the pending flag there is nothing to start, and the method
				// returns here.
				if(!autoPlayPending) {
					return;
				}
				boolean matchesCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !matchesCurrentTrack) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity, and "listIndex" is written by
		// saveListPosition; 0 is used until it has been saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Saves the first fully visible row. NO_POSITION, which comes from an empty list or from no
	 * row being fully visible, is stored as 0. Playback state and current index are stored as well
	 * when there is a playlist, and commit writes synchronously.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Used to route previous and next to the service, and to filter the service's broadcasts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSystemSettings() {
		// Before API 23 there is no runtime write-settings check, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * An earlier task is cancelled before a new one starts, so only the latest is left for onStop
	 * to cancel.
	 */
	private void startCacheRefresh() {
		if(cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheRefreshTask();
		if(cacheRefreshTask != null) {
			cacheRefreshTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE blocks setting a
	 * ringtone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED passes, so read-only media count as unmounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows progress. Before the menu exists the request
	 * is only recorded, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshMenuItem() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressRequested = false;
		}
		else {
			refreshProgressRequested = true;
		}
	}

	private void hideRefreshMenuItem() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even when no menu exists yet, so that a later onCreateOptionsMenu
		// does not show stale progress.
		refreshProgressRequested = false;
	}

	private void savePlaylistFile() {
		Intent intent = new Intent(
			"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.action.SAVE",
			null, this, Podcast_1586710847_91abb9514c_PlaylistManager.class);
		intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME",
			"Podcast_1586710847_91abb9514c_playlist.json");
		// The playlist is handed over through setCurrentPlaylist before the SAVE request is sent.
		// The receiver ignores the PLAYLIST_SAVED broadcast that answers it.
		Podcast_1586710847_91abb9514c_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored. Otherwise the episode screen opens at TRACK_INDEX with
		// CLEAR_TOP, and the launch is passed to AdLoader.showInterstitial wrapped in an
		// ActivityLauncher instead of being started directly.
		if(index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1586710847_91abb9514c_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast_1586710847_91abb9514c_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Entries are added only for a valid index. A null item still gets the default header and
		// can reach the same branches.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(audioCacheService != null) {
				boolean isCurrentTrack = true;
				// The first branch covers downloadable remote items that are not in the cache. The
				// else branch covers local, cached or non-downloadable items and reads playback
				// state from playlist.state instead of the service.
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
						&& !audioCacheService.isAvailable(audioItem.uri)) {
					if(downloadAllowed) {
						CacheItem.CacheState downloadState;
						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing. "Download and play" is also left out while the
						// item is streaming.
						boolean canDownload = audioCacheService != null
							&& (downloadState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
							&& downloadState != CacheItem.CacheState.DOWNLOADING
							&& downloadState != CacheItem.CacheState.DOWNLOADED
							&& downloadState != CacheItem.CacheState.PLAYING;
						if(canDownload) {
							if(audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(GROUP_AUDIO_DOWNLOAD_AND_PLAY, index, 0,
									R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_AUDIO_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
						}
					}
					if(audioCacheService != null
							&& audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(GROUP_AUDIO_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
						&& (streamState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING;
					if(canStream) {
						menu.add(GROUP_AUDIO_STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					// isCurrentTrack only means that the service holds this playlist and the index
					// is valid. It does not compare the index with the service's current track.
					if(!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isValidIndex(index)) {
						isCurrentTrack = false;
					}
					if(isCurrentTrack && audioService.isPlaying()) {
						menu.add(GROUP_AUDIO_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_AUDIO_STOP, index, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_AUDIO_REWIND_TO_START, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(GROUP_AUDIO_REWIND_TO_START, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if(!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isValidIndex(index)) {
						isCurrentTrack = false;
					}
					AudioService.PlaybackState state = playlist.state;
					if(!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(GROUP_AUDIO_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					if(isCurrentTrack) {
						if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(GROUP_AUDIO_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if(state != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_AUDIO_STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_AUDIO_REWIND_TO_START, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(GROUP_AUDIO_REWIND_TO_START, index, 0, R.string.audio_context_menu_rewind);
					}
					// Deleting is offered only when the cache reports the file available.
					if(audioItem != null && audioCacheService.isAvailable(audioItem.uri)) {
						menu.add(GROUP_AUDIO_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if(shareItemAllowed) {
				menu.add(GROUP_AUDIO_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586710847_91abb9514c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the "material" key to the static helper.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CHANGE_SETTINGS) {
			// We've returned with permission to change system settings, so it's OK to
			// set the ringtone (if we have write-to-external-storage permission)
			if(canWriteSystemSettings()) {
				// Once settings may be written, the request resumes through
				// setRingtoneWithPermission, which then checks storage permission.
				if(pendingRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				// Settings access was refused, so the pending request is dropped.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Play hands the service this playlist and sends PLAY for its current index,
					// or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(serviceIntent);
					
					// Track this as an analytics event using the Podcast ID as a label
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast_1586710847_91abb9514c");
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.prev) {
				// Previous and next go to the service only when it is playing this playlist.
				// Otherwise only the local current index moves and the rows redraw, and nothing
				// starts playing.
				if(isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
								show();
					}
				}
			}
			else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
								show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle) {
				if(getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if(id == R.id.indicator_repeat) {
				// Cycle between Off -> Repeat Current Song -> Repeat All Songs -> Off
				switch(getPlaylistRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist index given in onCreateItemContextMenu. An id of -1 and
		// any group not listed below go to the superclass.
		int index = item.getItemId();
		if(index != -1) {
			switch (item.getGroupId()) {
				case GROUP_AUDIO_INFORMATION:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							pendingInfoTrack = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case GROUP_AUDIO_RINGTONE:
					// When settings can already be written, the request goes straight to the
					// storage-permission step. Otherwise the write-settings screen comes first and
					// onActivityResult continues from there.
					if(setRingtoneAllowed) {
						if(canWriteSystemSettings()) {
							setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						}
					}
					break;
				case GROUP_AUDIO_NOTIFICATION:
					if(setNotificationAllowed) {
						if(canWriteSystemSettings()) {
							setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case GROUP_AUDIO_ALARM:
					if(setAlarmAllowed) {
						if(canWriteSystemSettings()) {
							setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
						}
					}
					break;
				case GROUP_AUDIO_SHARE:
					if(shareItemAllowed) {
						Intent shareIntent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null) {
								String message = describeTrack(audioItem);
								// An empty description falls back to the listening_to phrase,
								// filled with the text from AdSlotResolver.getName.
								if(message.length() == 0) {
									String musicText = AdSlotResolver.getName(this, 
										accentColor);
									message = getString(R.string.listening_to, musicText);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, 
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
								show();
						}
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case GROUP_AUDIO_DOWNLOAD_AND_PLAY:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null &&
								audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each download-and-play gets its own request code, so its pending
							// PLAY intent keeps its own index and title.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this,
								playlist, index, audioItem.title, requestCode);
							if(pendingIntent != null) {
								// The call is made directly when the cache service is bound.
								// Otherwise a DOWNLOAD intent with AUTOPLAY true carries the
								// pending intent as AUTOPLAY_INTENT.
								if(audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false,
										true, pendingIntent);
								}
								else {
									Intent serviceIntent = new Intent(
										"astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
										audioItem.uri);
									serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
									serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(serviceIntent);
								}
								// Track this as an analytics event using the Podcast ID as a label
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast_1586710847_91abb9514c");
							}
							else {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case GROUP_AUDIO_DOWNLOAD_ONLY:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null &&
								audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The same split as above, with AUTOPLAY false and no pending intent.
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false);
							}
							else {
								Intent serviceIntent = new Intent(
									"astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
									audioItem.uri);
								serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case GROUP_AUDIO_CANCEL_DOWNLOAD:
					// Cancelling needs the bound service, because there is no intent fallback
					// here.
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case GROUP_AUDIO_DELETE_DOWNLOAD:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent serviceIntent = new Intent(
									"astral.projection.essentials.dubapps.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
									audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				case GROUP_AUDIO_STREAM:
				// Stream and play take the same path; playTrackAt applies any saved progress.
				case GROUP_AUDIO_PLAY:
					playTrackAt(index);
					// Track this as an analytics event using the Podcast ID as a label
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast_1586710847_91abb9514c");
					break;
				case GROUP_AUDIO_PAUSE:
					if(audioService != null && playlist != null) {
						// Pause, stop and rewind act only when the service holds this playlist and
						// the index is valid, and they mark the service active again first.
						boolean canPause = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(index);
						if(canPause) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setActive(true);
							Intent serviceIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case GROUP_AUDIO_STOP:
					if(audioService != null && playlist != null) {
						boolean canStop = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(index);
						if(canStop) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setActive(true);
							Intent serviceIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case GROUP_AUDIO_REWIND_TO_START:
					if(audioService != null && playlist != null) {
						boolean canRewind = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(index);
						boolean refreshNeeded = false;
						// When the service holds this playlist, the player seeks to 0 and the
						// stored progress is reset. Otherwise only the stored progress is reset,
						// so the next playTrackAt receives SEEK_TO 0. The rows redraw whenever
						// something changed.
						if(canRewind) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setActive(true);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(index), 0);
							}
							refreshNeeded = true;
						}
						else {
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(index), 0);
								refreshNeeded = true;
							}
						}
						if(refreshNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1586710847_91abb9514c_activity_title);

		// The layout must already be set, since the recycler view is looked up here.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			// Fall back to the default accent color
			accentColor = AdSlotResolver.resolve(this);
		}

		boolean trackInfoRequested;
		
		// On recreation the dialog text, status text and refresh flags come back from the keys
		// written in onSaveInstanceState. trackInfoRequested is true when the dialog was showing
		// or a fetch was pending.
		if(savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoTrack != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}
			refreshProgressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshMenuItemNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}

		// Track to play automatically once the audio service is connected
		Intent intent = getIntent();
		if(intent != null) {
			// The auto-play index is read before the playlist is decided, so that refreshAdapter
			// below can use it for a playlist built directly.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from the saved file and
		// arrives later by broadcast. A non-expandable one is built from the resource arrays and
		// shown at once.
		if(!Podcast_1586710847_91abb9514c_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast_1586710847_91abb9514c_track_types, R.array.Podcast_1586710847_91abb9514c_track_files);
			if(playlistExpandable) {
				refreshMenuItemNeeded = true;
				// Accept a saved playlist up to a day old, unless track info is being restored
				loadPlaylistFile(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast_1586710847_91abb9514c/podcast_playlist_12";
				Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this,
					R.array.Podcast_1586710847_91abb9514c_track_files,
					R.array.Podcast_1586710847_91abb9514c_track_titles,
					R.array.Podcast_1586710847_91abb9514c_track_descriptions,
					R.array.Podcast_1586710847_91abb9514c_track_types);
				resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
				resourceBuilder.shuffleMode = getPlaylistShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName =
					"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// When the manager is busy, its broadcast will supply the playlist. On a first
			// creation expandability is worked out here, while recreation already restored it; an
			// expansion in progress shows the refresh progress.
			if(savedInstanceState == null) {
				refreshMenuItemNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1586710847_91abb9514c_track_types, R.array.Podcast_1586710847_91abb9514c_track_files);
			}
			if(Podcast_1586710847_91abb9514c_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, parentView);
		
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
		// fills them on every show.
		Dialog dialog = null;
		switch(id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater infoInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
				infoDialogBuilder.setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = infoDialogBuilder.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling stops the running fetch and removes the dialog, so that the next
					// showDialog builds and prepares it again. It does nothing when no task is
					// running.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if(trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingInfoTrack = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// The share item is shown as an action only when sharing is allowed, and removed
		// otherwise.
		if(shareMenuAllowed) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and any progress request made before the menu
		// existed is replayed now.
		if(refreshMenuItemNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshProgressRequested) {
				showRefreshMenuItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout parentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, parentView);
	}

	@Override
	public void onDestroy() {
		// The pending fetch is cancelled and the service reference dropped; unbinding has already
		// happened in onStop.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoTrack = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = false;
		
		switch (item.getItemId()) {
			// "Go to current track" opens the episode screen only when the service holds this
			// playlist and it has a current index; otherwise a toast says there is none.
			case R.id.goto_current_track:
				{
					if(playlist != null && audioService != null) {
						boolean matchesCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
						int index = playlist.getCurrentIndex();
						if(matchesCurrentTrack && index != -1) {
							intent = new Intent(this, Podcast_1586710847_91abb9514c_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", index);
							Podcast_1586710847_91abb9514c_PlaylistManager.setCurrentPlaylist(playlist);
						}
					}
					if(intent == null) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				handled = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so that refreshAdapter restores
				// it once the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				// Track this event in analytics (use the Podcast ID as a label)
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586710847_91abb9514c");
				Analytics.trackEvent("Podcast", "Refresh", null);
				handled = true;
				break;
			// The shuffle entries leave handled false, so they fall through to the superclass.
			case R.id.shuffle_mode_on:
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				{
					String message = "";
					// While the service is active, the text comes from its now-playing text,
					// unless that is the "no track" placeholder, followed by a space and the
					// current item's uri. For example, "Intro" gives the listening_to phrase for
					// "Intro" and then " <uri>".
					if(audioService != null && audioService.isActive()) {
						// Something is playing, so get title and URL from the
						// audio service, rather than the selected item in
						// playlist, if any
						String itemTitle = audioService.getNowPlayingText();
						if(itemTitle != null && itemTitle.length() > 0 &&
								!itemTitle.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, itemTitle);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							if(message.length() > 0) {
								message += " ";
							}
							message += audioItem.uri;
						}
					}
					else if(playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						message = describeTrack(audioItem);
					}
					if(message.length() == 0) {
						String musicText = AdSlotResolver.getName(this, accentColor);
						message = getString(R.string.listening_to, musicText);
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(shareIntent);
				}
				handled = true;
				break;
			case R.id.stop:
				{
					if(audioService != null) {
						Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;
		}

		// An intent set by any case is started here and counts as handled.
		if(intent != null) {
			startActivity(intent);
			handled = true;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The scroll position is saved on every pause, so that restoreListPosition finds it after
		// a refresh or recreation.
		saveListPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_SHOW_TRACK_INFO:
				// Runs each time the dialog is shown. The title falls back to a placeholder, and
				// each section's heading, line and text appear only when its field is non-empty.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.
						findViewById(R.id.title_text);
					if(titleTextView != null) {
						titleTextView.setText(
								(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.
						findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.
						findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.
						findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.
						findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.
						findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after layout. It lives only in
							// the description branch, so without a description the saved offset is
							// not applied.
							final ScrollView scrollView = (ScrollView) trackInfoView.
								findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				// Fetch track info on a background task: the Shoutcast 7.html
				// page for streams, the file itself otherwise
				final AudioItem trackItem = pendingInfoTrack;
				if(trackItem != null) {
					// Live streams fetch the 7.html page only when the uri differs from the last
					// bad one. Otherwise the dialog shows at once with the empty result, which
					// hides the Shoutcast section.
					if(trackItem.type.isLiveStream()) {
						if(isNewTrackHtml(trackItem.uri)) {
							pendingInfoTrack = trackItem;
							MediaListeners task = new MediaListeners(
								new Podcast_1586710847_91abb9514c$15(this, trackItem));
							trackInfoTask = task;
							task.execute(new String[]{trackItem.uri});
						}
						else {
							showTrackInfo(trackItem, PlaybackResult.empty());
						}
					}
					else {
						// The item is stored before the task starts, so a save during the fetch
						// keeps it.
						pendingInfoTrack = trackItem;
						Podcast_1586710847_91abb9514c$16 callback = new Podcast_1586710847_91abb9514c$16(this, trackItem);
						if(trackItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String url = trackItem.uri;
								// Assets are stored as folder/fileName
								String folderName = playlist.folder;
								// Asset paths join the folder and the uri: folder "audio" and uri
								// "ep1.mp3" give "audio/ep1.mp3". A null or empty folder uses the
								// uri alone.
								String assetPath = folderName != null && !"".equals(folderName) ?
									folderName + "/" + url : url;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, with the
								// item's title and description only.
								e.printStackTrace();
								trackInfoTask = null;
								pendingInfoTrack = null;
								if(mainHandler != null) {
									mainHandler.post(new Podcast_1586710847_91abb9514c$17(this, trackItem));
								}
							}
						}
						else {
							// Non-asset files are queried by uri.
							CoverArtTask task = new CoverArtTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{trackItem.uri});
						}
					}
				}
				else {
					// With no track to query, the progress dialog is removed after this method
					// returns, through the handler, and a toast says so.
					if(mainHandler != null) {
						mainHandler.post(new Podcast_1586710847_91abb9514c$18(this));
					}
					Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show "go to current track" only while this playlist is loaded in the
		// audio service and has a current track
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if(gotoCurrentTrackItem != null) {
			boolean enabled = false;
			if(playlist != null && audioService != null) {
				boolean matchesCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if(matchesCurrentTrack && index != -1) {
					enabled = true;
				}
			}
			gotoCurrentTrackItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// The request code picks the ringtone type, and the index comes from the pending pair.
		// Nothing happens unless the first result is a grant.
		switch (requestCode) {

			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		}
		// The pair is reset after every code, including those passed to the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from stop with a manager-sourced playlist, the manager's status decides the next
		// step. EXPANDED expands again from resources, SAVED reloads the file with the same
		// one-day limit as onCreate, and any other status does nothing.
		if(playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast_1586710847_91abb9514c_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is cleared again in onPause.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The keys written here match those read in onCreate. The scroll offset is written only
		// while the dialog is showing, so otherwise onCreate falls back to 0.
		if(pendingInfoTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoTrack);
		}
		outState.putString("LastBad7Html", lastBadTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressRequested);
		outState.putBoolean("NeedRefreshAction", refreshMenuItemNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is reloaded on each start, so preference changes apply on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound without being started; BIND_AUTO_CREATE creates it, and the
		// START action and player type travel in the bind intent.
		if(!audioBound && !audioBindRequested) {
			// Start and bind to audio service
			audioBindRequested = true;
			Intent serviceIntent = new Intent("astral.projection.essentials.dubapps.audio.action.START", 
				null, this, AudioService.class);
			serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// An existing cache binding only reloads the two cache files. Otherwise the service is
		// both started and bound, with BIND_IMPORTANT, so it runs on past an unbind.
		if(cacheServiceBound || cacheServiceStarted) {
			if(cacheServiceBound && audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1586710847_91abb9514c_cache.dat");
			}
		}
		else {
			// Start and bind to audio cache service
			cacheServiceStarted = true;
			Intent serviceIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}

		// Each receiver is registered only when its field is null. onStop nulls the fields after
		// unregistering, so every start registers each receiver exactly once.
		if(cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if(cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}
		
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
			intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
			intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
			intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("astral.projection.essentials.dubapps.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if(playlistExpandable) {
			// An expandable playlist is saved unless the manager is already saving or expanding.
			if(!Podcast_1586710847_91abb9514c_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if(cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Clearing the bound flags lets the next onStart bind both services again, also when a
		// bind is still pending.
		if(audioBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The adapter drops the cache before requestSave and the unbind below, so that its rows do
		// not query a service this activity no longer holds.
		if(adapter != null) {
			adapter.setCacheControl((AudioCacheControl) null);
		}
		AudioCacheService.requestSave(this, audioCacheService);
		if(cacheServiceBound || cacheServiceStarted) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if(cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so the next lookups read the current layout, and any refresh
		// progress is collapsed.
		titleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
		// A value of -1 leaves the previous toolbar colour in place.
		if(swatchRgb != -1) {
			toolbarColor = swatchRgb;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service holds this playlist, so playback of
			// another playlist does not touch this screen.
			if(!isPlayingThisPlaylist()) {
				// Ignore broadcasts from other playlist(s)
				return;
			}

			// A state change only redraws the rows; the extras it reads are not used further.
			if("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
				intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and time text, but only while a seek bar is
				// set.
				if(seekBar != null) {
					int progress = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatMillis(progress));
				}
			}
			else if("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
				// Service errors replace the title text through setStatusText, which also keeps
				// the text for recreation.
				String message = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
				if(message != null) {
					setStatusText(message);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change redraws every row, so download and play states stay current.
			if("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra(
					"astral.projection.essentials.dubapps.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			}
			else if("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				// If the deleted item is in the current playlist, then show a toast
				String fromUri = intent.getStringExtra(
					"astral.projection.essentials.dubapps.extra.FROM_URI");
				// A deletion shows a toast only when the uri belongs to this playlist.
				if(fromUri != null && fromUri.length() > 0) {
					if(playlist != null) {
						int trackIndex = playlist.indexOf(fromUri);
						if(trackIndex != -1) {
							Toast.makeText(Podcast_1586710847_91abb9514c.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
				if(fileName != null) {
					// A finished load of either cache file starts a fresh refresh and redraws the
					// list.
					if(fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast_1586710847_91abb9514c_cache.dat")) {
						startCacheRefresh();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
					"astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
				// If there's an extra containing a message, show it as a Toast
				if(errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1586710847_91abb9514c.this, errorMessage, Toast.LENGTH_LONG).
						show();
				}
			}
		}
	}

	/**
	 * Runs on a background thread and brings each playlist item's cache record in line with the
	 * files on storage and with the player. It reads the activity's fields directly, except the
	 * cache service, which it copies once at the start, and checks isCancelled before each item,
	 * so onStop can end it early.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		
		public CacheRefreshTask() {
			super();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// The cache service is copied once, so a clear in onStop does not swap it out in the
			// middle of the loop. playlist and audioService are still read from the activity.
			final AudioCacheService audioCacheService = Podcast_1586710847_91abb9514c.this.audioCacheService;
			boolean changed = false;
			if(playlist != null && audioCacheService != null) {
				// Storage availability and download permission are read once for the whole run.
				boolean externalCardAccessible = StorageUtils.isStorageAvailable();
				boolean externalCardIsRemoval = StorageUtils.isDownloadAllowed();
				
				// Iterate through the playlist and correct the cache state of
				// each item whose status is antiquated
				if(audioService != null) {
					boolean matchesCurrentTrack = playlist.isSameAs(
						audioService.getPlaylist());
					// When the service holds another playlist, each item is compared against
					// AudioItem.empty() instead of a real track.
					AudioItem currentAudioItem = matchesCurrentTrack ?
						audioService.getCurrentItem() :
						AudioItem.empty();
					int itemCount = playlist.size();
					for(int i = 0; i < itemCount; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem nextAudioItem = playlist.getItem(i);
						if(nextAudioItem != null) {
							String itemUrl = nextAudioItem.uri;
							boolean itemMatchesCurrentTrack = nextAudioItem.matches(
								currentAudioItem);
							if(audioCacheService.isDownloaded(itemUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUrl);
								// Permanent items lose that mark when their file is missing or
								// storage is unavailable. Non-permanent DOWNLOADED items become
								// permanent when the file is found and are reset to NONE
								// otherwise, and both outcomes set changed.
								if(cacheItem.permanent) {
									// Unmark permanent items whose file is gone
									boolean locallyAvailable = externalCardAccessible &&
										isFileCached(cacheItem.fileName);
									if(!locallyAvailable) {
										audioCacheService.setPermanent(itemUrl, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Confirm that the item is really available
									boolean locallyAvailable = externalCardAccessible &&
										isFileCached(cacheItem.fileName);
									if(locallyAvailable) {
										audioCacheService.setPermanent(itemUrl, true);
									}
									else {
										audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// The state is read from the cacheItem fetched before the updates
								// above.
								CacheItem.CacheState audioItemState = cacheItem.state;
								// Queued downloadable items are sent to download again when
								// downloading is allowed.
								if(externalCardIsRemoval &&
										audioItemState == CacheItem.CacheState.QUEUED) {
									if(nextAudioItem.isDownloadable() &&
											!nextAudioItem.type.isLiveStream()) {
										audioCacheService.download(
											nextAudioItem.uri, false);
									}
								}
								else if(audioItemState == CacheItem.CacheState.PLAYING ||
										audioItemState == CacheItem.CacheState.STREAMING) {
									// An item still marked playing or streaming that is not the
									// service's current track is set to STOPPED.
									if(!matchesCurrentTrack || !itemMatchesCurrentTrack) {
										// Marked as playing or streaming, but this is
										// not the current track
										audioCacheService.setStatus(
											itemUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current track's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. This happens whether or
							// not the item is downloaded.
							if(matchesCurrentTrack) {
								// Is this the currently playing AudioItem?
								if(itemMatchesCurrentTrack) {
									if(audioService.isPlaying()) {
										if(audioService.isStreaming()) {
											audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										}
										else {
											audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									}
									else if(audioService.isPaused()) {
										audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// No audio service: only verify the downloaded files
					int itemCount = playlist.size();
					for(int i = 0; i < itemCount; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem nextAudioItem = playlist.getItem(i);
						if(nextAudioItem != null) {
							String itemUrl = nextAudioItem.uri;
							if(audioCacheService.isDownloaded(itemUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUrl);
								if(cacheItem.permanent) {
									// Unmark permanent items whose file is gone
									boolean locallyAvailable = externalCardAccessible &&
										isFileCached(cacheItem.fileName);
									if(!locallyAvailable) {
										audioCacheService.setPermanent(itemUrl, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Confirm that the item is really available
									boolean locallyAvailable = externalCardAccessible &&
										isFileCached(cacheItem.fileName);
									if(locallyAvailable) {
										audioCacheService.setPermanent(itemUrl, true);
									}
									else {
										audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// AsyncTask does not call onPostExecute after a cancel. The isCancelled check adds a
			// second guard, and the rows redraw only when some state was corrected.
			Boolean changed = (Boolean) result;
			if(!isCancelled() && changed.booleanValue()) {
				// Refresh the list if any cache state was corrected
				if(recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the one this screen showed. A service with no playlist counts as a match.
				boolean matchesCurrentTrack = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap, so the new list keeps the old playlist's
				// modes or the saved preference.
				Playlist.RepeatMode playlistRepeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getPlaylistShuffleMode();
				Playlist newPlaylist = Podcast_1586710847_91abb9514c_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					// After reconciling and redrawing, the loaded list is saved, and the service
					// receives it again when it held the old one.
					applyPlaylist(playlist);
					refreshAdapter();
					
					// Save the loaded playlist
					savePlaylistFile();

					if(matchesCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if("astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if("astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// This follows the same steps as PLAYLIST_LOADED but does not save here, since
				// expandPlaylist already asked for saving after expanding; it also ends the
				// refresh progress.
				boolean matchesCurrentTrack = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode playlistRepeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getPlaylistShuffleMode();
				Playlist newPlaylist = Podcast_1586710847_91abb9514c_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					applyPlaylist(playlist);
					refreshAdapter();
					if(matchesCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshMenuItem();
			}
			else if("astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if("astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra(
					"astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING ends the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
						default:
							break;
					}
				}
			}
		}

	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("astral.projection.essentials.dubapps.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}
	
}

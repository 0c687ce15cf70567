/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request passes through setStatus, which
 * keeps the PlaylistStatus in a field and also writes it to shared preferences, so the static
 * helpers such as isLoadingOrExpanding can read progress from any context without binding to the
 * service. A successful load or expand replaces the static loadedPlaylist before its broadcast
 * goes out, and expand and save both start from that static playlist, so they report an error
 * until a load has succeeded. A cancel request is handled in onStartCommand on the main thread,
 * which flags the running loader or expander through volatile fields.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257977_PlaylistManager extends IntentService {

	/**
	 * Holds the value last passed to setStatus; broadcastError and broadcastLoadError copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so getCurrentPlaylist still returns it after the service instance has stopped itself,
	 * as an IntentService does once its queue is empty.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
	 * see them.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_LOAD =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS";
	/**
	 * Package-visible so receivers can read the playlist id from the loaded, expanded and error
	 * broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the shared preferences file that persists the status under PREF_STATUS.
	 */
	public static final String PREFS_NAME =
			"astral.projection.essentials.dubapps.Radio257977.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Radio257977_PlaylistManager() {
		super("Radio257977_PlaylistManager");
	}

	/**
	 * Returns the prefix shared by this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		// The EXTRA_ names use a different prefix, so this string doesn't match them.
		return "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored; stored strings come only from storeStatus, which
	 * writes status.name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Radio257977_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so callers need only a
	 * context, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an intent that starts this service to perform action ACTION_LOAD
	 * with the given parameters, without a maximum age for the playlist. If the
	 * service is already performing a task this action will be queued.
	 * 
	 * @param context
	 *            the context.
	 * @param filename
	 *            the name of the file from which the playlist should be read (not including the path).
	 * @return the intent.
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check, because loadPlaylist only compares ages when
		// maxAgeMillis is above zero; without this extra onHandleIntent would fall back to one
		// day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257977_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because getInstance needs the service's
		// context, which is attached before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// expander that onHandleIntent is still running; the cancel intent is then queued too, but
		// onHandleIntent has no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file (see savePlaylist), so it is left
		// unflagged; only a loader that is running or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads the playlist from the given file, if it isn't older
	 * than maxAgeMillis. maxAgeMillis is ignored if <= 0
	 * 
	 * @param filename
	 *            the filename of the playlist to be loaded (not including the
	 *            path).
	 * @param maxAgeMillis
	 *            the maximum age of the playlist (in milliseconds) that will be
	 *            loaded. If the playlist is older than the value of
	 *            maxAgeMillis, it will no longer be loaded.
	 * @return the loaded playlist or null if the playlist wasn't loaded for any
	 *         reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load began.
				// Example: savedTime 1,000, now 5,000, maxAgeMillis 3,000 gives age 4,000, above
				// the limit, so the status is STALE and null is returned.
				long dataSourceTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageOfPlaylistInMillis = dataSourceTime - loader.savedTime;
					// A negative age, meaning the saved time is later than now, also counts as
					// STALE when a limit is set.
					if (maxAgeMillis > 0 && (ageOfPlaylistInMillis < 0 || ageOfPlaylistInMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts and updates
						// loadedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 *60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, even a playlist that finished loading.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// Reached for STALE, NOT_FOUND and ERROR_LOADING; the receiver tells
							// them apart by EXTRA_STATUS.
							broadcastLoadError(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy because broadcastLoaded and broadcastExpanded replace the
				// static field.
				Playlist basedOn = loadedPlaylist;
				if (basedOn == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String idLoaded = basedOn.id;
					Playlist playlist = null;
					// Missing extras give id 0, which is not a valid resource, so getStringArray
					// below throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING
					// for it.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basedOn.id);
						return;
					} else if (basedOn != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basedOn.id, basedOn.title);
							if (expander != null) {
								String[] urls = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// Copies the position and play modes so the expanded playlist
								// resumes where the old one was.
								expander.currentIndex = basedOn.getCurrentIndex();
								expander.activityClassName = basedOn.activityClassName;
								expander.repeatMode = basedOn.repeatMode;
								expander.shuffleMode = basedOn.shuffleMode;
								playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand makes this branch report
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idLoaded);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, idLoaded);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist before expansion, while receivers get
						// the id of the new one.
						AudioService.onPlaylistExpanded(basedOn);
						broadcastExpanded(playlist);
						// Runs after broadcastExpanded, so loadedPlaylist already points to the
						// expanded playlist when it is written.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is currently loaded; savePlaylist reports ERROR_SAVING when
				// nothing is.
				setStatus(PlaylistStatus.SAVING);
				Playlist basedOn = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(basedOn, filename);
			}
		}
	}

	private void savePlaylist(Playlist basedOn, String filename) {
		if (basedOn == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so onDestroy can see that a save is in progress through the
			// status.
			loader = new Playlist.PlaylistLoader(basedOn);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first, so a broadcast sent after this call carries the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus in another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist loaded) {
		if (loaded != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
			loadedPlaylist = loaded;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			broadcastManager.sendBroadcast(intent);

		}
	}

	/**
	 * Carries the status so receivers can tell a stale playlist from a missing or unreadable file.
	 */
	private void broadcastLoadError(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when known, so receivers must allow for either extra
	 * being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Replaces loadedPlaylist with the expanded one, so later save or expand requests start from
	 * it.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);

		}
	}
}

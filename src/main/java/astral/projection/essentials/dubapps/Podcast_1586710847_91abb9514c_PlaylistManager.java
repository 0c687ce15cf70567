/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * keeps the result in the static currentPlaylist and reports each outcome through local
 * broadcasts. Each step records its progress with setStatus, which updates a volatile field and a
 * private SharedPreferences entry, so the static readStatus helpers can query progress without a
 * service instance. A cancel intent is caught in onStartCommand on the main thread, where it sets
 * the cancelled flag and cancels the active loader or expander so the running onHandleIntent sees
 * it. Expanding and saving work on currentPlaylist, so a load or setCurrentPlaylist must come
 * first.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1586710847_91abb9514c_PlaylistManager extends IntentService {

	/**
	 * Read by broadcastError and the NOT_LOADED broadcast, so setStatus must be called before
	 * sending; volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader or saver; load and save each replace it, and onStartCommand and
	 * onDestroy read it to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets it and nothing here clears it, so once set every later load or
	 * expand on this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Full names come from BASE plus these suffixes, so BASE + ACTION_LOAD equals
	 * getActionPrefix() + "action.LOAD".
	 */
	private static final String ACTION_LOAD = ".PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = ".PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ".PlaylistManager.action.SAVE";
	private static final String BROADCAST_LOADED = ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ".PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_EXPANDED = ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String EXTRA_FILENAME = ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = ".PlaylistManager.extra.STATUS";
	/**
	 * Milliseconds; a value of zero or below turns the staleness check in loadPlaylist off.
	 */
	static final String EXTRA_MAX_AGE = ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Extras are keyed on the package, actions and broadcasts on BASE
	private static final String PACKAGE = "astral.projection.essentials.dubapps";
	private static final String BASE = PACKAGE + ".Podcast_1586710847_91abb9514c";
	/**
	 * Static, so it outlives the service and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private static final String PLAYLIST_PREFS = BASE + ".PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public Podcast_1586710847_91abb9514c_PlaylistManager() {
		super("Podcast_1586710847_91abb9514c_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, so the file loads however old it is; without
	 * the extra onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(BASE + ACTION_LOAD, null, context, Podcast_1586710847_91abb9514c_PlaylistManager.class);
		intent.putExtra(PACKAGE + EXTRA_FILENAME, filename);
		intent.putExtra(PACKAGE + EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, cancelled, failed or unreadable. Only stale,
	 * missing, failed and IOException set a status here; a cancelled read leaves the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age runs to when loading began; for
				// example maxAge 86400000 and a save 90000000 ms earlier gives STALE, and a save
				// time in the future gives a negative age, which is also STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.savedTime;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// AudioService is told here, before onHandleIntent stores the playlist in
					// currentPlaylist.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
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

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			// Values are written with name() in putStatus, so they round-trip; a string that
			// matches no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return BASE + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input gives ERROR_SAVING and an error broadcast that carries the filename
		// only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saver goes into the shared loader field while the status is SAVING, and
			// onDestroy skips cancelling it in that state.
			loader = new Playlist.PlaylistLoader(playlist);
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

	private void setStatus(PlaylistStatus status){
		// commit writes synchronously, so readStatus on another thread sees the new value once
		// this returns.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BASE + BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PACKAGE + EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String statusKey, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BASE + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, which is why every caller sets an error status
		// first.
		intent.putExtra(PACKAGE + EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PACKAGE + EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(PACKAGE + EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below read the stored status rather than the field, so they work
	 * from any component without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A save in progress is left running; only a pending or running load is marked cancelled.
		if (status!= PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((BASE + ACTION_LOAD).equals(action)) {
				// Set before the filename check, so isLoadingOrExpanding is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PACKAGE + EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(PACKAGE + EXTRA_MAX_AGE,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                    return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The cancel check comes before the playlist check, so a playlist read just before
				// a cancel is dropped and currentPlaylist keeps its old value.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BASE + BROADCAST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so a receiver that calls
						// getCurrentPlaylist gets the new playlist.
						Podcast_1586710847_91abb9514c_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(PACKAGE + EXTRA_FILENAME, filename);
						broadcast.putExtra(PACKAGE + EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BASE + BROADCAST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					broadcast.putExtra(PACKAGE + EXTRA_STATUS, status.name());
					broadcast.putExtra(PACKAGE + EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
            } else if ((BASE + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding builds on whatever playlist was current; with none, the last branch
				// reports ERROR_EXPANDING with no filename or id.
				Playlist previousPlaylist = currentPlaylist;

				if (previousPlaylist != null) {
					String previousPlaylistId = previousPlaylist.id;
					// Each resource id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra(PACKAGE + EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PACKAGE + EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PACKAGE + EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PACKAGE + EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PACKAGE + EXTRA_FILENAME);
					// Saving follows only when the extra is true and the filename is not the empty
					// string.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(PACKAGE + EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
						return;
					} else {
						if (previousPlaylist != null) {
							Resources res = getResources();
							if (res != null){
								// The expander starts from the previous playlist's id and title
								// and copies its other metadata, so only the tracks come from the
								// four resource arrays.
								expander = new Playlist.PlaylistExpander(previousPlaylist.id,
										previousPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.author = previousPlaylist.author;
									expander.artwork = previousPlaylist.artwork;
									expander.description = previousPlaylist.description;
									expander.link = previousPlaylist.link;
									expander.activityClassName = previousPlaylist.activityClassName;
									playlist = expander.expand(files, titles,
											descriptions,trackTypes).build();
								}
							}
						}
					}

					// reached after a cancelled expansion as well, with no expanded playlist
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the previous playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(previousPlaylist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BASE + BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast_1586710847_91abb9514c_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(PACKAGE + EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, moving the status from EXPANDED to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if ((BASE + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(PACKAGE + EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if ((BASE + ACTION_CANCEL).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the queue, so a cancel reaches a
		// request already running in onHandleIntent; super still queues the cancel intent, which
		// onHandleIntent ignores.
		if ((intent != null) && ((BASE + ACTION_CANCEL).equals(intent.getAction()))){
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which also
 * writes the status name to SharedPreferences so that other components can poll it with readStatus
 * and its helpers. A load reads a file with a Playlist.PlaylistLoader and checks its saved time
 * against a maximum age. An expand builds a new playlist from the static currentPlaylist and four
 * string-array resources, and may then save it. A cancel request is caught in onStartCommand
 * before it is queued, and it flags whichever loader or expander the instance currently holds.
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

public class Podcast_1586717375_dabaf3fb61_PlaylistManager extends IntentService {

	// Action prefix
	final private static String ACTION_PREFIX = "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.";

	// IntentService actions
	final private static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	final private static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final private static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	
	// Broadcast actions
	final private static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final private static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final private static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final private static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final private static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras
	final private static String EXTRA_MAX_AGE_MILLISECS = "astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = "astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final private static String EXTRA_FILENAME = "astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME";
	final private static String EXTRA_PLAYLIST_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.PLAYLIST_ID";
	final private static String EXTRA_STATUS = "astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS";
	final private static String EXTRA_FILES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the SharedPreferences file where setStatus stores the status name under
	 * PREFS_STATUS; it is package-visible so that readStatus can open it from any context.
	 */
	final static String PREFS_NAME = "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager";
	final static String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist; it is
	 * set only when a load or expand is broadcast, and expand and save both take their input from
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Last status passed to setStatus; its name is sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, so onDestroy and a cancel act on whichever of those
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Podcast_1586717375_dabaf3fb61_PlaylistManager() {
		super(Podcast_1586717375_dabaf3fb61_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is the one that savePlaylist wrapped around the playlist, so it
		// is left alone to let the write finish; a loader is cancelled by setting cancelReason,
		// while an expander is cancelled by calling cancel().
		if (status != PlaylistStatus.SAVING) {
			// Before destroyed, have to cancel the existing loader, if any.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// Before destroyed, have to cancel the existing expander, if any.	
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}	
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename != null)
					&& (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);	
					// The local flag hides the field; it counts as cancelled if the service flag
					// is set, if the loader flagged itself, or if an expander left over from an
					// earlier expand in this instance was cancelled.
					final boolean cancelled =
						(((this.cancelled)
						|| ((loader != null) && loader.isCancelled()))
						|| ((expander != null) && expander.isCancelled()));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Notify caller that the loading operation is cancelled
						broadcastError(filename, null);
					} else {
						// A null playlist here covers STALE, NOT_FOUND and ERROR_LOADING, which
						// loadPlaylist has already set, so receivers tell those cases apart by
						// EXTRA_STATUS.
						if (playlist != null) {
							// Notify observers playlist has been loaded
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// Notify observers playlist was not loaded.
							final Intent intentError = new Intent();
							intentError.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intentError.addCategory(Intent.CATEGORY_DEFAULT);
							intentError.putExtra(EXTRA_STATUS, status.name());
							intentError.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(intentError);
						}
					}
				} else {
					// A null or empty filename never reaches the loader; when it is null, the
					// error broadcast carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Notify caller of error due to incorrect filename
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only after a successful load or expand in this process, or after
				// a call to setCurrentPlaylist, has filled the static field.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing ID stays 0, which is not a valid resource ID, so getStringArray
					// below throws for it; callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it, ending in
					// ERROR_SAVING plus an error broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// Because the service flag is never cleared, every expand handled by this
					// instance after a cancel ends here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Held in the field so that onDestroy and a cancel can call
								// cancel() on it while expand() runs; the remaining display fields
								// are copied from the source playlist.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.activityClassName = playlist.activityClassName;
									expander.artwork = playlist.artwork;
									expander.subtitle = playlist.subtitle;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// After the build, only the expander's own flag is checked, not the service
					// flag.
					final boolean cancelled =
							((expander != null) && expander.isCancelled());
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							// AudioService is told before broadcastPlaylistExpanded swaps in the
							// new playlist as currentPlaylist.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {
								broadcastPlaylistExpanded(newPlaylist);
							}
							// Saving then moves the status through SAVING to SAVED or
							// ERROR_SAVING, replacing EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Notify caller that the playlist could not be expanded
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Notify caller of error due to no playlist to expand.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				// savePlaylist itself reports ERROR_SAVING when the filename or the current
				// playlist is missing.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which flags the same loader and expander again.
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still passed on to be queued; a cancel then does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Creates the Loading Intent.
	 */
	static Intent createLoadIntent(Context contextWrapper, String filename) {
		final Intent result = new Intent(
				ACTION_LOAD_PLAYLIST,
				null,
				contextWrapper,
				Podcast_1586717375_dabaf3fb61_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load is cancelled, the result stays null and the status stays LOADING.
				// If it fails, the result stays null and the status becomes ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// For example, savedTime one hour before now gives an age of 3600000 ms, which
					// is under the 86400000 ms default and counts as fresh; a savedTime in the
					// future gives a negative age, which is stale unless maxAge is 0 or less.
					final long age = now - loader.savedTime;
					// Check if the playlist we loaded is of sufficient freshness
					final long maxAge = maxAgeMillisecs;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						// Fresh enough. Use it.
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(result);
					} else {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}	
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Fallthrough to return null
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	    
		}
		return result;
	}
	
	/**
	 * The field and the stored value are updated together; commit() writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Reads the stored status, which stays in place until the next setStatus, so it still reports
	 * a state left behind by a service that has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		final PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper w) {
		final PlaylistStatus status = readStatus(w);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The loader field is replaced by one that wraps the playlist, and the status is set to
	 * SAVING, which is what makes onDestroy leave this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		final boolean filenameFound = (filename != null) && (!"".equals(filename));
		if (filenameFound && (playlist != null)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}	
		}
		// Every failure path ends here: a missing filename, a missing playlist, or an IOException
		// from the write.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The current status is always attached, so receivers tell cancellation apart from errors by
	 * EXTRA_STATUS rather than by the action.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentError = new Intent();
		intentError.setAction(ACTION_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intentError);
	}
	
	private void broadcastSaved(String filename) {
		final Intent intentSaved = new Intent();
		intentSaved.setAction(ACTION_PLAYLIST_SAVED);
		intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentSaved.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intentSaved);	
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intentLoaded = new Intent();
			intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
			intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before the broadcast goes out, so a receiver that calls
			// getCurrentPlaylist gets this playlist.
			setCurrentPlaylist(playlist);
			intentLoaded.putExtra(EXTRA_FILENAME, filename);
			intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intentLoaded);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			final Intent intentExpanded = new Intent();
			intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
			intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(newPlaylist);
			intentExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			localBroadcastManager.sendBroadcast(intentExpanded);
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast_1586717375_dabaf3fb61_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper w) {
		return readStatus(w) == PlaylistStatus.EXPANDING;
	}
}

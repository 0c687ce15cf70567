/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a saved playlist file
 * and keeps it only if it is young enough, an expand intent rebuilds the current playlist from
 * four string-array resources and may save it, and a save intent writes the current playlist to a
 * file. Load leaves its result in the static currentPlaylist, which expand and save read, so a
 * load must come before them. Each step records a PlaylistStatus both in the volatile field and in
 * shared preferences, so the static is* helpers can report progress to other components. Outcomes
 * go out as local broadcasts, and a cancel intent is acted on in onStartCommand, on the main
 * thread, by flagging the running loader or expander.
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

public class Podcast_1586718069_a6a31fa8f1_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * This prefix lacks the Podcast_1586718069_a6a31fa8f1 segment that ACTION_PREFIX has, so
	 * extras and actions use different namespaces.
	 */
	public static final String EXTRA_PREFIX = "astral.projection.essentials.dubapps.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives one service instance: load sets it, expand reads and replaces it,
	 * save reads it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Reused for both loading and saving, so onDestroy and onStartCommand may see whichever of the
	 * two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel intent and never reset, so once it is set, every later load in this
	 * instance ends as CANCELLED_LOADING and every later expand as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled = false;

	public Podcast_1586718069_a6a31fa8f1_PlaylistManager() {
		super("Podcast_1586718069_a6a31fa8f1_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Podcast_1586718069_a6a31fa8f1_PlaylistManager.class
		);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 reaches loadPlaylist as a non-positive limit, so a load started from this
		// intent accepts a saved playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when it loaded and was young enough, and otherwise null, leaving
	 * the reason in status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before the load, so the age does not include the time spent
				// reading. With a 24-hour limit, a playlist saved 2 hours earlier has an age of
				// 7200000 ms and becomes FRESH, while one saved 30 hours earlier becomes STALE.
				final long dateNow = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, no status is set here. The status stays LOADING
				// until the caller decides. A failed load sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = dateNow - loader.savedTime; 
					// A non-positive max age accepts a playlist of any age.
					if(maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Reads the status persisted by saveStatusPref from the same preferences file, opened in mode
	 * 0 (private), and returns UNKNOWN when no step has stored one yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = 
				contextWrapper.getSharedPreferences(
						"astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager", 
						0);
		if(settings != null && settings.contains(PREF_KEY_STATUS)) {
			playlistStatus = 
					PlaylistStatus.valueOf(
							settings.getString(
									PREF_KEY_STATUS, 
									PlaylistStatus.UNKNOWN.name() ));
		} 
		return playlistStatus; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
      // A loader that is saving is not flagged, so a save in progress can finish while the service
      // is being destroyed.
      if(status != PlaylistStatus.SAVING 
    		  && loader != null 
    		  && (loader.isRunning() || loader.isPending())) 
      {
    	  loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      }
      if(expander != null && (expander.isRunning() || expander.isPending())) {
    	  expander.cancel();
      }
	  super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// onHandleIntent handles one intent at a time on the worker thread, so load, expand and
		// save never overlap within one service instance.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, 
								86400000L	// 24 hrs 60 min 60 sec 1000 millisec
						);
				// An empty or missing filename fails at once with ERROR_LOADING and a
				// BROADCAST_ERROR that carries no filename.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlayLst = loadPlaylist(filename, maxAgeMillis);
					// This check follows the load, so a cancel that arrives mid-load replaces
					// whatever status loadPlaylist set with CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(loadedPlayLst != null) {
							if(loadedPlayLst != null) {
								   final Intent broadcast = new Intent();
								   broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								   // The loaded playlist becomes current only on success, so a
								   // failed or stale load leaves the previous currentPlaylist in
								   // place.
								   currentPlaylist = loadedPlayLst;
								   broadcast.putExtra(EXTRA_FILENAME, filename);
								   broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlayLst.id);
								   broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    // Carries the status set by loadPlaylist: STALE, NOT_FOUND or
						    // ERROR_LOADING.
						    broadcast.putExtra(EXTRA_STATUS, status.name());
						    broadcast.putExtra(EXTRA_FILENAME, filename);
						    broadcastManager.sendBroadcast(broadcast);
						}
					} 
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				// Expanding needs a playlist left by an earlier load or by setCurrentPlaylist;
				// without one it fails with ERROR_EXPANDING.
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// The four resource ids default to 0, so an expand intent must carry all of
					// them, naming string-array resources.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test, because only the empty string is
					// excluded; with save requested, savePlaylist then fails with ERROR_SAVING.
					final boolean save =
							!"".equals(saveFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						final Resources res = getResources();
						if(res != null) {
							expander = 
									new Playlist.PlaylistExpander(
											playlist.id, 
											playlist.title);
							if(expander != null) {
							    final String[] titles = res.getStringArray(titlesResId);
							    final String[] descriptions = res.getStringArray(descriptionsResId);
							    final String[] files = res.getStringArray(filesResId);
						        final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
						        // The expander copies the playlist's title, author, description,
						        // artwork and activity class, so the expanded playlist keeps the
						        // metadata and only the tracks come from the resource arrays.
						        expander.title = playlist.title;
						        expander.author = playlist.author;
						        expander.description = playlist.description;
						        expander.artwork = playlist.artwork;
						        expander.activityClassName = playlist.activityClassName;
								expandedPlaylist = 
										expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							   final Intent broadcast = new Intent();
							   broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							   // The expanded playlist replaces currentPlaylist before the
							   // broadcast is sent, so a receiver that calls getCurrentPlaylist
							   // gets the new one.
							   currentPlaylist = expandedPlaylist;
							   broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							   broadcastManager.sendBroadcast(broadcast);
						}
						if(save) {
							savePlaylist(expandedPlaylist, saveFileName);
						}		
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Save runs on whatever currentPlaylist is at this moment; savePlaylist sets
				// SAVING again before writing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Shared by ACTION_SAVE and save-after-expand; it rejects a null playlist and a null or empty
	 * filename with ERROR_SAVING before any file is written.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if(playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save goes through a new loader stored in the loader field, which lets onDestroy
			// recognise a save by the SAVING status and leave it alone.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		 	}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled  = true;
				if(loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
    	    	// The cancel intent is still passed to super below and reaches onHandleIntent,
    	    	// where it does nothing.
    	    	stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * The status is written to the field and committed to preferences together, so the static
	 * readers and the broadcasts always report the same value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(PREF_KEY_STATUS, newStatus);
	}

	private void saveStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = 
				getSharedPreferences(
						"astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1.PlaylistManager", 
						0);
		if(settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
			    editor.putString(key, status.name());
			    // commit writes synchronously, so the new status is stored before the step's
			    // broadcast goes out.
			    editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String playlistFilename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	/**
	 * The current status name goes with every error, so a receiver can tell which stage failed;
	 * the filename and id are added only when they are known.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		   final Intent broadcast = new Intent();
		   broadcast.setAction(BROADCAST_ERROR);
		   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		   broadcast.putExtra(EXTRA_STATUS, status.name());
		   if(playlistFileName != null) {
			   broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		   }
		   if(playlistId != null) {
			   broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		   }
		   broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playList) {
		currentPlaylist = playList;
	}
	
	/**
	 * These helpers read the persisted status, so they work without a reference to the service
	 * instance and also report the last stored value after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}

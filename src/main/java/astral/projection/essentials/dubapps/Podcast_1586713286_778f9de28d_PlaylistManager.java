/*
 * Runs playlist load, expand and save requests, which arrive as intents and are handled one at a
 * time on the service's worker thread in onHandleIntent; a cancel request is acted on in
 * onStartCommand on the main thread as soon as it arrives. Load, expand and save record each
 * PlaylistStatus both in the volatile status field and in private shared preferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can query progress without a service
 * instance. The static currentPlaylist links the steps: a successful load or expansion replaces
 * it, and expand and save read it, so an expand or save needs a playlist set by an earlier load,
 * expansion or setCurrentPlaylist. Outcomes go out as local broadcasts whose actions start with
 * PREFIX, and error broadcasts carry the status name set just before them.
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
 * Loads, expands and saves playlists in the background. The last status is kept
 * in shared preferences and the results are sent as local broadcasts.
 *
 * When no maximum age is given with a load request, playlists older than 24 hours
 * are treated as stale.
 */
public class Podcast_1586713286_778f9de28d_PlaylistManager extends IntentService {
    /**
     * Shared prefix of the four request actions and the five broadcast actions; getActionPrefix
     * hands it to other classes.
     */
    private static final String PREFIX = "astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.";
    /**
     * The status lives under a single key in this private preferences file and each setStatus
     * overwrites it, so only the latest status is kept.
     */
    private static final String PREFS_NAME = "astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = PREFIX + "broadcast.ERROR";

    /**
     * Mirrors the persisted status for this instance; volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String EXTRA_PREFIX = "astral.projection.essentials.dubapps.PlaylistManager.extra.";

    // Filename of the playlist file
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * When this extra is absent, onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS; 0 or a negative
     * value turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // ID of the playlist
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Resource IDs of the string arrays read during expansion; each defaults to 0 when its extra
     * is missing and is passed unchanged to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can reach
     * the loader or expander that the worker thread is using and cancel it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared, so once it is set every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method relies on it being set.
     */
    private LocalBroadcastManager broadcaster;

    public Podcast_1586713286_778f9de28d_PlaylistManager() {
        // IntentService gives this name to its worker thread.
        super("Podcast_1586713286_778f9de28d_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file
     * without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so it starts only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586713286_778f9de28d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the staleness check off, unlike an intent without this extra, which gets the
        // 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from a file and updates the associated playlist status.
     * If maxAgeMillis is positive, the playlist is not loaded when it was saved
     * more than maxAgeMillis ago or its saved time lies in the future.
     *
     * @param filename             the filename of the playlist
     * @param maxAgeMillis         the maximum age of the playlist, or 0 for no limit
     * @return instance of the playlist loaded from the file, or null if the
     * file cannot be found or read, is stale, or loading was stopped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading starts so that a cancel request arriving meanwhile
        // can mark this loader.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Captured before the load so that age is measured from when loading began.
                long loadStartTime = System.currentTimeMillis();
                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Positive when the file was saved in the past. With the 86400000 ms default,
                    // a save 25 hours earlier gives 90000000 and STALE, while a save 1 hour
                    // earlier gives 3600000 and FRESH.
                    long timeDiff = loadStartTime - fileLoader.savedTime;

                    // Only succeed if it hasn't expired since last saved or file
                    // modified time was set into the future.
                    if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh load, and before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!fileLoader.isCancelled()) {
                    // Reached only when the loader failed without being cancelled; a cancelled
                    // load leaves LOADING in place for onHandleIntent to replace with
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass, which is what keeps a missing file apart from a read error in
                // the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null unless the file loaded and passed the age check.
        return playlist;
    }

    /**
     * Reads last saved status in shared preferences. May not be accurate.
     * @return last saved status of PlaylistManager or UNKNOWN if shared preferences
     * does not contain any status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            // The default is never used because contains was checked first; valueOf throws
            // IllegalArgumentException if the stored text is not a PlaylistStatus name.
            String status = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            statusEnum = PlaylistStatus.valueOf(status);
        }
        return statusEnum;
    }

    /**
     * Request and broadcast actions all begin with this prefix, so receivers can match them by it.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file and broadcasts the result
     * @param playlist a playlist to save
     * @param playlistFilename the filename to save as
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // error report below.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the fileLoader field, and because status is SAVING, onDestroy leaves this
            // save unmarked.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Covers both skipped input and an IOException; the error broadcast carries ERROR_SAVING
        // and the filename if there is one.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Field and preference change together: the field feeds this instance's broadcasts and the
        // preference feeds the static readers.
        status = newStatus;
        writeStatusPref(STATUS_PREF_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates or adds value for a key in shared preferences for this service
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes to disk before returning, on whichever thread set the status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers set the failure status before calling; a failed
        // save, for example, broadcasts ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper activity
     * @return true if loading or expanding a playlist, else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it works without a service instance
        // and reflects the last write by any instance.
        PlaylistStatus statusEnum = readStatus(contextWrapper);
        return statusEnum == PlaylistStatus.LOADING || statusEnum == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper activity
     * @return true if saving or expanding a playlist, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusEnum = readStatus(contextWrapper);
        return statusEnum == PlaylistStatus.SAVING || statusEnum == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusEnum = readStatus(contextWrapper);
        return statusEnum == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked when the service is destroyed, but a pending or running
        // load is.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Extracts the action and data from the intent and then loads, expands and/or saves the
     * playlist. Also provides feedback to all listeners, broadcasting an intent depending on the
     * result of the operation.
     *
     * @param intent an action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default, while createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename is reported through the error broadcast, not the
                // not-loaded one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any cancellation, whether from the flag, the loader or an expander left from
                    // an earlier request, wins over the load result, even a successful one.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist changes only after a load that was neither
                                // cancelled nor failed.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                            // loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load, expansion or
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistID = playlist.id;

                    Playlist expandedPlaylist = null;

                    // String array resources with the files, titles, descriptions and track types
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to the empty string, so a set save flag without
                    // a filename still leads to savePlaylist, which then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel received earlier skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that onStartCommand or
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileUrlPrefixes = resources.getStringArray(filesResID);
                                String[] themeDirs = resources.getStringArray(titlesResID);
                                String[] descThemeDirs = resources.getStringArray(descsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.activityClassName = playlist.activityClassName;

                                // expand and build run on this worker thread; a cancel arriving
                                // meanwhile is detected afterwards through expander.isCancelled.
                                expandedPlaylist = expander.expand(fileUrlPrefixes, themeDirs, descThemeDirs, trackTypes).build();
                            }
                        }
                    }

                    if (cancelled) {
                        // cancellation was already reported above
                    } else if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            // The expanded playlist replaces the shared one only on this path,
                            // after EXPANDED is persisted.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving comes after the expanded broadcast, so PLAYLIST_EXPANDED is
                            // sent before PLAYLIST_SAVED or the save error.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, savePlaylistFilename);
                            }
                        } else {
                            // Reached when no expanded playlist was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker thread is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                // later loads and expansions report cancellation
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the marking of any
                // pending or running loader and expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}

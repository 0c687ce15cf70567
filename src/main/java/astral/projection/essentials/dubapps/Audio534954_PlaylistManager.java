/*
 * Runs playlist work (loading a saved playlist file, expanding the current playlist from
 * string-array resources, and saving it) one request at a time on the IntentService worker thread,
 * driven by action intents. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so the static isLoadingOrExpanding-style helpers can report progress to other
 * components without a running instance. Results go out as local broadcasts carrying the file
 * name, playlist id or status name. The loaded or expanded playlist is kept in a static field, and
 * expanding works on whatever that field holds, so a load or setCurrentPlaylist must come first.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the running loader
 * or expander.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import astral.projection.essentials.dubapps.Playlist.PlaylistExpander;
import astral.projection.essentials.dubapps.Playlist.PlaylistLoader;
import astral.projection.essentials.dubapps.Playlist.PlaylistLoader.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio534954_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below begins with this prefix, so getActionPrefix lets
     * receivers match them by prefix; the extra keys use a different prefix and do not.
     */
    private static final String ACTION_PREFIX = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.";

    private static final String ACTION_LOAD = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.ERROR";

    /**
     * Senders and receivers must use these exact keys for the intent extras.
     */
    private static final String EXTRA_FILENAME = "astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREF_NAME = "astral.projection.essentials.dubapps.Audio534954.PlaylistManager";
    private static final String PM_PREF_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast send its name, so it must be set before they are
     * called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, flag these while the
     * worker thread uses them; each new load, save or expansion replaces the reference.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Static, so it outlives any one service instance; a load or expansion replaces it, and an
     * expansion or save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel intent in onStartCommand and not cleared anywhere here, so later loads
     * and expansions on this instance report as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Max age is zero hours, 0 ms, which loadPlaylist treats as no age limit, so a playlist loaded
     * through this intent is never judged stale.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio534954_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.HOURS.toMillis(0));
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * that has a context.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME,
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            // No stored status yet yields UNKNOWN.
            if (!sharedPrefs.contains(PM_PREF_KEY_STATUS)) return status;
            String stateName = sharedPrefs.getString(PM_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            // The stored value is the enum constant's name as written by putStatus.
            status = PlaylistStatus.valueOf(stateName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh enough; every
     * other outcome returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAge) {

        Playlist playlist = null;

        // Replacing the field lets onDestroy and a cancel intent reach this loader while it runs.
        loader = new PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled load returns null without changing the status, so it stays LOADING;
                // a failed one sets ERROR_LOADING. onHandleIntent then reports a cancel or a
                // not-loaded broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {

                    // For example, with maxAge 86,400,000 ms (one day) and a playlist saved
                    // 90,000,000 ms before now, age exceeds maxAge and the status becomes STALE; a
                    // saved time later than now gives a negative age and is also stale.
                    long age = now - loader.savedTime;

                    // A non-positive maxAge accepts a saved playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // The status turns FRESH only after conversion succeeds, and AudioService
                        // is told after that.
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    /**
     * A null playlist or a null or empty file name ends with ERROR_SAVING and an error broadcast
     * without touching the file system.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // The save goes through a loader built from the playlist; while the status is SAVING,
            // onDestroy leaves this loader alone so the write can finish.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);

                } catch (IOException e) {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the field is assigned first so a
     * broadcast sent right after carries the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PM_PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast always carries the current status name; the file name and playlist id are
     * added only when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is on disk before the next step or broadcast on
     * the worker thread.
     */
    private void putStatus(final String key, final PlaylistStatus status) {

        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {

            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());

                editor.commit();
            }

        }

    }

    /**
     * The name given to the superclass labels the worker thread.
     */
    public Audio534954_PlaylistManager() {
        super("Audio534954_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status; a status left as LOADING, EXPANDING or SAVING by an
     * instance that stopped mid-work stays reported until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created here because every broadcast method needs it and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A loader still in use while the service is torn down is flagged cancelled unless it is
        // saving; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason = CancelReason.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Runs on the worker thread, so one action finishes before the next queued intent starts.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the file name check so readStatus reports LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is one day, 86,400,000 ms; createLoadIntent
                // always supplies 0 instead.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

                if (fileName == null || "".equals(fileName)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {

                    final Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);

                    // Any of these three flags turns the result into CANCELLED_LOADING, even when
                    // a playlist was returned.
                    if (cancelled
                            || ((loader != null && loader.isCancelled()))
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else {

                        // Here the status explains the failure: STALE, NOT_FOUND or ERROR_LOADING,
                        // set in loadPlaylist.
                        if (playlist == null) {

                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(intent2);

                        } else {

                            if (playlist != null) {

                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, fileName);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Set before checking for a current playlist, so even a failed expansion passes
                // through EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // A local copy keeps this expansion on one playlist even if setCurrentPlaylist is
                // called from another thread meanwhile.
                final Playlist currPlaylist = currentPlaylist;

                String playlistId = null;

                if (currPlaylist != null) {

                    playlistId = currPlaylist.id;

                    // All four string-array ids must be supplied by the sender; a missing one
                    // reads as 0, which is not a valid resource id.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty file name turns off saving even when the flag is true; a null file
                    // name does not, and then savePlaylist ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expansion without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;

                    } else {

                        if (currPlaylist != null) {

                            Resources res = getResources();

                            if (res != null) {

                                expander = new PlaylistExpander(currPlaylist.id, currPlaylist.title);

                                if (expander != null) {

                                    String[] fileNames = res.getStringArray(fileResId);
                                    String[] titles = res.getStringArray(titleResId);
                                    String[] descriptions = res.getStringArray(descrResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expanded playlist takes its id, title and metadata from
                                    // the current one and only its tracks from the resources.
                                    expander.description = currPlaylist.description;
                                    expander.artist = currPlaylist.artist;
                                    expander.album = currPlaylist.album;
                                    expander.artwork = currPlaylist.artwork;
                                    expander.activityClassName = currPlaylist.activityClassName;

                                    playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told with the pre-expansion playlist;
                            // currentPlaylist is replaced by the expanded one only below, just
                            // before the broadcast.
                            AudioService.onPlaylistExpanded(currPlaylist);

                            if (playlist != null) {

                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }

                            // When saving follows, the status goes EXPANDED, then SAVING, then
                            // SAVED or ERROR_SAVING, each with its own broadcast.
                            if (saveAfterExpanding) savePlaylist(playlist, fileName);

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding with no current playlist fails at once, and the error broadcast
                    // has no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so
     * a cancel reaches work already running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // The flag also catches work that has not yet created its loader or expander.
                cancelled = true;

                if (loader != null) {
                    loader.cancelReason = CancelReason.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which flags the loader and expander
                // again.
                stopSelf();

            }

        }

        // Every intent, cancels included, is still queued for onHandleIntent, where a cancel does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

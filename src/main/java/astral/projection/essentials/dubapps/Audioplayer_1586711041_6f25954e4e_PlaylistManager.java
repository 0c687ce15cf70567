/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status in a field and also writes it to SharedPreferences, so the static helpers can read it
 * without a running instance. Load stores its result in the static currentPlaylist. Expand and
 * save both start from that playlist, so a load must succeed before they can do anything. Cancel
 * requests are caught in onStartCommand on the main thread and set flags that the worker checks
 * between steps.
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
public class Audioplayer_1586711041_6f25954e4e_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared, so once a cancel arrives every later load or
     * expand in this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with any caller of
     * getCurrentPlaylist; replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for every load and save, so the cancel paths only ever reach the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent built
     * without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586711041_6f25954e4e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_PREFIX = "astral.projection.essentials.dubapps.Audioplayer_1586711041_6f25954e4e.PlaylistManager.";
    private static final String PREFS_NAME = "astral.projection.essentials.dubapps.Audioplayer_1586711041_6f25954e4e.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Broadcast actions
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Start actions.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras.
     */
    private static final String EXTRA_PREFIX = "astral.projection.essentials.dubapps.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Audioplayer_1586711041_6f25954e4e_PlaylistManager() {
        super("Audioplayer_1586711041_6f25954e4e_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load succeeds and its age fits the bound, otherwise null
     * with the reason left in status; a cancelled loader sets no status here, and onHandleIntent
     * reports it. Example: maxAgeMillis 86400000 with savedTime two days back gives ageMillis
     * 172800000, which is too old, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the call and not
                // from when reading ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.savedTime;
                    // A negative age (savedTime later than now) counts as stale unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    /**
     * Reads the status persisted in the shared preferences, so that it survives crashes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Uses the same preference file and "STATUS" key that setStatus writes, so any context can
        // see the worker's latest status.
        int mode = MODE_PRIVATE;
        String prefName = PREFS_NAME;
        String statusKey = "STATUS";
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
        if (prefs != null && prefs.contains(statusKey)) {
            String valueName = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
            // If the stored name matches no PlaylistStatus constant, valueOf throws
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(valueName);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it moves from SAVING to SAVED, or to ERROR_SAVING if an IOException
     * occurs.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        int mode = MODE_PRIVATE;
        String prefName = PREFS_NAME;
        SharedPreferences prefs = getSharedPreferences(prefName, mode);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the status as it is at the moment of the call, so callers run setStatus first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any component even
        // when no service instance exists.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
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
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through this
        // manager, so it reaches only receivers in the same process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is cancelled by setting its cancelReason field; the loader itself has to
            // notice this.
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so an empty filename goes
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours and applies only when the extra is missing;
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, so a playlist that finished loading just
                // before a cancel is neither stored as current nor announced as loaded.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reaching here with null means the status is STALE, NOT_FOUND or ERROR_LOADING,
                // because a cancelled loader was already handled above.
                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);

                } else {
                    // Broadcasts the needed updates
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on a playlist that an earlier load or expand left in
                // currentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist newPlaylist = null;
                // All four ids default to 0, so the caller has to supply valid string-array
                // resources for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still passes this test and
                // is then refused by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The flag is checked once before expansion starts; a cancel that arrives during
                // expand is seen through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {

                    Resources resources = getResources();
                    if (resources != null) {

                        // The expander takes id and title from the source playlist, copies its
                        // metadata fields, and builds a new playlist from the four resource
                        // arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] filesRes = resources.getStringArray(filesResId);
                            String[] titlesRes = resources.getStringArray(titlesResId);
                            String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                            String[] trackTypesRes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.activityClassName = playlist.activityClassName;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            newPlaylist = expander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING and not as ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(newPlaylist);

                        // Broadcasts the needed updates
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    // Runs on the same worker thread after the expanded broadcast, so the status
                    // goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded, currentPlaylist is null and savePlaylist ends in
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a running loader (unless
                // saving) or expander again.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including cancel, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}

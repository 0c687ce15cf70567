/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by action. LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. Each status change goes through setStatus, which keeps the status field and a private
 * SharedPreferences entry in step, so the static readStatus helpers work without a service
 * instance. The static currentPlaylist is shared across requests, and a CANCEL intent is acted on
 * in onStartCommand on the main thread, so it can reach a loader or expander that is mid-run.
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
 * An {@link IntentService} subclass for loading/saving {@link Playlist}s.
 *
 */
public class Podcast37442_PlaylistManager extends IntentService {

    /**
     * Each action is the shared prefix plus a suffix: onHandleIntent matches LOAD, EXPAND and
     * SAVE, and onStartCommand matches CANCEL.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Unlike the actions and broadcasts, the extra keys are fixed literals and do not use
     * getActionPrefix().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name string arrays that EXPAND reads, and a missing extra comes
     * back as 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The flag is honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "astral.projection.essentials.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), which NOT_LOADED and ERROR broadcasts use to tell receivers
     * why the request ended.
     */
    public static final String EXTRA_STATUS = "astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * This preferences file holds only the PREF_STATUS key; saveStatus writes it and readStatus
     * reads it.
     */
    private static final String PREFS_NAME = "astral.projection.essentials.dubapps.Podcast37442.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    // one day
    private static final long DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECS = 86400000L;
    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * loader, expander and cancelled are volatile because onStartCommand and onDestroy write them
     * on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted status and changes only through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned only by a CANCEL intent, so once true it stays true for the life of this instance
     * and makes later LOAD and EXPAND requests report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so the broadcast helpers can use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast37442_PlaylistManager() {
        // The simple class name is passed to IntentService as the worker thread name.
        super(Podcast37442_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return "astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so loadPlaylist accepts the file however
     * old it is.
     */
    static android.content.Intent createLoadIntent(
            final Context context,
            final String filename) {
        android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, context, Podcast37442_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(
            final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status another component last persisted and returns UNKNOWN when the key is
     * absent. Enum.valueOf would throw for a stored string that is not a constant name, but
     * saveStatus only ever stores status.name().
     */
    static PlaylistStatus readStatus(
            final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) &&
                prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These three checks read the persisted value, not the status field, so they can be called
     * from outside the service.
     */
    static boolean isExpanding(
            final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == Podcast37442_PlaylistManager.readStatus(
                context);
    }

    static boolean isLoadingOrExpanding(
            final ContextWrapper context) {
        PlaylistStatus status = Podcast37442_PlaylistManager.readStatus(
                context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(
            final ContextWrapper context) {
        PlaylistStatus status = Podcast37442_PlaylistManager.readStatus(
                context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or hits an I/O error. If the
     * loader cancels without throwing, the status stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxFileAgeMillisecs) {
        Playlist playlist = null;
        // A new loader is made for each load and kept in the field so that onStartCommand and
        // onDestroy can signal it while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request.
                long timeStamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With timeStamp 100000000 and savedTime 10000000, the age is 90000000, above
                    // the one-day 86400000, so the file is STALE. A savedTime in the future gives
                    // a negative age, which is also STALE.
                    long fileAgeMillisecs = timeStamp - loader.savedTime;
                    // A max age of zero or less skips the age test entirely.
                    if ((maxFileAgeMillisecs <= 0) ||
                            ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxFileAgeMillisecs))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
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
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a loader that wraps the playlist, then ends in SAVED with a saved broadcast, or in
     * ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename) {
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set here as well as in the SAVE branch so that the save-after-expand path
            // records it too; onDestroy reads it and does not cancel a loader that is writing.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Signals a pending or running loader by setting its cancelReason, unless a save is in
     * progress, and cancels a live expander. This happens before super.onDestroy so work on the
     * worker thread is asked to stop first.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. A null intent and any unmatched
     * action, including CANCEL, do nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only to intents that do not come from createLoadIntent.
                long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECS);
                if ((filename == null) ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(
                            filename,
                            maxFileAgeMillisecs);
                    // Cancellation from any source outranks a loaded playlist. The expander is
                    // checked as well because an earlier EXPAND on this instance may have left a
                    // cancelled one in the field.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, for example NOT_FOUND or STALE, goes to
                        // receivers with the filename.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist the last load, expand or setCurrentPlaylist
                // left, and fails with ERROR_EXPANDING when there is none.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // playlist is later reassigned to the expanded result, so the source and its
                    // id are kept: AudioService gets the source, and error broadcasts carry the
                    // source id.
                    final Playlist sourcePlaylist = playlist;
                    final String playlistId = playlist.id;
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that arrived earlier stops the request before any resource work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and title, and the metadata
                            // copied below carries the author, summary, artwork, link and activity
                            // class over to the expanded playlist.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayId);
                                String[] titlesArray = resources.getStringArray(titlesArrayId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                                expander.author = playlist.author;
                                expander.summary = playlist.summary;
                                expander.artwork = playlist.artwork;
                                expander.link = playlist.link;
                                expander.activityClassName = playlist.activityClassName;
                                // The four arrays are passed in files, titles, descriptions, track
                                // types order, and build() produces the new playlist.
                                playlist =
                                        expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after expand() because a CANCEL on the main thread can cancel the
                    // expander while it runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is swapped to the expanded one before the
                                // broadcast and before any save, so a later SAVE writes the
                                // expanded version.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (save) {
                                savePlaylist(
                                        playlist,
                                        filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; a null playlist or a missing filename ends in
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
     * request is mid-run. The intent is still passed to super, and the stopSelf() with no start id
     * stops the service even if other intents are waiting.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is the only writer of status, and it writes the field and the persisted copy together
     * so readStatus and the broadcast extras agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(
                PREF_STATUS,
                status);
    }

    private void saveStatus(
            final String prefName,
            final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit() writes synchronously, so a readStatus call right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name, and adds the filename and playlist id only when
     * they are non-null.
     */
    private void broadcastError(
            final String filename,
            final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(
            final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Podcast37442_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Podcast37442_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}

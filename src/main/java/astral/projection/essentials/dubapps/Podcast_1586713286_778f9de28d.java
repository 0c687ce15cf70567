/*
 * Shows one podcast's episode list and drives playback, downloads and playlist refresh through
 * three services. AudioService plays tracks, AudioCacheService tracks downloads and saved
 * positions, and a PlaylistManager service loads, expands and saves the playlist, reporting back
 * by local broadcasts. onStart binds the two services and registers four receivers, and onStop
 * saves, unbinds and unregisters them, so the service fields are only usable between those calls.
 * The playlist field is either built at once from resource arrays or replaced later by the
 * manager's broadcasts, and each replacement is synced into AudioService and pushed into the list
 * adapter. Context-menu picks route by group id to play, download, rewind, delete, share,
 * track-info or ringtone actions, and the ringtone actions pass through permission flows that hold
 * the request in ringtoneType and pendingTrackIndex.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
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
 * The list adapter calls back into this activity: a row tap opens the episode screen through
 * onItemClick, and a long press builds that row's menu through onCreateItemContextMenu.
 */
public class Podcast_1586713286_778f9de28d extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnStateListener,
        AudioListAdapter.OnAdapterItemListener, AudioListAdapter.OnAdapterStateListener {
    /**
     * Dialog ids for showDialog/removeDialog. The progress dialog's id is the one whose prepare
     * step starts the metadata fetch, and the fetch's result later swaps it for the track-info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids; the item id of each entry carries the track index. The three sound
     * ids also serve as permission request codes in setRingtone, and onRequestPermissionsResult
     * maps them back to RingtoneManager types, so they must not collide with other request codes.
     */
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_SET_RINGTONE = 1;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_SET_ALARM_SOUND = 3;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_SHARE = 4;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_TRACK_INFO = 6;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_DOWNLOAD_AND_PLAY = 11;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_DOWNLOAD = 12;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_CANCEL_DOWNLOAD = 13;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_STREAM = 14;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_PLAY = 15;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_PAUSE = 16;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_STOP = 17;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_REWIND = 18;
    private static final int MY_CONTEXT_MENU_GROUP_PREFIX_DELETE = 19;

    /**
     * Static and false here, so the download and download-and-play entries are left out of every
     * context menu built by any instance.
     */
    private static boolean showDownloadOptions = false;
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    String trackInfoTitle, trackInfoShoutcast, trackInfoYear, trackInfoAlbum, trackInfoArtist,
            trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate resolves it once through AdSlotResolver, and the share
     * fallback uses it to look up a display name.
     */
    int analyticsId = -1;
    /**
     * The item whose metadata is being fetched, or null when no fetch is pending. It is saved as a
     * parcelable, so a rotation during the fetch brings it back and the progress dialog's prepare
     * step fetches again.
     */
    AudioItem gettingTrackInfo;
    MetadataFetchTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the network fetch and gets an empty result;
     * it is saved and restored with the instance state and also picks the analytics label in
     * showTrackInfo.
     */
    volatile String lastBad7Html;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 in either field means no sound request is pending. setRingtone and requestWriteSettings
     * fill both fields, and every grant, denial or cancel path resets both to -1.
     */
    private int ringtoneType = -1;
    private int pendingTrackIndex = -1;
    private boolean pendingPlayFirst, retainingInstance;
    /**
     * Overwritten from the podcast preferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast is reused, so quick repeated repeat-mode taps replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int flagsOne = -536870913, flagsTwo = -536870913;
    /**
     * audioServiceBinding is set before bindService returns, so a second onStart or playTrack does
     * not bind twice while the connection is pending; onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean audioServiceBound = false, audioServiceBinding = false;
    private AudioService audioService;
    /**
     * audioCacheStarted plays the same part for the cache service: it is set when start and bind
     * are issued and cleared in onStop with the unbind.
     */
    private boolean audioCacheBound, audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheControl audioCacheControl;
    /**
     * The context-item handler acts on the set-ringtone, set-notification and set-alarm entries
     * only when the matching flag is true.
     */
    private boolean onlyRingtone = false, onlyNotification = false, onlyAlarm = false;
    private boolean shareInOptionsMenu = false;
    private boolean shareInContextMenu = false;
    private boolean timeBlinkVisible = false;
    /**
     * Each run applies the current flag and then flips it, so successive runs alternate: starting
     * from false the first run hides the time text and the second shows it.
     */
    private final BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second for the seek bar and time label. A position of -1 means the
     * service has none, which shows "0:00". The loop ends by itself once the service stops
     * playing, or when onStop has nulled seekBar, and must be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(FormatUtils.formatMillis(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Reposting is tied to isPlaying, so pausing ends the loop after one last update.
            if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
        }
    };
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or updateList first has both a playlist and a service plays it and resets
     * it, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist is built by the PlaylistManager service rather than in place from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and the flag is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across rotation.
     */
    private boolean needRefreshAction;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceReference; the result is checked for
            // null below before the playlist work touches it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // Three cases: an empty service gets this playlist; a service already holding the
                // same playlist has its instance adopted here and in the adapter, so both sides
                // share one current index and state; a service holding a different playlist is
                // left alone.
                if (p == null || p.size() == 0) {
                    // audio service has no playlist loaded
                    // give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSameAs(p)) {
                    // audio service has our playlist loaded
                    playlist = p;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(p);
                }
                // A fresh cache sync runs once the service is known, because the sync marks the
                // current track as playing, streaming or paused from the service's state.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();
                // Auto-play wins over play-first, and both are reset so that a later updateList
                // does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                }
                else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
            // The menu is rebuilt so onPrepareOptionsMenu can show the go-to-current item now that
            // the service's playlist can be compared.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops here; the audioService field keeps its reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is selected first and this podcast's own cache file is then
            // merged into it; onStart repeats the same two calls in the same order when the
            // service is already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1586713286_778f9de28d_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // update the cache service on the audiolist adapter
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheControl(audioCacheService);
            // force a cache sync update
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            audioCacheControl = null;
            // The adapter is detached so rows stop querying a service that is gone.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheControl((AudioCacheControl)null);
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Because PendingIntents that differ only in
     * extras match each other, callers pass a fresh request code so each download keeps its own
     * track index; with flags 0 a matching existing intent would be returned with its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pi = PendingIntent.getService(context, requestCode, playIntent, 0);
        return pi;
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id, the manager's action prefix and an optional non-empty title. It also carries a
     * PendingIntent for a PlaylistManager load of the saved playlist file, handed to the service
     * as an extra.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_ID", playlist.id);
        String prefix = Podcast_1586713286_778f9de28d_PlaylistManager.getActionPrefix();
        intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && ! title.isEmpty())
            intent.putExtra("astral.projection.essentials.dubapps.extra.TITLE", title);
        Intent loadIntent = Podcast_1586713286_778f9de28d_PlaylistManager.createLoadIntent(context,
                "Podcast_1586713286_778f9de28d_playlist.json");
        // A new request code per call keeps this load PendingIntent from matching an earlier one.
        PendingIntent loadPI = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_LOAD_INTENT", loadPI);
        return intent;
    }

    /**
     * Builds share text of the form title (album, artist, date) url, leaving out missing parts.
     * For example, title "Ep 1" with no album, artist "Ann" and a year gives "Ep 1 (Ann, <date>)
     * <url>". With no title only the url is used, and with neither the result is "", so that
     * callers fall back to the app name. The year is parsed by DateParser and shown as an
     * abbreviated date.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is only opened when at least one of album, artist or year is
                // present, so a bare title stays without brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) { title = title + ", " + artist; }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            // With neither album nor artist the date follows the bracket directly,
                            // giving "Ep 1 (<date>)" rather than "Ep 1 (, <date>)".
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title = title + ")";
                }
                text = title;
                // The space only separates a non-empty title from the url that follows.
                if (text.length() > 0) text = text + ' ';
                text = text + audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // An empty result is returned as "" rather than wrapped, so callers can test its length
        // and fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request, then makes sure storage write permission is held. Without it, a
     * rationale dialog or a direct request follows, using the sound group id as request code, and
     * onRequestPermissionsResult finishes the job. With it, the group id is mapped to a
     * RingtoneManager type at once, for example SET_ALARM_SOUND (3) to TYPE_ALARM, and
     * applyRingtone runs.
     */
    private void setRingtone(final int type, int i) {
        ringtoneType = type;
        pendingTrackIndex = i;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so the button id decides: OK asks
                        // for the permission, Cancel or anything else drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1586713286_778f9de28d.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        ringtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                ringtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button press also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(rationale, clickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // granted
            switch (ringtoneType) {
                case MY_CONTEXT_MENU_GROUP_PREFIX_SET_RINGTONE:
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_CONTEXT_MENU_GROUP_PREFIX_SET_NOTIFICATION_SOUND:
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_CONTEXT_MENU_GROUP_PREFIX_SET_ALARM_SOUND:
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after applying, so a later permission result cannot reapply a stale track
            // index.
            ringtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file with an age limit in
     * milliseconds; onCreate passes 86400000 (24 hours) or 0 and onRestart passes 86400000. The
     * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.action.LOAD",
                null, this, Podcast_1586713286_778f9de28d_PlaylistManager.class);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586713286_778f9de28d_playlist.json");
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /** Clears the running track-info fetch and its pending item ($16, $17). */
    void stopTrackInfoLoading() {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    /** Drops the track-info dialog so the next showDialog builds it afresh ($16, $17). */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Resets the track-info dialog scroll; despite its name it does not touch playback. */
    void playPauseAudio() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a finished metadata fetch. The task fields are cleared at once, so onDestroy and
     * the progress dialog's cancel no longer try to cancel it, and the dialog work is posted to
     * the handler, which was created on the thread that built the activity.
     */
    void showTrackInfo(final AudioItem item, final PlaybackResult result) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String EOL = System.getProperty("line.separator");
                    // No result, or the shared empty result, gives a title-only dialog with no
                    // listener section.
                    if (result == null || result == PlaybackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A stream title is placed under the item title after one blank line.
                        if (result.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + EOL + EOL + result.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline from status, current and unique listeners,
                        // peak, maximum and bitrate, joined by the platform line separator.
                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        EOL +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                        EOL +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        EOL +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        EOL +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // These are reset to empty so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label tells whether the uri differed from the last failed
                    // listener-page uri.
                    Analytics.trackEvent("Podcast", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Applies a repeat mode to the service and the shown playlist and stores its enum name under
     * REPEAT_MODE, where getRepeatMode reads it back when no playlist exists. The toast only
     * appears for a non-empty message; the options-menu choices pass null and show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String chatMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("astral.projection.essentials.dubapps.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read.
                editor.commit();
            }
        }
        if (chatMessage != null && chatMessage.length() > 0)
            if (chatMessage != null && chatMessage.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(chatMessage);
                    toast.show();
                }
            }
    }

    /**
     * Both buttons share one click listener, which must switch on the button id; the cancel
     * listener covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * file at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url; with no bad uri recorded yet, any non-null url counts as different.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * Records the request and explains why system settings access is needed. OK opens the system
     * write-settings screen for this package, and onActivityResult checks the permission again and
     * resumes through setRingtone, which may still ask for storage permission.
     */
    private void requestWriteSettings(final int type, int i) {
        ringtoneType = type;
        pendingTrackIndex = i;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:astral.projection.essentials.dubapps"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        ringtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ringtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(rationale, clickListener, cancelListener);
    }

    // hands the loaded playlist to the audio service, keeping the service's current track
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list equals the one shown, its index is already right;
                // otherwise the service must hold the same playlist as the new one, or the method
                // returns and the service is left alone.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the service's
                    // current item. If not, the current item is looked up in the new playlist,
                    // first as an item and then by uri; for example, index 3 pointing at X while Y
                    // plays becomes the index of Y, or -1 if Y is absent.
                    if (index == -1 || ! AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else index = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied into the playlist, which the context menu
                // reads for its play, pause and stop entries.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
     * again when its reference was cleared by onStop or playTrack.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(text);
    }

    /**
     * Negative indexes are ignored. Only the index travels in the intent, so the playlist is
     * published as the manager's current playlist for the episode screen to read, and the launch
     * goes through the interstitial ad loader.
     */
    @Override
    public void onItemClick(int i) {
        if (i < 0) return;
        Intent intent = new Intent(Podcast_1586713286_778f9de28d.this, Podcast_1586713286_778f9de28d_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);
        Podcast_1586713286_778f9de28d_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast_1586713286_778f9de28d.this,
                new ActivityLauncher(Podcast_1586713286_778f9de28d.this, intent));
    }

    /**
     * Builds one row's menu from its cache and playback state. A downloadable remote item not yet
     * in the cache gets download, cancel, stream, pause, stop and rewind entries; any other item
     * gets play, pause, stop, rewind and delete. With the cache service unbound only the share
     * entry can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist == null) return; else if (! playlist.isValidIndex(i)) return;
        AudioItem audioItem = playlist.getItem(i);
        if (audioItem != null) menu.setHeaderTitle(audioItem.title);
        else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null) {
            // An item only counts as current when the service holds this very playlist and that
            // playlist marks the index as current.
            boolean isInPlaylist
                    = audioService != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrent
                    = isInPlaylist && playlist.isCurrent(i);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
                    && !audioCacheService.isAvailable(audioItem.uri)) {
                if (showDownloadOptions) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
                        // For example, a STREAMING item passes this test but is then refused
                        // download-and-play below, so only a plain download is offered.
                        canDownload = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_DOWNLOAD_AND_PLAY, i, 0,
                                    R.string.audio_context_menu_download_and_play);
                        menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_DOWNLOAD, i, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading
                        = (audioCacheService != null)
                        && (audioCacheService.getStatus(audioItem.uri)
                        == CacheItem.CacheState.DOWNLOADING);
                if (isDownloading)
                    menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_CANCEL_DOWNLOAD, i, 0,
                            R.string.audio_context_menu_cancel_download);
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                }
                if (canStream)
                    menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_STREAM, i, 0, R.string.audio_context_menu_stream);
                // isCurrent implies audioService is non-null, so the live service state is read
                // directly here.
                boolean canPause
                        = isCurrent && audioService.isPlaying();
                if (canPause)
                    menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_PAUSE, i, 0, R.string.audio_context_menu_pause);
                boolean canStop
                        = isCurrent && (audioService.isPlaying() || audioService.isPaused());
                if (canStop) {
                    menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_STOP, i, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_REWIND, i, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_REWIND, i, 0, R.string.audio_context_menu_rewind);
            }
            else {
                AudioService.PlaybackState state = playlist.state;
                // This branch reads the playlist's copied state rather than the service; play is
                // offered for any other row, or for the current row when it is not already
                // playing.
                boolean canPlay = !isCurrent || (state != AudioService.PlaybackState.Playing);
                if (canPlay)
                    menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_PLAY, i, 0, R.string.audio_context_menu_play);
                if (isCurrent) {
                    boolean canPause = state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing;
                    if (canPause)
                        menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_PAUSE, i, 0, R.string.audio_context_menu_pause);
                    // Stop is offered in every state except Stopped, including Preparing and
                    // Paused.
                    boolean canStop = state != AudioService.PlaybackState.Stopped;
                    if (canStop)
                        menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_STOP, i, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_REWIND, i, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_REWIND, i, 0, R.string.audio_context_menu_rewind);
                // Delete only appears when the cache reports a file for the uri.
                boolean hasFile = (audioItem != null)
                        && (audioCacheService.isAvailable(audioItem.uri));
                if (hasFile)
                    menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_DELETE, i, 0, R.string.audio_context_menu_delete);
            }
        }
        // Share is appended last, whatever the cache state.
        if (shareInContextMenu)
            menu.add(MY_CONTEXT_MENU_GROUP_PREFIX_SHARE, i, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Podcast_1586713286_778f9de28d_activity_title);}
    @Override
    protected String getActivityTypeForAnalytics() {return "Podcast";}
    @Override
    protected boolean getHandleCustomWindowColor() {return false;}
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {return false;}
    @Override
    protected boolean isParentReachable(){return parentChecker.isReachable(this, "material");}
    @Override
    protected boolean isToolbarEnabled() {return true;}

    /**
     * The settings screen returns no useful result code, so the permission is checked again
     * directly. If it now holds and a request is pending, setRingtone continues the chain;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && pendingTrackIndex != -1)
                    setRingtone(ringtoneType, pendingTrackIndex);
            } else  {
                ringtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts its current index.
     * Previous and next go to the service only when it holds this playlist; otherwise they just
     * move the local index and redraw the list without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) { return; }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the play intent carries index 0.
                int currentIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play",
                        "Podcast_1586713286_778f9de28d");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            boolean shuffle = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL;
            shuffle = !shuffle;
            shuffleMode = (shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            String chatMessage = shuffle ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat) {
            // The indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing
            // playlist or mode counted as OFF; each step stores the mode and toasts its name.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the track index set when the menu was built; -1 and unknown groups go to the
     * base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Only marks the item and opens the progress dialog; the fetch itself starts in
        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
        if (groupId == MY_CONTEXT_MENU_GROUP_PREFIX_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else switch (groupId) {
            case MY_CONTEXT_MENU_GROUP_PREFIX_SHARE:
                if (shareInContextMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // An item with neither title nor uri gives empty text, which falls
                            // back to the app's name.
                            String listeningTo = describeTrack(audioItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, AdSlotResolver.getName(this, analyticsId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            case MY_CONTEXT_MENU_GROUP_PREFIX_STREAM:
            case MY_CONTEXT_MENU_GROUP_PREFIX_PLAY:
                playTrack(itemIndex);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play",
                        "Podcast_1586713286_778f9de28d");
                break;
            // Live streams and non-downloadable items are skipped. A PendingIntent to play this
            // track is handed to the cache service so playback can start when the download
            // finishes, either directly when bound or through a DOWNLOAD intent that also starts
            // the service.
            case MY_CONTEXT_MENU_GROUP_PREFIX_DOWNLOAD_AND_PLAY:
                if (playlist == null) break;
                final AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem == null
                        || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // A new request code per download keeps each auto-play PendingIntent distinct, so
                // two queued downloads each play their own track.
                final int requestCode = RequestCodes.next();
                PendingIntent autoPlayIntent
                        = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                }
                else {
                    Intent serviceIntent
                            = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(serviceIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play",
                        "Podcast_1586713286_778f9de28d");
                break;
            // Same routing as download-and-play but with no auto-play intent and AUTOPLAY set to
            // false.
            case MY_CONTEXT_MENU_GROUP_PREFIX_DOWNLOAD:
                if (playlist == null) break;
                final AudioItem audioItemB = playlist.getItem(itemIndex);
                if (audioItemB == null
                        || !audioItemB.isDownloadable() || audioItemB.type.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.download(audioItemB.uri, false);
                }
                else {
                    Intent intentB
                            = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intentB.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI",
                            audioItemB.uri);
                    intentB.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
                    startService(intentB);
                }
                break;
            case MY_CONTEXT_MENU_GROUP_PREFIX_CANCEL_DOWNLOAD:
                if (playlist == null) break;
                if (audioCacheService == null) break;
                AudioItem audioItemTwo = playlist.getItem(itemIndex);
                if (audioItemTwo == null) break;
                audioCacheService.cancelDownload(audioItemTwo.uri);
                break;
            case MY_CONTEXT_MENU_GROUP_PREFIX_PAUSE:
                // Pause and stop only act when the row is the current track of this playlist in
                // the service; for any other row the choice does nothing.
                boolean isInPlaylist
                        = audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()));
                boolean isCurrent
                        = isInPlaylist && playlist.isCurrent(itemIndex);
                if (isCurrent) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent
                            = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MY_CONTEXT_MENU_GROUP_PREFIX_STOP:
                boolean isInPlaylistB
                        = audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()));
                boolean isCurrentB
                        = isInPlaylistB && playlist.isCurrent(itemIndex);
                if (isCurrentB) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent
                            = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // A current row is sought to 0 and its saved position reset; any other row only has
            // its saved position reset, which needs the cache service. The list is redrawn only
            // when something was reset.
            case MY_CONTEXT_MENU_GROUP_PREFIX_REWIND:
                if (audioService != null && playlist != null) {
                    boolean isCurrentC
                            = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(itemIndex);
                    boolean changed = false;
                    if (isCurrentC) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or starts the service with a DELETE intent
            // when it is not bound.
            case MY_CONTEXT_MENU_GROUP_PREFIX_DELETE:
                if (playlist == null) break;
                final AudioItem audioItemC = playlist.getItem(itemIndex);
                if (audioItemC == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItemC.uri);
                }
                else {
                    Intent intentC
                            = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intentC.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", audioItemC.uri);
                    startService(intentC);
                }
                break;
            // Each sound action first needs system settings access; without it
            // requestWriteSettings asks for it and onActivityResult resumes into setRingtone.
            case MY_CONTEXT_MENU_GROUP_PREFIX_SET_RINGTONE:
                if (onlyRingtone) {
                    if (canWriteSettings())
                        setRingtone(MY_CONTEXT_MENU_GROUP_PREFIX_SET_RINGTONE, itemIndex);
                    else
                        requestWriteSettings(MY_CONTEXT_MENU_GROUP_PREFIX_SET_RINGTONE, itemIndex);
                }
                break;
            case MY_CONTEXT_MENU_GROUP_PREFIX_SET_ALARM_SOUND:
                if (onlyAlarm) {
                    if (canWriteSettings())
                        setRingtone(MY_CONTEXT_MENU_GROUP_PREFIX_SET_ALARM_SOUND, itemIndex);
                    else
                        requestWriteSettings(MY_CONTEXT_MENU_GROUP_PREFIX_SET_ALARM_SOUND, itemIndex);
                }
                break;
            case MY_CONTEXT_MENU_GROUP_PREFIX_SET_NOTIFICATION_SOUND:
                if (onlyNotification) {
                    if (canWriteSettings())
                        setRingtone(MY_CONTEXT_MENU_GROUP_PREFIX_SET_NOTIFICATION_SOUND, itemIndex);
                    else
                        requestWriteSettings(MY_CONTEXT_MENU_GROUP_PREFIX_SET_NOTIFICATION_SOUND, itemIndex);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The recycler is set up before the playlist is built, because the in-place branch calls
     * updateList, which attaches the adapter. Restored track-info state marks that the user was
     * viewing details, and then loadPlaylist is called with an age of 0 instead of 24 hours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586713286_778f9de28d_activity_title);
        // recycler
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (analyticsId == -1) analyticsId = AdSlotResolver.resolve(this);
        boolean userVisitedOverview = false;
        if (savedInstanceState != null) {
            // The assignment inside the condition both restores showingTrackInfo and tests it.
            if ((showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo")))
                userVisitedOverview = true;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) userVisitedOverview = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlayFirst = false;
        // When the PlaylistManager is idle: an expandable playlist is loaded asynchronously and
        // shown when its broadcast arrives, and otherwise the playlist is built from the resource
        // arrays and shown at once. When the manager is busy no new request is sent; expandability
        // is only recomputed on a fresh start, and a running expansion gets the refresh animation.
        if (! Podcast_1586713286_778f9de28d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1586713286_778f9de28d_track_types, R.array.Podcast_1586713286_778f9de28d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !userVisitedOverview ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1586713286_778f9de28d/podcast_playlist_13";
                expander = expander.withTracks(this,
                        R.array.Podcast_1586713286_778f9de28d_track_files,
                        R.array.Podcast_1586713286_778f9de28d_track_titles,
                        R.array.Podcast_1586713286_778f9de28d_track_descriptions,
                        R.array.Podcast_1586713286_778f9de28d_track_types);
                expander.sourceType = Playlist.SourceType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d_Episode";
                this.playlist = expander.build();
                updateList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1586713286_778f9de28d_track_types, R.array.Podcast_1586713286_778f9de28d_track_files);
                // After a restore the saved flags are kept as they were.
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1586713286_778f9de28d_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        // Volume keys act on the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, rootLayout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is only recorded when the window manager returns a display.
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position; OK or cancel clears showingTrackInfo
            // so a later restore does not reopen it.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Cancelling stops and forgets a running fetch and removes the dialog
                            // so it is built afresh next time; with no task running, cancelling
                            // does nothing more.
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share stays in the menu, pinned to the toolbar with its icon, only when
        // shareInOptionsMenu is set; otherwise it is removed.
        if (shareInOptionsMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        // The refresh item is only kept when needed, and an animation requested before the menu
        // existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped; unbinding was already done in
        // onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        Intent intent;
        Playlist.RepeatMode repeatMode;
        switch (id) {
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text (unless it is the
                // no-track placeholder) plus the current uri while the service is active; else the
                // described current list item; else the app name.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) text = text + ' ';
                        text = text + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeTrack(playlist.getCurrentItem());
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AdSlotResolver.getName(this, analyticsId));
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // Opens the episode screen on the current track only when the service holds this
                // playlist and it has a current index, the same test onPrepareOptionsMenu uses for
                // the item's visibility.
                boolean shownCurrent = false;
                if (playlist != null && audioService != null) {
                    boolean isInPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isInPlaylist && currentIndex != -1) {
                        intent = new Intent(Podcast_1586713286_778f9de28d.this, Podcast_1586713286_778f9de28d_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1586713286_778f9de28d_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        shownCurrent = true;
                    }
                }
                if (!shownCurrent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // shuffle mode changes are left to the base class
                handled = false;
                break;
            // Repeat changes from the menu pass no message, so no toast is shown; with no playlist
            // the item is left to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateList can restore it when the
                // expanded playlist arrives; expandPlaylist also starts the refresh animation.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh",
                        "Podcast_1586713286_778f9de28d");
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;
            case R.id.preferences:
                intent = new Intent(Podcast_1586713286_778f9de28d.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                handled = false;
        }
        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause, so they survive the
        // activity being killed in the background.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is no longer meant to show or its view has not
            // been inflated.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));

            // Each section's heading, divider and text share one rule: all three are shown when
            // the text is non-empty and hidden with GONE when it is empty or null.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out the
                        // description text.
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = gettingTrackInfo;
            // With no item the fetch cannot start, so an error analytics event is logged and
            // cleanup is posted to the handler.
            if (audioItem == null) {
                // With no item, the progress dialog is removed on the next handler pass rather
                // than from inside its own prepare call, and a toast says there is no track info.
                if (handler != null)
                    handler.post(new Podcast_1586713286_778f9de28d$18(this));
                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
            else if (audioItem.type.isLiveStream()) {
                // A live stream whose uri last failed the listener-page fetch is not fetched again
                // and shows an empty result at once.
                if (isDifferentFromLastBad(audioItem.uri)) {
                    gettingTrackInfo = audioItem;
                    Podcast_1586713286_778f9de28d$15 listener = new Podcast_1586713286_778f9de28d$15(this, audioItem);
                    MediaListeners task = new MediaListeners(listener);
                    metadataTask = task;
                    task.execute(audioItem.uri);
                }
                else showTrackInfo(audioItem, PlaybackResult.empty());
            }
            else {
                gettingTrackInfo = audioItem;
                Podcast_1586713286_778f9de28d$16 listener = new Podcast_1586713286_778f9de28d$16(this, audioItem);
                // Bundled assets are read through a file descriptor from the app's assets; any
                // other item is fetched from its uri.
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist.folder;
                        // A non-empty playlist folder is prefixed, so folder "audio" and uri
                        // "ep1.mp3" open "audio/ep1.mp3".
                        if (folder != null && (!"".equals(folder))) filename = folder + '/' + filename;
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                            handler.post(new Podcast_1586713286_778f9de28d$17(this, audioItem));
                    }
                }
                else {
                    MetadataFetchTask task = new CoverArtTask(listener);
                    metadataTask = task;
                    task.execute(audioItem.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current item is visible only when the service holds this playlist and it has a
        // current index.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isInPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = isInPlaylist && currentIndex != -1;
            }
            gotoCurrent.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_CONTEXT_MENU_GROUP_PREFIX_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_CONTEXT_MENU_GROUP_PREFIX_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_CONTEXT_MENU_GROUP_PREFIX_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        ringtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed on restart: EXPANDED expands again, SAVED
        // reloads with a 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast_1586713286_778f9de28d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The flag stays true from here until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll position is taken from the live
     * view only while the dialog is showing; otherwise it is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds and registers what onStop releases. The audio service is bound with a START intent
        // and player type 2. The cache service is both started and bound, so it keeps running
        // after unbinding. If the cache service is already bound, its cache files are reselected
        // and merged instead.
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (! audioServiceBound && ! audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! audioCacheBound && ! audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent
                    = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1586713286_778f9de28d_cache.dat");
        }
        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the fields, so every start registers each receiver once.
        if (audioCacheReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("astral.projection.essentials.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A manager-built playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && ! Podcast_1586713286_778f9de28d_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The connection is also released when binding is still pending, so a bind started just
        // before stop does not leak.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // detach and save the cache service
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheControl((AudioCacheControl)null);
        // The save request is passed the service reference before the field is cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        // unregister
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // clear references to layout controls
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarPercentTransparency) {
        // -1 means no colour was found, and the previous toolbar colour is kept.
        if (swatchRgb != -1) toolbarColor = swatchRgb;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service holds this playlist;
     * broadcasts about any other playlist, errors included, are dropped. State changes redraw the
     * rows, position changes move the seek bar and time text, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) return;
            else if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
                intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position moves the seek bar to 0.
                    int position = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatMillis(position));
                }
            }
            else if ("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: a status change redraws the rows, a deletion toasts only when
     * the uri belongs to this playlist, a load of either cache file starts a fresh sync and
     * redraw, and a non-empty error message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(fromUri);
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(fromUri);
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1586713286_778f9de28d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586713286_778f9de28d_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast_1586713286_778f9de28d.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("astral.projection.essentials.dubapps.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to PlaylistManager broadcasts. LOADED and EXPANDED both take the manager's current
     * playlist, keep the repeat mode, set shuffle, sync it into the service and redraw the list;
     * LOADED also saves it. NOT_LOADED falls back to a full expansion, and an ERROR reporting
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list: true when the service has no playlist or holds the one
                // shown until now.
                boolean isInPlaylist
                        = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast_1586713286_778f9de28d_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Repeat is kept and shuffle reset on the freshly loaded playlist before it
                    // is synced with the service.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    savePlaylistToFile();
                    // The new playlist is pushed to the service even when syncWithServicePlaylist
                    // returned early because the service held a different playlist, as long as
                    // that list matched the old one.
                    if (isInPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isInPlaylist
                        = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast_1586713286_778f9de28d_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    if (isInPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of this playlist's items with the files on storage and with the
     * service's playback, off the main thread. It returns whether any record changed, and
     * onPostExecute redraws the list only then. Each start replaces the cacheSyncTask field, and
     * onStop cancels whichever task it holds last.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            boolean changed = false;
            // The field is read once into a local so the whole pass uses one service even if
            // onStop clears the field meanwhile.
            final AudioCacheService audioCacheService = Podcast_1586713286_778f9de28d.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean checkCache = StorageUtils.isStorageAvailable();
                boolean downloadWhenWifi = StorageUtils.isDownloadAllowed();
                // With no service, only downloaded items are checked. A permanent item keeps its
                // mark while storage is available and its file exists, and loses it otherwise. A
                // non-permanent DOWNLOADED item becomes permanent when its file exists and is
                // reset to NONE when not.
                if (audioService == null) {
                    int size = playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String fileName = audioItem.uri;
                        if (audioCacheService.isDownloaded(fileName)) {
                            CacheItem cacheItem = audioCacheService.getItem(fileName);
                            if (cacheItem.permanent) {
                                // continue skips the change flag, so an item whose file checks out
                                // does not trigger a redraw.
                                if (checkCache && cachedFileExists(cacheItem.fileName)) continue;
                                audioCacheService.setPermanent(fileName, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (checkCache && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setPermanent(fileName, true);
                                }
                                else {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item for the match test.
                    boolean playingCurrentPlaylist = playlist.isSameAs(
                            audioService.getPlaylist());
                    AudioItem current
                            = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String fileName = audioItem.uri;
                        boolean currentTrack = audioItem.matches(current);
                        if (audioCacheService.isDownloaded(fileName)) {
                            CacheItem cacheItem = audioCacheService.getItem(fileName);
                            if (cacheItem.permanent) {
                                // With storage unavailable the check fails, so permanent items
                                // lose their mark even when their files exist.
                                if (! (checkCache && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setPermanent(fileName, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkCache && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setPermanent(fileName, true);
                                }
                                else {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items start downloading when downloads are allowed; PLAYING
                            // or STREAMING items that are not the current track of this playlist
                            // are set to STOPPED.
                            if (downloadWhenWifi && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (! playingCurrentPlaylist || ! currentTrack)) {
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record is then set from the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused, and left as it was
                        // otherwise.
                        if (playingCurrentPlaylist && currentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (isCancelled() || ! changed) return;
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {}
    }

    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's current playlist with an empty one of the same name and settings, then
     * sends EXPAND with the resource ids of the track arrays and a request to save afterwards. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1586713286_778f9de28d_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1586713286_778f9de28d/podcast_playlist_13";
        expander.sourceType = Playlist.SourceType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d_Episode";
        Podcast_1586713286_778f9de28d_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586713286_778f9de28d_track_files);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586713286_778f9de28d_track_titles);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586713286_778f9de28d_track_descriptions);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586713286_778f9de28d_track_types);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586713286_778f9de28d_playlist.json");
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sets the playlist's index first, so the service sees it when the playlist is handed over.
     * The item comes from the adapter at the same position; without an item or a service the
     * method stops after moving the index. A saved position of 0 or more is passed as SEEK_TO, so
     * for example 120000 resumes two minutes in.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", position);
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(audioItem.uri);
            if (progress >= 0) intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", progress);
        }
        startService(intent);
        // The title view is looked up again on the next status update.
        trackTitleText = null;
        // The same play intent is used to bind when no binding exists, so onServiceConnected runs
        // once the service is up.
        if (! audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Attaches the adapter on first call and afterwards swaps the playlist and cache control into
     * it, then restores the saved scroll row. With both a playlist and a service, a pending
     * auto-play or play-first request may start a track.
     */
    private void updateList() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586713286_778f9de28d));
        }
        else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
                if (audioCacheService != null) audioListAdapter.setCacheControl(audioCacheService);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isInPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // By Java precedence this reads isStopped() || (isPaused() && !isInPlaylist): play
                // when the service is stopped, or paused on some other playlist.
                if (audioService.isStopped() || audioService.isPaused()
                        && ! isInPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not the track was started, so it is tried
                // only once.
                autoPlayTrack = -1;
            }
            else if (pendingPlayFirst) {
                boolean isInPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && ! isInPlaylist) {
                    playTrack(0);
                }
            }
            else return;
            pendingPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // The shown playlist's repeat mode, or else the one setRepeatMode stored under REPEAT_MODE
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) return playlist.repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("astral.projection.essentials.dubapps.SoundBoardActivity", MODE_PRIVATE);
        // When nothing is stored, OFF's name is the default; a stored string that is not a
        // RepeatMode name makes valueOf throw IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The saved row defaults to 0 when the preferences hold none.
            int position = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when the list is empty or no row fits fully on screen, is
            // stored as row 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the scroll
                        // row in the same commit.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, system settings writes need no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * True when no TelephonyManager is returned or the device reports a phone type; only
     * PHONE_TYPE_NONE gives false, which makes applyRingtone refuse a ringtone and show the wifi
     * message.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasPhoneService
                = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; the callers pass only those three types.
     */
    private String getRingtoneLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    /**
     * Checks each precondition in turn and toasts the first that fails: external storage mounted,
     * a playlist, a valid index, a non-live item, and for ringtones a phone-capable device. Only
     * when all pass does SetRingtoneService get the item, the playlist folder and the type.
     */
    private void applyRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage
                                = getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        String errorMessage
                                = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String errorMessage
                            = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager reads the playlist from its static current playlist rather than from the intent,
     * so it is published before the SAVE request is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast_1586713286_778f9de28d.PlaylistManager.action.SAVE",
                null, this, Podcast_1586713286_778f9de28d_PlaylistManager.class);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586713286_778f9de28d_playlist.json");
        Podcast_1586713286_778f9de28d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // without a refresh menu item yet, the animation starts once the menu is created
    private void startRefreshAnimation() {
        // When the menu item is not there yet, the flag records the deferral, and
        // onCreateOptionsMenu starts the animation once the refresh item exists.
        boolean defer = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        }
        startProgressWhenReady = defer;
    }

    /**
     * The deferred flag is also cleared, so a later menu rebuild does not restart an animation
     * that has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

}

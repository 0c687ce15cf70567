/*
 * Shows a list of audio tracks, plays them through a bound playback service, and mirrors that
 * service's state in a control bar with play/pause, previous/next, shuffle, repeat, a seek bar,
 * time labels and a title. The playlist is built straight from resource arrays, or, when it is
 * expandable, loaded, expanded and saved by a separate playlist manager service that answers with
 * local broadcasts. onStart binds the playback service and registers three local receivers; onStop
 * saves the playlist, cancels work, unbinds and unregisters them, so each onStart is paired with
 * one onStop. Context menu rows start track-info lookups shown in dialogs 2 and 3, set ringtone,
 * notification or alarm sounds after permission checks, share text, and drive the cache service.
 * Shuffle and repeat modes are stored in shared preferences and pushed into both the activity's
 * playlist and the service's playlist.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own buttons and as the item and state listener for the
 * playlist and audio list adapters, so row taps and context menus come back into this class. Every
 * service call is null-checked because the playback and cache services arrive asynchronously
 * through their connections and may still be missing when UI callbacks run.
 */
public class Audio534954 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnStateListener, AudioListAdapter.OnAdapterItemListener, AudioListAdapter.OnAdapterStateListener {
    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate resolves it only while it is still -1, and both share
     * paths pass it to AdSlotResolver.getName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Set by onToolbarSwatchReady and painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Holds a pending ringtone request (menu group 1, 2 or 3, and the track index) while the
     * write-settings and storage permission flows run. -1 means none; every outcome of those flows
     * resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart with the default play mode from PodcastPreferences each time the
     * activity becomes visible.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * stacking more toasts.
     */
    private Toast toast = null;
    /**
     * Both tints are replaced by applyToolbarTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch. enabledTint colours active controls and
     * disabledTint colours inactive shuffle and repeat indicators.
     */
    private int enabledTint = -536870913;
    private int disabledTint = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrack
     * uses it to choose between binding and refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call that was made before the connection arrived. onStart skips binding
     * while it is set, and onStop still unbinds even if the connection never completed.
     */
    private boolean bindRequested = false;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. A disconnect does
     * not clear it, so code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * A non-null receiver means it is registered with broadcastManager. onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, which keeps
     * registrations from doubling.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate which entries onCreateItemContextMenu adds, and which groups
     * onContextItemSelected acts on even if an entry is selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an always-shown action, false
     * removes it from the menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * The list the adapter shows. onServiceConnected may swap in the service's instance, and the
     * playlist manager receiver may swap in a freshly loaded or expanded one. After such a swap,
     * index and state changes are shared with the service.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True when the resource track arrays must be expanded by the playlist manager. It decides
     * between loading and building in onCreate, reloading in onRestart and saving in onStop, and
     * it is kept across recreation through the instance-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Flipped by the blink runnable on every tick, so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Background cache reconciliation; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the looper of the thread that builds the activity. Metadata callbacks post
     * their UI work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Views are looked up lazily and cached. onStop drops titleView and seekBar so they are looked
     * up again after the next start, and playTrack also drops titleView.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The blinking current-time label: onServiceConnected, the Paused state broadcast and the
     * playlist-loaded broadcast start it, and showCurrentTimeLabel stops it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label may not have been looked up yet when a tick arrives; that tick then does
            // nothing.
            if (Audio534954.this.currentTimeView != null) {
                // Visibility is applied first and the flag is flipped afterwards, so successive
                // ticks go shown, hidden, shown.
                Audio534954.this.currentTimeView.setVisibility(Audio534954.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio534954.this.timeBlinkVisible = !Audio534954.this.timeBlinkVisible;
            }
        }
    });
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether to replace the title, and it is
     * saved and restored with instance state.
     */
    private String statusText;
    /**
     * The refresh action while needRefresh is true, otherwise null. startRefreshAnimation expands
     * its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
     * across recreation.
     */
    private boolean progressAnimating;
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. onServiceConnected
     * or refreshPlaylistView, whichever first has both a playlist and a service, plays it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only for expandable playlists; onCreateOptionsMenu keeps the refresh item in the menu
     * only while it is true.
     */
    private boolean needRefresh;
    /**
     * The trackInfo fields hold the content of the info dialog (id 2). They are filled before
     * showDialog(2) and read by onPrepareDialog, and they are saved in instance state so a
     * recreated dialog shows the same text and scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching. It must be set before
     * showDialog(3) because onPrepareDialog reads it to start the lookup; completion, cancel and
     * error paths clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup; cancelling the progress dialog or destroying the activity
     * cancels it with interruption.
     */
    MetadataFetchTask currentTask;
    /**
     * The uri of the last live stream whose lookup came back null or with status 0. isNewHtml
     * compares against it so the same stream is not looked up again. It is volatile so a write
     * made on any thread is seen by threads that read it later.
     */
    volatile String lastBad7Html;

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored before playTrack moves the playlist's current index.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio534954");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int info) {
        if (this.playlist != null && this.playlist.isValidIndex(info)) {
            AudioItem item = this.playlist.getItem(info);
            // A row without an item gets only the generic header and no track-info entry, but the
            // sound and share entries can still be added.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, info, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; isPhoneAvailable treats a missing
            // TelephonyManager as available.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, info, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(2, info, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, info, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, info, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text: the title, then any non-empty album, artist and genre in parentheses,
     * then the uri when the item has a web link. For example, title "Song" with album "A" and
     * genre "G" gives "Song (A, G)". Without a title only the uri is used and the web-link check
     * is skipped. A null item, or one with neither title nor uri, gives "", and callers then fall
     * back to the resolved name.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasArtist || hasGenre) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) info += ", " + artist;
                        if (hasGenre) info += ", " + genre;
                    } else if (hasArtist) {
                        info += artist;
                        if (hasGenre) info += ", " + genre;
                    } else if (hasGenre) {
                        info += genre;
                    }
                    title = info + ")";
                }
                // Remote items get their uri appended after a space so the recipient has the
                // location as well. For example, "Song (A, G)" becomes "Song (A, G)" followed by a
                // space and the item's uri.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                result = title;
            } else {
                String uriStr = item.uri;
                if (uriStr != null && uriStr.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to format string. An empty one stays
        // "" so callers can test its length and fall back to the resolved name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The first call creates the reusable Toast, and later
        // calls only swap its text and show it again.
        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            Toast toast2 = this.toast;
            if (toast2 != null) {
                toast2.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True when html is non-null and differs from the last failing stream uri. onPrepareDialog
        // skips the network lookup when this is false and shows the track without stream figures.
        // For example, after a failed lookup on uri U, lastBad7Html is U, and a later request for
        // U gives false.
        return html != null && !html.equals(this.lastBad7Html);
    }

    private boolean cacheFileExists(String path) {
        // Needs the bound cache service to turn the cached file name into a full path through
        // getFilePath; without it, or with a null or empty name, the file counts as missing.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Called by the live-stream listener. The task and pending item are cleared at once, and all
     * view work is posted to uiHandler so it runs on the thread that owns the dialogs, whatever
     * thread the callback arrives on.
     */
    void showTrackInfo(final AudioItem item, final PlaybackResult result) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        Handler handler = this.uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog before the info dialog is shown.
                    Audio534954.this.removeDialog(3);
                    String trackInfoShoutcast = "";
                    // A null result, or one identical (==) to PlaybackResult.empty(), shows only
                    // the item title and leaves the stream section empty so onPrepareDialog hides
                    // it.
                    if (result == null || result == PlaybackResult.empty()) {
                        Audio534954.this.trackInfoTitle = item.title;
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty stream title goes two line separators below the item title;
                        // for example, "Radio", a blank line, then "Now: Tune".
                        Audio534954.this.trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + crlf + crlf + result.getStreamTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status shows the online string and zero shows offline; then
                        // one line each for current and unique listeners, peak, maximum and
                        // bitrate, separated by the platform line separator.
                        sb.append(Audio534954.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(crlf);
                        sb.append(Audio534954.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
                        sb.append(crlf);
                        sb.append(Audio534954.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
                        sb.append(crlf);
                        sb.append(Audio534954.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
                        sb.append(crlf);
                        sb.append(Audio534954.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                        trackInfoShoutcast = sb.toString();
                    }
                    Audio534954.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Stream lookups supply no artist, album or year, so these are blanked, and
                    // onPrepareDialog hides their headings and lines.
                    Audio534954.this.trackInfoArtist = "";
                    Audio534954.this.trackInfoAlbum = "";
                    Audio534954.this.trackInfoYear = "";
                    Audio534954.this.trackInfoDescription = item.description;
                    Audio534954.this.trackInfoScrollY = 0;
                    // Must be true before showDialog(2), because onPrepareDialog fills the view
                    // only while it is set.
                    Audio534954.this.showingTrackInfo = true;
                    Audio534954.this.showDialog(2);
                    // The listener records a failed uri in lastBad7Html before it calls here, so a
                    // failed lookup logs the invalid label and a successful one logs the valid
                    // label.
                    Analytics.trackEvent("Audio", "Show Track Info", Audio534954.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Track-info steps shared with the Audio534954$17/$18 callbacks.
    void cancelGetInfoTask() {
        this.currentTask = null;
        this.pendingTrackItem = null;
    }

    void setupTrackInfoUI() {
        // Makes the next info dialog open scrolled to the top.
        this.trackInfoScrollY = 0;
    }

    void setup_IconTheme() {
        // Discards the managed track-info dialog (id 2), so the next showDialog(2) builds it again
        // through onCreateDialog.
        removeDialog(2);
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds an equal playlist, its index is kept and only the
                // state is copied. When the service holds something unrelated to the new list,
                // nothing changes and the method returns before setPlaylist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri, and an empty service gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the rows of the new playlist show playing, paused
                // or stopped as the service reports it.
                newPlaylist.state = this.audioService.getState();
            }
            // Runs whenever the service exists, including when it had no playlist yet. The start
            // offset is reset so the handed-over list does not resume at a stale offset.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startOffset = 0;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode falls back to SEQUENTIAL when nothing is stored, so the fallbacks
        // below are used only when getPrefs returns null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode reset the drawable and use the disabled tint. SHUFFLE
        // changes only the tint and keeps the current drawable.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.disabledTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.enabledTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.disabledTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
        // drawable and differ only by tint (disabled and enabled).
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.disabledTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.enabledTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.enabledTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.disabledTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioPlaylist;
        // Shuffle applies to the activity's playlist first, so the adapter is notified before the
        // service's copy is considered.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Shuffling reorders the activity's playlist immediately, and the rows with it.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        // The service's playlist takes the new mode too. It is shuffled separately only when it
        // does not hold the same tracks as the activity's playlist; with the same tracks its order
        // is left as it is.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameTracks(playlist)))
                audioPlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE with commit, which writes synchronously, so getShuffleMode
        // reads the new value back right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass null and change the mode silently; button clicks pass a message
        // that is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes to the service through its setter and to the activity's playlist
        // directly. It is then drawn and stored under REPEAT_MODE, where getRepeatMode reads it
        // first.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which value: -1 for
        // positive and -2 for negative. The cancel listener covers dismissal by back or by
        // touching outside.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while the service is playing this
        // activity's playlist, and play otherwise, including while the service plays another
        // playlist.
        boolean active = isPlaying && isCurrentPlaylistActive();
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (active) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (active) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The file name is fixed, so the repeat and shuffle modes stored here persist across
        // launches of this activity.
        return getSharedPreferences("astral.projection.essentials.dubapps.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name is turned back into a constant with valueOf, which throws
        // IllegalArgumentException for a name that is not a constant of the enum.
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return null;
    }

    private void saveListState() {
        LinearLayoutManager linearLayoutManager = this.layoutManager;
        if (linearLayoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, as during an empty or unlaid list,
            // is stored as 0.
            int index = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            // Uses the activity's own getPreferences file, not getPrefs. restoreListScroll reads
            // listIndex back from it.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        // Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listScrollIndex = sp.getInt("listIndex", 0);
            LinearLayoutManager linearLayoutManager = this.layoutManager;
            if (linearLayoutManager != null)
                linearLayoutManager.scrollToPosition(listScrollIndex);
        }
    }

    private boolean isCurrentPlaylistActive() {
        AudioService audioService2 = this.audioService;
        // The activity's playlist is live only when the service holds the same list according to
        // isSameAs. Controls, receivers and seeking all use this test to ignore a service that is
        // playing another playlist.
        return audioService2 != null && this.playlist != null && this.playlist.isSameAs(audioService2.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Connection for the playback service. On connect it takes the service from the binder's
     * reference, redraws the controls, reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference; its get() may be null, which is
            // why the following steps check audioService again.
            Audio534954.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio534954.this.serviceBound = true;
            Audio534954.this.refreshControls();
            // A paused playback of this playlist resumes blinking the time label as soon as the
            // connection arrives.
            if (Audio534954.this.audioService != null && Audio534954.this.isCurrentPlaylistActive() && Audio534954.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio534954.this.blinkController != null) {
                    Audio534954.this.blinkController.start();
                }
            }
            if (Audio534954.this.playlist != null && Audio534954.this.audioService != null) {
                Playlist audioPlaylist = Audio534954.this.audioService.getPlaylist();
                // A service with a matching non-empty playlist wins: the activity adopts that
                // instance so indices and state are shared, and the adapter is pointed at it. An
                // empty service receives the activity's list instead. A service holding a
                // different list is left alone.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (Audio534954.this.playlist.isSameAs(audioPlaylist)) {
                        Audio534954.this.playlist = audioPlaylist;
                        Audio534954.this.audioService.startOffset = 0;
                        Audio534954.this.audioService.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio534954.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    Audio534954.this.audioService.setPlaylist(Audio534954.this.playlist);
                    Audio534954.this.audioService.startOffset = 0;
                    Audio534954.this.audioService.setActive(false);
                }
                // An explicit track from the intent wins over pendingAutoPlay. Each request is
                // consumed once, so a later reconnect does not start playback again.
                if (Audio534954.this.autoPlayTrack >= 0) {
                    Audio534954.this.playTrack(Audio534954.this.autoPlayTrack);
                    Audio534954.this.autoPlayTrack = -1;
                    Audio534954.this.pendingAutoPlay = false;
                } else if (Audio534954.this.pendingAutoPlay) {
                    Audio534954.this.playTrack(0);
                    Audio534954.this.pendingAutoPlay = false;
                }
            }
            // Icons are redrawn after a possible playlist swap, using the stored modes first.
            Audio534954.this.updateShuffleIcon(Audio534954.this.getShuffleMode());
            Audio534954.this.updateRepeatIcon(Audio534954.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio534954.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio534954.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio534954.this.cacheBound = true;
            Audio534954.this.audioCacheService.selectFile("audio_cache.dat");
            Audio534954.this.audioCacheService.loadAndMerge("Audio534954_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio534954.this.cacheBound = false;
        }
    };

    private void setCurrentTimeText(String timeText) {
        // Each setter resolves its view on first use and caches it; a missing view is skipped
        // silently.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        TextView textView = this.currentTimeView;
        if (textView != null)
            textView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        TextView textView = this.totalTimeView;
        if (textView != null)
            textView.setText(timeText);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the title survives into
        // instance state and later comparisons.
        this.statusText = title;
        if (this.titleView == null)
            this.titleView = (TextView) findViewById(R.id.track_title);
        TextView titleView2 = this.titleView;
        if (titleView2 != null)
            titleView2.setText(title);
    }

    private void resetProgressDisplay() {
        // Resets the bar to 0 and the label to "0:00".
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void showCurrentTimeLabel() {
        // Both the controller and the label must exist. Stopping the blink alone could leave the
        // label hidden, so it is forced visible afterwards.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once per second while it plays. A position of -1 means unknown: the bar
     * receives -1, which a SeekBar clamps to 0, and the label shows "0:00". The runnable posts
     * itself again only while the service is still playing, so the chain ends by itself after a
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio534954.this.audioService != null && Audio534954.this.seekBar != null) {
                int position = Audio534954.this.audioService.getPosition();
                if (position != -1) {
                    Audio534954.this.seekBar.setProgress(position);
                    Audio534954.this.setCurrentTimeText(FormatUtils.formatMillis(position));
                } else {
                    Audio534954.this.seekBar.setProgress(position);
                    Audio534954.this.setCurrentTimeText("0:00");
                }
                if (Audio534954.this.audioService.isPlaying()) {
                    Audio534954.this.seekBar.postDelayed(Audio534954.this.progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Reads the default play mode again on each start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The START action with player type 0 is both the bind intent and the service's first
        // command. BIND_AUTO_CREATE creates the service when it is not running. bindRequested
        // blocks a second bind until onStop resets it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        // broadcastManager must already be set by onCreate. The service broadcasts state,
        // now-playing text, position, track changes and errors to this receiver.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // Results of SetRingtoneService arrive here.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("astral.projection.essentials.dubapps.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        // Load, not-loaded, save, expand and error results of the playlist manager arrive here,
        // with action strings prefixed by this activity's name.
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        // Draws the controls from whatever is known now. onServiceConnected draws them again once
        // the service arrives.
        refreshControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playlist state are saved each time the activity leaves the
        // foreground.
        saveListState();
        this.configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On a return to an expandable screen, the manager's last status decides what happens:
        // EXPANDED runs the expansion again, and SAVED reloads the saved file with a maximum age
        // of 86,400,000 ms (24 × 60 × 60 × 1000, one day).
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio534954_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position, then asks the manager to expand the playlist again, which
            // also starts the refresh animation.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio534954");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            // The repeat radio items count as handled only when a playlist exists; without one
            // they go to the base class.
            case R.id.repeat_mode_all:
                handled = false;
                Playlist playlist2 = this.playlist;
                if (playlist2 != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                Playlist playlist3 = this.playlist;
                if (playlist3 != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                Playlist playlist4 = this.playlist;
                if (playlist4 != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            // While the service is inactive, the share text describes the activity's current
            // track. While it is active, it uses the service's now-playing text, unless that is
            // the no_track placeholder, and appends the uri of a remote item.
            case R.id.share:
                handled = true;
                String text = "";
                AudioService audioService2 = this.audioService;
                if (audioService2 == null || !audioService2.isActive()) {
                    Playlist playlist5 = this.playlist;
                    if (playlist5 != null && playlist5.getCurrentIndex() != -1) {
                        text = describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                }
                // When nothing could be described, the text falls back to listening_to with the
                // name from AdSlotResolver.getName.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AdSlotResolver.getName(this, this.accentColor));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                break;
            // The shuffle items still reach the base class after changing the mode, because
            // handled stays false.
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent as a service command through startService, not as a direct method call.
            case R.id.stop:
                handled = true;
                AudioService audioService3 = this.audioService;
                if (audioService3 != null) {
                    startService(new Intent(audioService3.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is saved so onCreate can tell that a lookup was under way.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // progressAnimating, needRefresh and playlistExpandable decide the refresh menu and the
        // playlist source after recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.progressAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so a running job does not get a second save at the same time.
        if (this.playlistExpandable && !Audio534954_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        CacheSyncTask cacheSyncTask = this.cacheTask;
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            // Unbinds when connected or when a bind is pending, and resets bindRequested so the
            // next onStart binds again.
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Each receiver is unregistered and set to null, which lets the next onStart register a
        // fresh one.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again, and the refresh animation is
        // collapsed.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running metadata lookup is cancelled with interruption, and the service reference is
        // dropped before the base class finishes.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers with this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio534954_activity_title);
        // Inflates the music controls into the stub; inflated id -1 leaves the inflated layout's
        // own id in place, so later findViewById calls find the controls by their own ids.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button is wired to onClick only if the layout contains it.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton button2 = (ImageButton) findViewById(R.id.next);
        if (button2 != null) {
            button2.setOnClickListener(this);
        }
        ImageButton button3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button3 != null) {
            button3.setOnClickListener(this);
        }
        ImageButton button4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button4 != null) {
            button4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a value already set is kept.
        if (this.accentColor == -1) {
            this.accentColor = AdSlotResolver.resolve(this);
        }
        boolean handlingConfigChange2 = false;
        // Restores dialog content and flags. handlingConfigChange2 becomes true when the info
        // dialog was showing or a lookup was pending, which changes the maximum age passed to
        // loadPlaylist.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            handlingConfigChange2 = this.showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                handlingConfigChange2 = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Reads the auto-play track; -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // While the manager is not already loading or expanding, the source is decided now. An
        // expandable list is loaded through the manager with a one-day maximum age, or 0 when a
        // dialog or lookup is being restored. A fixed list is built straight from the four
        // resource arrays with the stored modes and shown at once.
        if (!Audio534954_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio534954_track_types, R.array.Audio534954_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !handlingConfigChange2 ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Audio534954/playlist_1";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withTracks(this, R.array.Audio534954_track_files, R.array.Audio534954_track_titles, R.array.Audio534954_track_descriptions, R.array.Audio534954_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A running manager job will report back through the receiver. Only a fresh launch
            // computes expandable again, and an expansion in progress restarts the animation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio534954_track_types, R.array.Audio534954_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio534954_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the theme's text colours instead of a toolbar swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog
            // fills and onSaveInstanceState reads for the scroll position. Both OK and cancel
            // clear showingTrackInfo, so it is not restored after recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio534954.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio534954.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // The progress dialog is indeterminate. Cancelling it stops the running lookup and
            // discards the dialog, but only when a task is actually running.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio534954.this.currentTask != null) {
                            Audio534954.this.currentTask.cancel(true);
                            Audio534954.this.currentTask = null;
                            Audio534954.this.pendingTrackItem = null;
                            Audio534954.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always appears on the action bar with the
        // share icon. Otherwise the item is removed.
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. An animation requested before
        // the menu existed starts here; without refresh the item is removed and the reference
        // cleared.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag or the inflated view there is nothing to fill.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title text.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream and description sections each hide their heading,
            // divider and text when the value is null or empty, and otherwise show all three with
            // the value.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved scroll position is applied through post, after the view is laid out;
                // scrolling earlier would have no content height to scroll within.
                final ScrollView scrollView2 = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView2 != null) {
                    scrollView2.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView2.scrollTo(0, Audio534954.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams use MediaListeners unless this uri already failed. In that case the
                // info is shown at once with an empty result, and no request is made.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, PlaybackResult.empty());
                    } else {
                        this.pendingTrackItem = item;
                        MediaListeners.MediaListener feedListener = new MediaListeners.MediaListener() {
                            @Override
                            public final void onResult(PlaybackResult result) {
                                // A null result or a status of 0 records this uri as failed,
                                // before showTrackInfo runs, so the next request for it is
                                // answered without a lookup.
                                if (result == null || result.status == 0) {
                                    Audio534954.this.lastBad7Html = item.uri;
                                }
                                Audio534954.this.showTrackInfo(item, result);
                            }
                        };
                        MediaListeners liveTask = new MediaListeners(feedListener);
                        this.currentTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    }
                    return;
                }
                this.pendingTrackItem = item;
                // Shared by the asset and remote lookups. It clears the task state at once and
                // posts the UI work; null metadata leaves album, artist and year empty, and those
                // rows are hidden.
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackMetadata metadata) {
                        Audio534954.this.currentTask = null;
                        Audio534954.this.pendingTrackItem = null;
                        if (Audio534954.this.uiHandler != null) {
                            Audio534954.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio534954.this.removeDialog(3);
                                    Audio534954.this.trackInfoTitle = item.title;
                                    Audio534954.this.trackInfoShoutcast = "";
                                    Audio534954.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                                    Audio534954.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                                    Audio534954.this.trackInfoYear = metadata != null ? metadata.year : "";
                                    Audio534954.this.trackInfoDescription = item.description;
                                    Audio534954.this.trackInfoScrollY = 0;
                                    Audio534954.this.showingTrackInfo = true;
                                    Audio534954.this.showDialog(2);
                                    Analytics.trackEvent("Audio", "Show Track Info", "Success");
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read from the app's assets.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    this.currentTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        // A non-empty playlist folder is prefixed to the asset path; for example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (!(this.playlist.folder == null || "".equals(this.playlist.folder))) {
                            assetPath = this.playlist.folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingTrackItem = null;
                        Handler handler = this.uiHandler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio534954.this.removeDialog(3);
                                    Audio534954.this.showToast(Audio534954.this.getString(R.string.local_metadata_error_status, item.title));
                                    Analytics.trackEvent("Audio", "Show Track Info", "Error (Local)");
                                }
                            });
                        }
                    }
                    return;
                }
                // Every other track goes to CoverArtTask with its uri.
                CoverArtTask remoteTask = new CoverArtTask(trackInfoListener);
                this.currentTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // A null pending item removes the progress dialog and shows the invalid-track message.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio534954.this.removeDialog(3);
                        Audio534954.this.showToast(Audio534954.this.getString(R.string.invalid_track_error_status));
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container as onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored shuffle mode; SEQUENTIAL maps to off and
        // any other mode to on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem radio = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }
        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu sub2 = item2.getSubMenu();
            if (sub2 != null) {
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                // Repeat defaults to the off item; ONE_TRACK and ALL_TRACKS pick the single and
                // all items.
                int repeatModeID = R.id.repeat_mode_off;
                switch (repeatMode2) {
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radio2 = sub2.findItem(repeatModeID);
                if (radio2 != null) {
                    radio2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means the entry is not
        // tied to a row and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 go through write-settings first when it is not granted, and then through
        // the storage permission. The group number is passed on as the pending type, which
        // setAsRingtone later maps to 1, 2 or 4.
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares the description of the selected row, falling back to the resolved name. A
            // missing item or playlist shows an error instead of sharing.
            case 4:
                if (this.shareAllowed) {
                    Intent i = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            String text = describeTrack(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AdSlotResolver.getName(this, this.accentColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                return true;
            // Stores the row's item, then shows the progress dialog, whose onPrepareDialog starts
            // the lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(position);
                    if (item3 != null) {
                        this.pendingTrackItem = item3;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads and then plays the track, for downloadable items that are not live
            // streams. A PLAY intent carrying track index, playlist id, manager prefix, optional
            // title and a PendingIntent that reloads the playlist is wrapped in its own
            // PendingIntent. Each uses a new RequestCodes.next() code, so the system does not
            // merge them with earlier ones.
            case 11:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(position);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        int pendingIntentID = RequestCodes.next();
                        Playlist playlist2 = this.playlist;
                        String title = item4.title;
                        Intent playIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", position);
                        playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Audio534954_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("astral.projection.essentials.dubapps.extra.TITLE", title);
                        }
                        Intent reloadIntent = Audio534954_PlaylistManager.createLoadIntent(this, "Audio534954_playlist.json");
                        playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentID, playIntent, 0);
                        // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                        // command with autoplay true carries the same PendingIntent to the
                        // service.
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item4.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", item4.uri);
                                downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio534954");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Same checks as group 11, but the download does not autoplay.
            case 12:
                if (this.playlist != null) {
                    AudioItem item5 = this.playlist.getItem(position);
                    if (item5 != null && item5.isDownloadable() && !item5.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item5.uri, false);
                        } else {
                            Intent downloadIntent2 = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", item5.uri);
                            downloadIntent2.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
                            startService(downloadIntent2);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item6 = this.playlist.getItem(position);
                    if (item6 != null) {
                        this.audioCacheService.cancelDownload(item6.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio534954");
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; otherwise they do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                    this.audioService.startOffset = 0;
                    this.audioService.setActive(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                    this.audioService.startOffset = 0;
                    this.audioService.setActive(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Resets the row's progress to the start. The current track of the live playlist is
            // also sought to 0; any other row only has its cached progress cleared, which needs
            // the cache service. The rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.startOffset = 0;
                        this.audioService.setActive(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.uriAt(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.uriAt(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE command when
            // the service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item7 = this.playlist.getItem(position);
                    if (item7 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item7.uri);
                        } else {
                            Intent deleteIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", item7.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the system write-settings screen. If the permission is now
        // granted, the stored request continues; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || this.pendingIndex == -1)) {
                    requestRingtonePermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int mainSwatch, final int titleSwatch) {
        // -1 means no swatch, so the controls keep their colour and the tints come from the theme.
        if (mainSwatch != -1) {
            this.toolbarColor = mainSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(titleSwatch);
    }

    private void applyToolbarTheme(int swatch) {
        // -1 takes the toolbar theme's primary text colour as the enabled tint. A real swatch is
        // used directly. The disabled tint starts equal to it and is replaced by the theme's
        // secondary text colour when a toolbar theme exists.
        if (swatch == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.enabledTint = ThemeUtils.primaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.enabledTint = swatch;
        }
        this.disabledTint = this.enabledTint;
        int themeResId2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.disabledTint = ThemeUtils.secondaryTextColor(ThemeUtils.createThemedContext(this, themeResId2), this.enabledTint);
        }
        // Play, pause, title, times, previous and next get the enabled tint. Shuffle and repeat
        // start with the disabled tint until updateShuffleIcon and updateRepeatIcon apply the
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.enabledTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.enabledTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.enabledTint);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.enabledTint);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.enabledTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.enabledTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.disabledTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.disabledTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.enabledTint);
        }
    }

    private boolean canWriteSettings() {
        // From API level 23, changing system sounds needs the write-settings permission, checked
        // with Settings.System.canWrite; older levels always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Keeps the request so onActivityResult can continue it. OK opens the system
        // write-settings screen for this package with request code 50; Cancel, any other button or
        // dismissal drops the request.
        this.pendingType = ringtoneType;
        this.pendingIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                if (button != -2) {
                    if (button != -1) {
                        Audio534954.this.pendingType = -1;
                        Audio534954.this.pendingIndex = -1;
                        return;
                    }
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:astral.projection.essentials.dubapps"));
                    Audio534954.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio534954.this.pendingType = -1;
                Audio534954.this.pendingIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio534954.this.pendingType = -1;
                Audio534954.this.pendingIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The request code is the menu group (1 to 3), because requestRingtonePermission passes
        // the type as the code. A first result of 0 (PERMISSION_GRANTED) sets the sound, with
        // group 3 mapped to type 4. The pending request is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == 0) {
                    setAsRingtone(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == 0) {
                    setAsRingtone(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == 0) {
                    setAsRingtone(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; phone type 0, PHONE_TYPE_NONE, does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type) {
        // Types 1, 2 and 4 match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM; any other value throws.
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void requestRingtonePermission(final int type, int track) {
        // Stores the request before asking. Without storage permission it either explains first
        // with a dialog, whose OK asks with the pending type as request code, or asks directly.
        // With permission it sets the sound at once, mapping group 3 to type 4, and clears the
        // request.
        this.pendingType = type;
        this.pendingIndex = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        if (button != -2) {
                            if (button != -1) {
                                Audio534954.this.pendingType = -1;
                                Audio534954.this.pendingIndex = -1;
                                return;
                            }
                            ActivityCompat.requestPermissions(Audio534954.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio534954.this.pendingType);
                            return;
                        }
                        Audio534954.this.pendingType = -1;
                        Audio534954.this.pendingIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio534954.this.pendingType = -1;
                        Audio534954.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(track, 1);
                    break;
                case 2:
                    setAsRingtone(track, 2);
                    break;
                case 3:
                    setAsRingtone(track, 4);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    private void setAsRingtone(int info, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, a non-null
        // item, not a live stream, and for type 1 a phone. Only then is SetRingtoneService started
        // with the item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (this.playlist.isValidIndex(info)) {
                item = this.playlist.getItem(info);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void refreshControls() {
        // Looks the seek bar up again on each call.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or with the service playing another playlist, everything is reset
            // to the empty look and the rows are redrawn so none shows as playing.
            if (this.audioService == null || !isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeLabel();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // An active service sets the bar's range to the track duration. The title is replaced
            // only when no title view is cached, no title is stored yet, or the stored title is
            // the no_track placeholder.
            if (this.audioService.isActive()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                String timeText = "0:00";
                // -1 from getPosition or getDuration means unknown and shows "0:00".
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    timeText = FormatUtils.formatMillis(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? FormatUtils.formatMillis(duration) : "0:00");
                // Starts the once-per-second progress updater while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this playlist is live; the label follows the
            // drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && Audio534954.this.audioService != null) {
                        if (Audio534954.this.isCurrentPlaylistActive()) {
                            Audio534954.this.audioService.seekTo(progress);
                        }
                        Audio534954.this.setCurrentTimeText(FormatUtils.formatMillis(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the animation is deferred: progressAnimating stays true until
        // onCreateOptionsMenu finds the item. With the item it expands at once and the flag is
        // false.
        boolean startLater = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            startLater = true;
        }
        this.progressAnimating = startLater;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if present and cancels any deferred start.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressAnimating = false;
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on, and any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.next) {
                // While this playlist is live, next goes to the service as a command. Otherwise
                // only the local selection moves and the rows are redrawn. Previous below works
                // the same way.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id != R.id.play) {
                if (id != R.id.prev) {
                    if (id == R.id.stop && this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                } else if (isCurrentPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startOffset = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                Playlist playlist2 = this.playlist;
                playIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", playlist2 != null ? playlist2.getCurrentIndex() : 0);
                playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio534954");
            }
        }
    }

    private void playTrack(int index) {
        // The playlist index is set first, then the item is taken from the adapter at the same
        // position. With no adapter item or no service, nothing plays.
        Playlist playlist2 = this.playlist;
        if (playlist2 != null) {
            playlist2.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            AudioService audioService2 = this.audioService;
            if (audioService2 != null) {
                audioService2.setPlaylist(this.playlist);
                this.audioService.startOffset = 0;
                this.audioService.setActive(false);
                // The PLAY command carries the track index. titleView is dropped so the next title
                // update looks the view up again.
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", index);
                startService(startIntent);
                this.titleView = null;
                // Without a connection, the same intent is used to bind, so the controls refresh
                // in onServiceConnected; otherwise they refresh now.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    bindService(startIntent, this.playbackConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file. maxAge is passed as MAX_AGE_MILLISECS:
        // 86,400,000 for a day, or 0.
        Intent intent = new Intent("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.action.LOAD", null, this, Audio534954_PlaylistManager.class);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", "Audio534954_playlist.json");
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.action.SAVE", null, this, Audio534954_PlaylistManager.class);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", "Audio534954_playlist.json");
        // The playlist is placed in the manager before the service starts, so the SAVE command
        // writes this exact list.
        Audio534954_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The adapter is created once, with this activity as its listeners, and is afterwards
            // only given the new playlist; then the saved scroll position is restored.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio534954));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListScroll();
            // Auto-play waits until both the playlist and the service exist; onServiceConnected
            // handles the other order.
            if (playlist == null || audioService == null) return;
            if (this.autoPlayTrack >= 0) {
                boolean active = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on another
                // playlist, so playback of this list is not interrupted. The explicit track is
                // consumed even when it is not played.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !active)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.pendingAutoPlay) {
                return;
            } else {
                boolean active = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !active)) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534954_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Reads the action and compares it with the set and error actions; neither outcome changes
         * the activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "astral.projection.essentials.dubapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // syncPlayer is decided before the playlist is replaced. It is false when there is no
            // service or the service holds a different non-null playlist, so only a service that
            // was on this list, or on none, is repointed.
            String action = intent.getAction();
            boolean syncPlayer = true;
            if ("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio534954.this.audioService == null || (Audio534954.this.audioService.getPlaylist() != null && !Audio534954.this.audioService.getPlaylist().isSameAs(Audio534954.this.playlist))) {
                    syncPlayer = false;
                }
                // The stored modes are read before the swap so the new playlist keeps the user's
                // shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = Audio534954.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio534954.this.getShuffleMode();
                Playlist playlist = Audio534954_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio534954.this.playlist = playlist;
                    Audio534954.this.playlist.repeatMode = repeatMode;
                    Audio534954.this.playlist.shuffleMode = shuffleMode;
                    // Adopts the loaded list: reconcile with the service, redraw rows and icons,
                    // save it, point the service at it when syncPlayer is true, redraw the
                    // controls and resume blinking if paused.
                    Audio534954.this.syncServicePlaylist(Audio534954.this.playlist);
                    Audio534954.this.refreshPlaylistView();
                    Audio534954.this.updateShuffleIcon(Audio534954.this.getShuffleMode());
                    Audio534954.this.updateRepeatIcon(Audio534954.this.getRepeatMode());
                    Audio534954.this.savePlaylist();
                    if (syncPlayer) {
                        Audio534954.this.audioService.setPlaylist(Audio534954.this.playlist);
                        Audio534954.this.audioService.startOffset = 0;
                    }
                    Audio534954.this.refreshControls();
                    if (Audio534954.this.audioService != null && Audio534954.this.isCurrentPlaylistActive() && Audio534954.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio534954.this.blinkController != null) {
                        Audio534954.this.blinkController.start();
                    }
                }
            } else if ("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio534954.this.expandPlaylist();
            } else if ("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio534954.this.audioService == null || (Audio534954.this.audioService.getPlaylist() != null && !Audio534954.this.audioService.getPlaylist().isSameAs(Audio534954.this.playlist))) {
                    syncPlayer = false;
                }
                Playlist.RepeatMode repeatMode2 = Audio534954.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio534954.this.getShuffleMode();
                Playlist playlist2 = Audio534954_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    Audio534954.this.playlist = playlist2;
                    Audio534954.this.playlist.repeatMode = repeatMode2;
                    Audio534954.this.playlist.shuffleMode = shuffleMode2;
                    Audio534954.this.syncServicePlaylist(Audio534954.this.playlist);
                    Audio534954.this.refreshPlaylistView();
                    Audio534954.this.updateShuffleIcon(Audio534954.this.getShuffleMode());
                    Audio534954.this.updateRepeatIcon(Audio534954.this.getRepeatMode());
                    if (syncPlayer) {
                        Audio534954.this.audioService.setPlaylist(Audio534954.this.playlist);
                        Audio534954.this.audioService.startOffset = 0;
                    }
                }
                Audio534954.this.stopRefreshAnimation();
            } else if (!"astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "astral.projection.essentials.dubapps.Audio534954.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING stops the refresh animation; saved
                // broadcasts are ignored.
                String statusName = intent.getStringExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio534954.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!Audio534954.this.isCurrentPlaylistActive()) {
                return;
            }
            if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
                intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button, with progress at zero.
                // Stopped resets progress and blanks a real title. Playing redraws the controls.
                // Paused shows play and starts blinking. The rows are redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(statusName)) {
                    case Preparing:
                        if (Audio534954.this.audioService != null) {
                            Audio534954.this.setTrackTitle(Audio534954.this.audioService.getNowPlayingText());
                        }
                        Audio534954.this.updatePlayPauseButtons(true);
                        Audio534954.this.showCurrentTimeLabel();
                        if (Audio534954.this.seekBar != null) {
                            Audio534954.this.seekBar.setProgress(0);
                        }
                        Audio534954.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio534954.this.resetProgressDisplay();
                        Audio534954.this.updatePlayPauseButtons(false);
                        Audio534954.this.showCurrentTimeLabel();
                        if (Audio534954.this.statusText != null && !Audio534954.this.statusText.equals(Audio534954.this.getString(R.string.no_track))) {
                            Audio534954.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio534954.this.refreshControls();
                        Audio534954.this.updatePlayPauseButtons(true);
                        Audio534954.this.showCurrentTimeLabel();
                        break;
                    case Paused:
                        Audio534954.this.updatePlayPauseButtons(false);
                        if (Audio534954.this.blinkController != null) {
                            Audio534954.this.blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio534954.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, in milliseconds, moves the bar and the label; 0 when the
                // extra is missing.
                if (Audio534954.this.seekBar != null) {
                    int progress2 = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
                    Audio534954.this.seekBar.setProgress(progress2);
                    Audio534954.this.setCurrentTimeText(FormatUtils.formatMillis(progress2));
                }
            } else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("astral.projection.essentials.dubapps.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Real text arriving after a stop,
                // while a real title is shown, blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = Audio534954.this.getString(R.string.no_track);
                } else if (Audio534954.this.audioService != null && Audio534954.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio534954.this.statusText != null && !Audio534954.this.statusText.equals(Audio534954.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio534954.this.setTrackTitle(text);
            } else if (!"astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)
                    && "astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
                // An error message replaces the title when present; track changes need no handling
                // here.
                String message = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio534954.this.setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache service's per-track states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Everything is read through this reference, both in the background and in onPostExecute.
         */
        Audio534954 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            Playlist playlist = this.activity.playlist;
            boolean synced = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean isInternalCache = StorageUtils.isStorageAvailable();
                boolean allowDownload = StorageUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playlistActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String trackURI = item.uri;
                            boolean trackMatchesCurrent = item.matches(currentTrack);
                            // Permanent entries whose file is missing, or whose storage is
                            // unavailable, lose the permanent flag. DOWNLOADED entries become
                            // permanent when the file exists, and otherwise go back to NONE.
                            if (this.activity.audioCacheService.isDownloaded(trackURI)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(trackURI);
                                if (ci.permanent) {
                                    if (!(isInternalCache && this.activity.cacheFileExists(ci.fileName))) {
                                        this.activity.audioCacheService.setPermanent(trackURI, false);
                                        synced = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isInternalCache && this.activity.cacheFileExists(ci.fileName)) {
                                        this.activity.audioCacheService.setPermanent(trackURI, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackURI, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }
                                CacheItem.CacheState newState = ci.state;
                                // Queued entries start downloading again when downloads are
                                // allowed and the track is downloadable and not live. Entries
                                // marked PLAYING or STREAMING that are not the current track of
                                // the live playlist become STOPPED.
                                if (allowDownload && newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) && (!playlistActive || !trackMatchesCurrent)) {
                                    this.activity.audioCacheService.setStatus(trackURI, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                            // The current track of the live playlist is marked STREAMING or
                            // PLAYING while playing, or PAUSED while paused; in any other service
                            // state it is left unchanged.
                            if (playlistActive && trackMatchesCurrent) {
                                CacheItem.CacheState playingState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(trackURI, playingState);
                                synced = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only permanence is reconciled, using the same rules as
                    // above.
                    int count2 = this.activity.playlist.size();
                    for (int i = 0; i < count2 && !isCancelled(); i++) {
                        AudioItem item2 = this.activity.playlist.getItem(i);
                        if (item2 != null) {
                            String trackURI2 = item2.uri;
                            if (this.activity.audioCacheService.isDownloaded(trackURI2)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(trackURI2);
                                if (ci.permanent) {
                                    if (isInternalCache && this.activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPermanent(trackURI2, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isInternalCache && this.activity.cacheFileExists(ci.fileName)) {
                                        this.activity.audioCacheService.setPermanent(trackURI2, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackURI2, CacheItem.CacheState.NONE);
                                    }
                                }
                                synced = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return synced;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The rows are redrawn only when an entry changed and the task was not cancelled.
            boolean syncMade = ((Boolean) o).booleanValue();
            if (!isCancelled() && syncMade && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Places a placeholder playlist, with the stored modes and this activity's name, in the
        // manager. The expansion then receives the four track array resource ids and the file
        // name, and is asked to save afterwards. The refresh animation runs until the expanded or
        // error broadcast stops it.
        Intent intent = new Intent("astral.projection.essentials.dubapps.Audio534954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534954_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio534954/playlist_1";
        playlistBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio534954_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534954_track_files);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534954_track_titles);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534954_track_descriptions);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534954_track_types);
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", "Audio534954_playlist.json");
        intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
}

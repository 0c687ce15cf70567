/*
 * Shows one podcast's episode list and drives playback and downloads for it through two bound
 * services, AudioService for playing and AudioCacheService for cached files. The playlist comes
 * either from a load or an expand run by Podcast37442_PlaylistManager, with results arriving on
 * local broadcasts, or straight from the resource arrays when it cannot be expanded. onStart binds
 * both services and registers four receivers, and onStop saves state, unbinds and unregisters
 * them, so every service reference and receiver lives between those two calls. The playlist field
 * is shared by the adapter, the audio service and a background cache-sync task that makes cache
 * states match the files on disk. Context-menu items carry an action group id and the row index,
 * and onContextItemSelected routes them to playback, download, ringtone, share or track-info
 * handling.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that acts as click, item and state listener for its own views and list adapters, so row
 * taps, long-press menus and transport buttons all land in methods of this class.
 */
public class Podcast37442 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnStateListener, AudioListAdapter.OnAdapterItemListener, AudioListAdapter.OnAdapterStateListener {
  /**
   * Cache file name sent with every load, save and expand request to the playlist manager, and
   * also wrapped into the load intent inside each play PendingIntent.
   */
  private static final String PLAYLIST_FILENAME = "Podcast37442_playlist.json";
  /**
   * Name given to each playlist expander built here, in onCreate and in expandPlaylist.
   */
  private static final String PLAYLIST_PATH = "Podcast37442/podcast_playlist_2";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is passed as the maximum age of the cached playlist,
   * and onCreate passes 0 instead when a fresh load is needed at once.
   */
  private static final long PLAYLIST_REFRESH_MILLISECS = 1000L * 60 * 60 * 24; // refresh every 24hrs
  /**
   * Set as activityClassName on every playlist expander built in this class.
   */
  private static final String ITEM_CLASS_NAME = "astral.projection.essentials.dubapps.Podcast37442_Episode";
  private static final String ANALYTICS_CATEGORY = "Podcast";
  /**
   * Request code for the system write-settings screen, matched in onActivityResult. It is kept
   * apart from the group ids 1 to 3, which serve as request codes for the storage permission.
   */
  private static final int FILE_SAVE_PERMISSIONS_REQUEST = 50;
  /**
   * Static and true here. When false, onCreateItemContextMenu offers no download entries.
   */
  private static boolean allowCacheDelete = true;
  /**
   * One checker shared by all instances. isParentReachable asks it about this activity.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
  /**
   * -1 means not resolved yet. onCreate fills it from AdSlotResolver.resolve, and both share paths
   * use it to get the fallback name.
   */
  int iconSet = -1;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Group and row of the ringtone action that is waiting on a permission answer, or -1 for none.
   * They are set before any dialog or request and reset on every outcome, so a late answer cannot
   * act on an old row.
   */
  private int pendingPermissionGroup = -1;
  private int pendingPermissionItem = -1;

  /**
   * onStart overwrites this from PodcastPreferences each time the activity becomes visible.
   */
  private PlayMode playerType = PlayMode.STREAM; // default is simple stream

  /**
   * Set in onServiceConnected and dropped only in onDestroy. A disconnect clears serviceConnected
   * but leaves this reference in place.
   */
  private AudioService audioService;
  /**
   * True between the cache service's onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean audioCacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Set when onStart asks for the cache binding, so a second onStart before the connection arrives
   * does not bind twice. onStop unbinds when either this flag or the bound flag is set.
   */
  private boolean audioCacheBindRequested;

  /**
   * The playlist on screen. It is replaced by the service's own instance when both are the same
   * list, and by the manager's result after a load or expand.
   */
  private Playlist playlist;
  /**
   * Latest cache-sync run. AsyncTask instances run only once, so each trigger creates a new one,
   * and onStop cancels whichever is current.
   */
  private PlaylistCacheSyncTask playlistCacheSyncTask;
  private AudioCacheControl playlistLoader;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Reused by setRepeatMode so that quick repeated taps change the text of one toast instead of
   * queueing several.
   */
  private Toast toast = null;
  private int unusedIndexA = -536870913;
  private int unusedIndexB = -536870913;

  // Track Info
  private View trackInfoView;
  /**
   * Track-info dialog state. Each of these fields is written to and read back from the saved
   * instance state, so an open dialog shows the same text and scroll position after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. It is saved with the instance state, and a non-null
   * value on restore makes onCreate load the playlist with a maximum age of 0.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running metadata fetch. Cancelling the progress dialog and onDestroy both cancel it with
   * interruption.
   */
  MetadataFetchTask trackInfoFetchTask;
  /**
   * Uri that isNewTrackInfo compares against. A live stream with this uri skips the fetch and
   * shows an empty result. Being volatile, a write from any thread is seen by the UI thread.
   */
  volatile String lastBadTrackInfo;
  /**
   * True when the resource arrays describe a playlist the manager can expand. It decides between
   * manager-driven load and expand and building the list inline, and gates onRestart and the save
   * in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Request to play the first track once both the playlist and the service exist.
   * onServiceConnected and updateAdapter clear it after acting on it.
   */
  private boolean autoPlayPending;
  private int lastRotation = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfiguration;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action item captured in onCreateOptionsMenu. It is null before the menu exists and
   * when needRefreshAction removed it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a start request made while refreshMenuItem was null, so onCreateOptionsMenu can
   * start the animation later. It is saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh item. onCreate sets it when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;

  /**
   * Context-menu group ids. Each row menu item has one of these as its groupId and the row index
   * as its itemId. The ringtone, notification and alarm ids 1 to 3 are also used as permission
   * request codes.
   */
  private static final int SHARE_MENU_ITEM_GROUP = 4;
  private static final int RING_MENU_ITEM_GROUP = 1;
  private static final int NOTIFY_MENU_ITEM_GROUP = 2;
  private static final int ALARM_MENU_ITEM_GROUP = 3;
  private static final int TRACK_INFO_MENU_ITEM_GROUP = 6;
  private static final int PLAYER_DOWNLOAD_AND_PLAY_GROUP = 11;
  private static final int PLAYER_DOWNLOAD_GROUP = 12;
  private static final int PLAYER_CANCEL_DOWNLOAD_GROUP = 13;
  private static final int PLAYER_STREAM_GROUP = 14;
  private static final int PLAYER_PLAY_GROUP = 15;
  private static final int PLAYER_PAUSE_GROUP = 16;
  private static final int PLAYER_STOP_GROUP = 17;
  private static final int PLAYER_REWIND_GROUP = 18;
  private static final int PLAYER_DELETE_GROUP = 19;

  /**
   * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog for the two managed
   * dialogs.
   */
  private static final int audioTrackInfoDialogKey = 2;
  private static final int progressDialogKey = 3;

  /**
   * Gates for the ringtone, notification, alarm and share actions in onContextItemSelected. A
   * disabled action is consumed without doing anything, and shareEnabled also decides whether the
   * share item is added to the row menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareEnabled = false;

  /**
   * Last text shown in the track title view. It is saved and restored so the message survives
   * recreation.
   */
  private String statusText;

  /**
   * Toolbar colour taken from onToolbarSwatchReady. A swatch value of -1 leaves it unchanged.
   */
  private int toolbarColor;
  /**
   * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
   */
  private boolean shareMenuVisible = false;
  /**
   * Flipped on every blink tick, so the current-time view alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Created during construction, so posted runnables run on the thread that built the activity.
   */
  private final Handler handler = new Handler();

  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed at most
   * once, by onServiceConnected or updateAdapter.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop.
   */
  private boolean serviceConnected = false;

  /**
   * Set once a bind has been requested, so onStart and playTrack do not bind again while the
   * connection is on its way. onStop unbinds when this or serviceConnected is set.
   */
  private boolean serviceBindPending = false;

  /**
   * On connect, either adopts the service's playlist when it is the same list or gives the service
   * this one when it has none. It then starts a cache sync and carries out any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds a reference whose get() can yield null, and the check below skips the
      // playlist work in that case.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceConnected = true;
      if (playlist != null && audioService != null) {
        // Bind to the existing service.
        Playlist existing = audioService.getPlaylist();
        // When the service already holds a non-empty list that is not the same as this one,
        // nothing is changed, so another playlist keeps playing.
        if (existing != null && existing.size() != 0) {
          if (playlist.isSameAs(existing)) {
            // Takes the service's instance so the rows show the service's current index and state,
            // and the adapter is switched to that same object.
            playlist = existing;
            audioService.playerType = 2;
            audioService.setActive(true);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(existing);
          }
        } else {
          // The service had no playlist or an empty one, so it takes over the displayed list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // A fresh task for each connect, because an AsyncTask instance can be executed only once.
        playlistCacheSyncTask = new PlaylistCacheSyncTask();
        if (playlistCacheSyncTask != null) {
          playlistCacheSyncTask.execute();
        }
        // An explicit track index wins over the generic pending flag. Both are cleared after use
        // so that auto-play happens at most once per launch.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Rebuilds the options menu so that onPrepareOptionsMenu can show the go-to-current-track
      // item now that a service exists.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its reference, so later calls still reach the
      // old object.
      serviceConnected = false;
    }
  };

  /**
   * On connect, loads the shared cache file and merges this podcast's file into it, reactivates
   * the audio service when it plays this playlist, gives the adapter the cache, and starts a sync.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      audioCacheServiceBound = true;
      // The same select-then-merge pair runs in onStart when the service is already bound. The
      // resulting LOADED broadcast for either file name also triggers a sync.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast37442_cache.dat");
      // Uses isSameAs, so the service is activated only when it is playing this playlist and not
      // another podcast.
      if (audioService != null && playlist != null) {
        if (playlist.isSameAs(audioService.getPlaylist())) audioService.setActive(true);
      }

      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      // With the cache attached, rows can show per-item download and progress states.
      if (adapter != null) adapter.setCacheControl(audioCacheService);

      playlistCacheSyncTask = new PlaylistCacheSyncTask();
      if (playlistCacheSyncTask != null) {
        playlistCacheSyncTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Drops the adapter's cache reference so rows stop querying a service that has gone away.
      audioCacheServiceBound = false;
      playlistLoader = null;
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setCacheControl(null);
    }
  };
  /**
   * Each run shows or hides the current-time view and then flips blinkVisible. Starting from
   * false, the first tick hides it, the second shows it, and so on.
   */
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and the time text. It re-posts itself every 1000
   * ms only while the service reports playing, so it stops by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;
      if (seekBar != null) {
        int position = audioService.getPosition();
        // -1 means the service has no position. The bar is still set to -1 and the text shows
        // 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          // Looked up lazily and then kept, because the view may not be found on the first call.
          if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
          if (currentTimeView != null) currentTimeView.setText(FormatUtils.formatMillis(position));
        } else {
          seekBar.setProgress(position);
          if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
          if (currentTimeView != null) currentTimeView.setText("0:00");
        }
        // Scheduled on the seek bar's queue, so it runs on the UI thread.
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      }

    }
  };

  /**
   * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in extras
   * count as equal, so callers pass a new request code from RequestCodes.next() to keep each one
   * separate.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    Intent actionIntent = buildPlayIntent(context, playlist, trackIndex, title);
    // Flags 0 means an existing PendingIntent with the same request code and intent is returned
    // with its old extras.
    PendingIntent pIntent = PendingIntent.getService(context, requestCode, actionIntent, 0);
    return pIntent;
  }

  /**
   * Builds a PLAY intent for AudioService that names the track, player type 2, playlist id,
   * manager prefix and optional title. It also carries a PendingIntent that starts the manager's
   * load of PLAYLIST_FILENAME.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent actionIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, context, AudioService.class);
    actionIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
    actionIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
    // A null playlist leaves out the id extra, and the rest of the intent is built anyway.
    if (playlist != null) {
      actionIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_ID", playlist.id);
    }
    actionIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast37442_PlaylistManager.getActionPrefix());
    // An empty or null title is left out instead of being sent as "".
    if (title != null && !title.isEmpty()) {
      actionIntent.putExtra("astral.projection.essentials.dubapps.extra.TITLE", title);
    }
    Intent loadIntent = Podcast37442_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    // The nested load PendingIntent gets its own request code, so it does not replace one built
    // for an earlier play intent.
    actionIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return actionIntent;
  }

  /**
   * Builds "title (artist, album, date) uri" inside the listening_to string, leaving out any
   * missing part. Example: title "Ep 1", artist "A", no album or date gives "Ep 1 (A) " followed
   * by the uri. Without a title only the uri is used; with a null item, or neither title nor uri,
   * the result is "" so that callers fall back to the app label.
   */
  private String buildTrackDescription(AudioItem item) {
    String trackDescription = "";
    if (item != null) {
      String displayText = item.title;
      if (displayText != null && displayText.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String releaseDate = item.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveDate = (releaseDate != null && releaseDate.length() > 0);
        boolean haveArtist = artist != null && artist.length() > 0;
        // The parenthesis is added only when at least one of artist, album or date is present.
        // Later parts get ", " before them, so album "B" and a date with no artist give "Ep 1 (B,
        // <date>)".
        if (haveArtist || haveAlbum || haveDate) {
          displayText += " (";
          if (haveArtist) {
            displayText += artist;
            if (haveAlbum) displayText += ", " + album;
            if (haveDate) {
              // The stored year text is parsed to a Date and shown as an abbreviated localized
              // date.
              Date date = DateParser.parse(releaseDate);
              displayText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (haveAlbum) {
            displayText += album;
            if (haveDate) {
              Date date = DateParser.parse(releaseDate);
              displayText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (haveDate) {
            Date date = DateParser.parse(releaseDate);
            displayText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          displayText += ")";
        }
        trackDescription = displayText;
        // Adds a space between the display text and the uri, so the uri is always the last word of
        // the share text.
        if (trackDescription.length() > 0) trackDescription += " ";
        trackDescription += item.uri;
      } else {
        // With no title, the description is just the uri, or stays empty when the uri is empty
        // too.
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          trackDescription = item.uri;
        }
      }
    }
    // The non-empty description is wrapped in the listening_to resource string. An empty one is
    // returned as "" so callers can use their own fallback.
    return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
  }

  /**
   * Second step of setting a ringtone, after WRITE_SETTINGS is confirmed. It checks
   * WRITE_EXTERNAL_STORAGE and either acts at once, shows a rationale, or requests the permission
   * with the menu group as the request code.
   */
  private void handleRingtonePermission(final int group, final int item) {
    // Stored first, so the rationale dialog and onRequestPermissionsResult can find the row after
    // the asynchronous round trip.
    pendingPermissionGroup = group;
    pendingPermissionItem = item;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) { // Android M permission check

      // The rationale is shown only when the platform reports that the user has already declined
      // once.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        String message = getString(R.string.file_save_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the stored group, so onRequestPermissionsResult can
                        // pick the ringtone type from it.
                        ActivityCompat.requestPermissions(Podcast37442.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionGroup);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        // Any answer other than OK drops the pending action, so nothing runs later
                        // for it.
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                  }
                });

      } else {

        // request the permission. The result will be received in onRequestPermissionResult()
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                group);
      }
    } else {
      // we already have the permission
      switch (group) {
        // Group id to RingtoneManager type: 1 is ringtone, 2 notification, 3 alarm. Other groups
        // do nothing.
        case RING_MENU_ITEM_GROUP:
          setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFY_MENU_ITEM_GROUP:
          setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_MENU_ITEM_GROUP:
          setAsRingtone(item, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // Cleared after acting directly, because no permission answer will come to clear them.
      pendingPermissionGroup = -1;
      pendingPermissionItem = -1;

    }

  }

  /**
   * Sends a LOAD request with the playlist file name and maximum age to the manager service.
   * Replies come on the broadcasts that PlaylistManagerReceiver handles, such as PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(long expiryMillis) {
    Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.action.LOAD", null, this, Podcast37442_PlaylistManager.class);
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // A maximum age of 0 treats any cached copy as too old. PLAYLIST_REFRESH_MILLISECS accepts a
    // copy up to a day old.
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
    startService(intent);
  }

  /**
   * Called with the fetch result. It clears the in-flight fetch at once, then on the handler's
   * thread removes the progress dialog, fills the track-info fields and shows the info dialog.
   */
  void showTrackInfo(final AudioItem item, final PlaybackResult result) {
    trackInfoFetchTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(progressDialogKey);
          // A null result, or one that is the very object PlaybackResult.empty() returns, takes
          // the plain branch with only the item title.
          if (result != null && result != PlaybackResult.empty()) {
            String newline = System.getProperty("line.separator");
            // With a stream title the dialog title is the item title, a blank line, then the
            // stream title. Otherwise it is the item title alone.
            trackInfoTitle = result.getStreamTitle().length() > 0 ?
                    item.title + newline + newline + result.getStreamTitle() : item.title;
            // The status text is online or offline by whether status is non-zero, followed by one
            // line each for current and unique listeners, peak, maximum and bitrate, the last
            // without a trailing line break.
            String status = getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)+newline;
            status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)+newline;
            status += getString(R.string.metadata_peak_listeners, result.peakListeners)+newline;
            status += getString(R.string.metadata_max_listeners, result.maxListeners)+newline;
            status += getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = status;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Left empty so that onPrepareDialog hides the artist, album and year rows for this kind
          // of result.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Each newly shown result starts scrolled to the top. Only a restored dialog keeps a
          // saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(audioTrackInfoDialogKey);
          // The event label depends on whether the uri differs from lastBadTrackInfo.
          Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info",
                  isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /** Clears the running track-info fetch and its pending item (TrackMetadataCallback, TrackInfoFallback). */
  void stopTrackInfoLoading() {
    trackInfoFetchTask = null;
    pendingTrackInfoItem = null;
  }

  /** Drops the track-info dialog so the next showDialog builds it afresh. */
  void removeTrackInfoDialog() {
    removeDialog(audioTrackInfoDialogKey);
  }

  /** Resets the track-info dialog scroll; despite its name it does not touch playback. */
  void playPauseAudio() {
    trackInfoScrollY = 0;
  }

  /**
   * Applies the repeat mode to the service and the shown playlist, stores its enum name under
   * REPEAT_MODE, and toasts msgText when it is non-empty. getPlaylistRepeatMode reads the stored
   * name back when there is no playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // The preferences file is named after a different activity, so the stored repeat mode is
    // shared with whatever else reads that file.
    SharedPreferences appPrefs = getSharedPreferences("astral.projection.essentials.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
    if (appPrefs != null) {
      SharedPreferences.Editor editor = appPrefs.edit();
      if (editor != null) {
        // Stores name(), which Playlist.RepeatMode.valueOf in getPlaylistRepeatMode turns back
        // into the enum.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msgText != null && msgText.length() > 0) {
      if (msgText != null && msgText.length() > 0) {
        // One Toast is created lazily and then reused, and setText plus show replaces what it
        // says.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(msgText);
          toast.show();
        }
      }
    }
  }

  /**
   * Both buttons share one click listener, so the listener must switch on which. Back or
   * outside-tap cancelling goes to cancelListener instead.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * False for a null uri or for the uri stored in lastBadTrackInfo, and true for any other uri.
   */
  private boolean isNewTrackInfo(String uri) {
    return uri != null && !uri.equals(lastBadTrackInfo);
  }

  /**
   * First step of setting a ringtone when WRITE_SETTINGS is missing. It stores the pending row and
   * explains the need, and OK opens the system page. The result returns through onActivityResult
   * with FILE_SAVE_PERMISSIONS_REQUEST, which continues to handleRingtonePermission.
   */
  private void requestWriteSettingsPermission(int menuItemGroupId, int itemIndex) {
    pendingPermissionGroup = menuItemGroupId;
    pendingPermissionItem = itemIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The system write-settings page is opened for this app's package, because the
                    // user grants that permission there and not through a runtime dialog.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:astral.projection.essentials.dubapps"));
                    startActivityForResult(intent, FILE_SAVE_PERMISSIONS_REQUEST);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
              }
            });
  }

  /**
   * Keeps the text for instance-state saving and shows it in the track title view, which is looked
   * up again after playTrack or onStop clear the cached reference.
   */
  private void setStatusText(String msgText) {
    statusText = msgText;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(msgText);
  }

  /**
   * Makes index current in the playlist, then, when the adapter has an item there and the service
   * exists, gives the service the playlist and sends a PLAY intent. The intent carries the saved
   * resume position when the cache has one.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      // The playlist index changes even when nothing plays afterwards, for example with no
      // service.
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    // The item comes from the adapter, which onServiceConnected may have switched to the service's
    // own playlist instance.
    if (adapter != null) item = (AudioItem)adapter.getItem(index);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        // The action string and class come from the live service object, so the intent reaches
        // that same service.
        Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        actionIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", index);
        if (audioCacheService != null) {
          int progress = audioCacheService.getProgress(item.uri);
          // Only a non-negative progress is sent as SEEK_TO, and a negative value leaves playback
          // to start where the service decides.
          if (progress >= 0) {
            actionIntent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", progress);
          }
        }
        startService(actionIntent);
        // Dropped so that setStatusText looks the view up again next time.
        trackTitleView = null;

        // Binds with the same PLAY intent when not connected. serviceBindPending stops onStart
        // from issuing a second bind before the connection arrives.
        if (!serviceConnected) {
          serviceBindPending = true;
          bindService(actionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that there is a playlist, that the index
   * is valid, that the item is not a live stream, and that a ringtone target has telephony. On
   * success it hands item, folder and type to SetRingtoneService, and each failed check shows a
   * toast.
   */
  private void setAsRingtone(int index, int type) {
    if (!isExternalStorageMounted()) {
      String msgText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(index)) item = playlist.getItem(index);
      if (item != null) {
        // Live streams have no file to copy, so they are refused with a message naming the target
        // type.
        if (item.type.isLiveStream()) {
          String msgText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
          Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
          return;
        }
        // Only the ringtone type needs telephony. Notifications and alarms go ahead on devices
        // without a phone.
        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display string. Every caller in this class passes one of
   * the three handled types, and any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    }
    return getString(resId);
  }

  @Override
  public void onItemClick(int index) {
    // Negative indexes are ignored.
    if (index < 0) return;
    final Intent intent = new Intent(this, Podcast37442_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast37442_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Without a bound cache service, only the share entry can appear.
      if (audioCacheService != null) {
        // Remote, downloadable items not in the cache get download and stream entries. Local,
        // cached or non-downloadable items take the else branch with play and delete.
        if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isAvailable(item.uri)) {
          if (allowCacheDelete) {
            CacheItem.CacheState state;
            // Download is offered unless the item is queued, downloading, downloaded or playing.
            // Download-and-play is also hidden while the item is streaming.
            boolean canDownload = audioCacheService != null
                    && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING;
            if (canDownload) {
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(PLAYER_DOWNLOAD_AND_PLAY_GROUP, index, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(PLAYER_DOWNLOAD_GROUP, index, 0, R.string.audio_context_menu_download);
            }
          }
          // Cancel is offered only while a download is actually running.
          if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
            menu.add(PLAYER_CANCEL_DOWNLOAD_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheState streamState;
          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = audioCacheService != null
                  && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                  && streamState != CacheItem.CacheState.DOWNLOADING
                  && streamState != CacheItem.CacheState.DOWNLOADED
                  && streamState != CacheItem.CacheState.PLAYING;
          if (canStream) {
            menu.add(PLAYER_STREAM_GROUP, index, 0, R.string.audio_context_menu_stream);
          }
          // A row counts as current only when the service holds this same playlist and the row is
          // its current index.
          boolean currentTrack = (audioService != null
                  && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrent(index));
          if (currentTrack && audioService.isPlaying()) {
            menu.add(PLAYER_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
          }
          // Stop is shown for a current track that is playing or paused. Rewind needs a position
          // above 0 for the current track, or saved cache progress above 0 for any other row.
          if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(PLAYER_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(PLAYER_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.uri) > 0) {
            menu.add(PLAYER_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          // Same test for the current row as above. Here the playback state comes from
          // playlist.state, which syncPlaylists copies from the service.
          boolean currentTrack = (audioService != null
                  && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrent(index));
          AudioService.PlaybackState playbackState = playlist.state;
          // Play is offered on every row except the current one while it is Playing.
          if (!currentTrack || playbackState != AudioService.PlaybackState.Playing) {
            menu.add(PLAYER_PLAY_GROUP, index, 0, R.string.audio_context_menu_play);
          }
          if (currentTrack) {
            // Pause is also offered while Preparing, so a track that is still starting can be
            // held.
            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
              menu.add(PLAYER_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
            }
            // Stop is offered in any state except Stopped, including Preparing and paused states.
            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(PLAYER_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(PLAYER_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.uri) > 0) {
            menu.add(PLAYER_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only when the cache holds a usable copy of this uri.
          if (item != null && audioCacheService.isAvailable(item.uri)) {
            menu.add(PLAYER_DELETE_GROUP, index, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added whether or not a cache service is bound.
      if (shareEnabled) menu.add(SHARE_MENU_ITEM_GROUP, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast37442_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_CATEGORY;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent activity class names come from a resource array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Asks the shared checker whether the parent can be reached, passing "material".
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Return from the write-settings page. When the permission is now held and a row is pending, it
   * continues to the storage-permission step, and otherwise it drops the pending action.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == FILE_SAVE_PERMISSIONS_REQUEST) {
      if (canWriteSettings()) {
        // Both pending values must be set. A pending value reset by a cancelled dialog stops the
        // chain here.
        if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
          handleRingtonePermission(pendingPermissionGroup, pendingPermissionItem);
        }
      } else {
        // didn't get it
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
      }
    }
    // Called for every request code, including ours.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport buttons. Play, pause and stop need the service. Previous and next go to the service
   * when it holds this playlist, and otherwise move the local index and redraw. The repeat
   * indicator cycles through repeat modes.
   */
  @Override
  public void onClick(View uiView) {
    // A null view is ignored.
    if (uiView == null) return;
    int viewId = uiView.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play starts from the playlist's current index, or 0 when there is no playlist.
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", index);
        intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast37442");
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // When the service holds this list, it moves the track. Otherwise only the displayed
      // selection moves and nothing starts playing.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      } else {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step. Without
      // a playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
      switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Routes a row menu choice by its group id, with the item id as the row index. Every group
   * handled here returns true, even when its gate flag blocks the action, and unknown groups go to
   * the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 means the item did not come from a row menu, so the superclass handles it.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      case RING_MENU_ITEM_GROUP:
        // Ringtone-type actions need two permissions in turn: WRITE_SETTINGS first, through
        // requestWriteSettingsPermission, then WRITE_EXTERNAL_STORAGE in handleRingtonePermission.
        if (!ringtoneAllowed) break;
        if (canWriteSettings())
          handleRingtonePermission(RING_MENU_ITEM_GROUP, index);
        else
          requestWriteSettingsPermission(RING_MENU_ITEM_GROUP, index);
        break;
      case NOTIFY_MENU_ITEM_GROUP:
        if (!notificationAllowed) break;
        if (canWriteSettings())
          handleRingtonePermission(NOTIFY_MENU_ITEM_GROUP, index);
        else
          requestWriteSettingsPermission(NOTIFY_MENU_ITEM_GROUP, index);
        break;
      case ALARM_MENU_ITEM_GROUP:
        if (!alarmAllowed) break;
        if (canWriteSettings())
          handleRingtonePermission(ALARM_MENU_ITEM_GROUP, index);
        else
          requestWriteSettingsPermission(ALARM_MENU_ITEM_GROUP, index);
        break;
      case SHARE_MENU_ITEM_GROUP:
        // Shares a plain-text description of the row's item. A missing playlist or item shows a
        // toast, and in that case no intent is started.
        if (!shareEnabled) break;
        Intent intent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            String description = buildTrackDescription(audioItem);
            // An item with neither title nor uri gives an empty description, so the text names the
            // app instead.
            if (description.length() == 0) description = getString(R.string.listening_to, AdSlotResolver.getName(this, iconSet));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) startActivity(intent);
        break;
      // Download-and-play, only for downloadable, non-live items. The cache service gets a
      // PendingIntent that starts playback of this row, either directly or through a started
      // DOWNLOAD intent when the service is not bound.
      case PLAYER_DOWNLOAD_AND_PLAY_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // A new request code per tap keeps each row's PendingIntent separate instead of
            // reusing an earlier one.
            int requestCode = RequestCodes.next();
            PendingIntent pIntent = Podcast37442.createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
            if (pIntent != null) {
              // When bound, the download is handed over directly. Otherwise the cache service is
              // started with the same uri and PendingIntent as extras.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, pIntent);
              } else {
                // start up the service
                Intent actionIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                actionIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", audioItem.uri);
                actionIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
                actionIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", pIntent);
                startService(actionIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast37442");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download without playback. The unbound path sends AUTOPLAY false and no PendingIntent.
      case PLAYER_DOWNLOAD_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false);
            } else {
              Intent intent2 = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent2.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", audioItem.uri);
              intent2.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
              startService(intent2);
            }
          }
        }
        break;
      // Cancel needs a bound cache service. When the service is not bound, nothing is sent.
      case PLAYER_CANCEL_DOWNLOAD_GROUP:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Stream and play both go through playTrack, which sends any saved resume position.
      case PLAYER_STREAM_GROUP:
      case PLAYER_PLAY_GROUP:
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast37442");
        break;
      case PLAYER_PAUSE_GROUP:
        {
          // Pause and stop act only when this row is the service's current track on the same
          // playlist. Otherwise the choice is consumed silently.
          boolean currentTrack = (audioService != null
                  && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrent(index));
          if (currentTrack) {
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent2);
          }
        }
        break;
      case PLAYER_STOP_GROUP:
        {
          boolean currentTrack = (audioService != null
                  && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrent(index));
          if (currentTrack) {
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent2);
          }
        }
        break;
      case PLAYER_REWIND_GROUP:
        {
          // Rewind on the current track seeks to 0 and clears the saved progress. On another row
          // it clears only the saved progress, which needs a bound cache service. The list redraws
          // when something was reset.
          if (audioService != null && playlist != null) {
            boolean currentTrack = (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrent(index));
            boolean reset = false;
            if (currentTrack) {
              audioService.playerType = 2;
              audioService.setActive(true);
              audioService.seekTo(0);
              if (audioCacheService != null) audioCacheService.setProgress(playlist.uriAt(index), 0);
              reset = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.uriAt(index), 0);
              reset = true;
            }
            if (reset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Delete goes to the bound cache service, or to a started DELETE intent when it is not
      // bound.
      case PLAYER_DELETE_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent2 = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent2.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", audioItem.uri);
              startService(intent2);
            }
          }
        }
        break;
      // Only stores the item and shows the progress dialog. The fetch itself starts in
      // onPrepareDialog for progressDialogKey.
      case TRACK_INFO_MENU_ITEM_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            pendingTrackInfoItem = audioItem;
            showDialog(progressDialogKey);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the list, restores saved dialog and refresh state, and reads the auto-play extra. It
   * then picks the playlist source: a manager load when the list is expandable, an inline build
   * from resources when it is not, or no request at all while the manager is already loading or
   * expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final boolean playlistNeedsLoad;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast37442_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that adapter changes never alter its own dimensions.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once per instance, since the field starts at -1.
    if (iconSet == -1) iconSet = AdSlotResolver.resolve(this);
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadTrackInfo = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was running when state was saved makes the playlist load with a maximum age
      // of 0.
      playlistNeedsLoad = pendingTrackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // Defaults to 0, the top, when no offset was saved.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setStatusText(statusText);

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      playlistNeedsLoad = false;
    }
    Intent intent = this.getIntent();
    if (intent != null) {
      // -1 when the extra is missing, which means no auto-play.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is already loading or expanding, no new request is sent, and its
    // broadcasts will bring the playlist.
    if (!Podcast37442_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37442_track_types, R.array.Podcast37442_track_files);
      // For expandable lists the refresh action is shown, and the cached copy is loaded, with a
      // maximum age of 0 when track info is open or was being fetched and one day otherwise.
      if (playlistExpandable) {
        needRefreshAction = true;
        // Load the cached playlist
        startPlaylistLoad(showingTrackInfo || playlistNeedsLoad ? 0L : PLAYLIST_REFRESH_MILLISECS); // day or now
      } else {
        // Non-expandable lists are built right here from the resource arrays, with repeat OFF and
        // the order from getPlaylistOrder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_PATH;
        Playlist.PlaylistExpander tracksExpander = expander.withTracks(this, R.array.Podcast37442_track_files,
                R.array.Podcast37442_track_titles, R.array.Podcast37442_track_descriptions, R.array.Podcast37442_track_types);
        tracksExpander.sourceType = Playlist.SourceType.MANUAL;
        tracksExpander.shuffleMode = getPlaylistOrder();
        tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
        tracksExpander.activityClassName = ITEM_CLASS_NAME;
        playlist = tracksExpander.build();
        // Creates the adapter. The cache service is usually not bound yet, and onServiceConnected
        // attaches it later.
        updateAdapter();
      }
    } else {
      // With saved state the flags were already restored above, so they are recomputed only on a
      // fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37442_track_types, R.array.Podcast37442_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Restores the spinner only for an expand in progress, not for a plain load.
      if (Podcast37442_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }
    // Makes the hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // Records the display rotation at creation.
    Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) lastRotation = d.getRotation();
  }

  /**
   * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView for
   * onPrepareDialog to fill, and the progress dialog can cancel the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    ProgressDialog progress;
    switch(id) {
      case audioTrackInfoDialogKey:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field because onPrepareDialog and onSaveInstanceState read views and scroll
        // position from it.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
                    // after recreation.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case progressDialogKey:
        progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch with interruption. The dialog is removed
        // so the next showDialog builds a new one.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // With no running fetch, cancelling only closes the dialog and leaves
            // pendingTrackInfoItem in place.
            if (trackInfoFetchTask != null) {
              trackInfoFetchTask.cancel(true);
              trackInfoFetchTask = null;
              pendingTrackInfoItem = null;
              removeDialog(progressDialogKey);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Inflates the list menu. The toolbar share action is pinned with an icon only when
   * shareMenuVisible, and the refresh item stays only when needRefreshAction, in which case a
   * deferred spinner start is carried out.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a startRefreshAnimation call made before refreshMenuItem existed.
      if (refreshAnimating) startRefreshAnimation();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Finishes through the base class's overload that takes the inflater and true.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata fetch and drops the service reference. The service connections were
   * already unbound in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoFetchTask != null) {
      trackInfoFetchTask.cancel(true);
      trackInfoFetchTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Options menu. handled starts as true, and the shuffle items, repeat items with no playlist,
   * and unknown ids fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Intent intent = null;
    switch (item.getItemId()) {
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.share:
        {
          String description = "";
          // With an active service, the share text is its now-playing text, unless that equals the
          // no_track placeholder, followed by the current item's uri. Otherwise it is built from
          // the playlist's current item.
          if (audioService != null && audioService.isActive()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
              String noTrackText = getString(R.string.no_track);
              if (!nowPlayingText.equals(noTrackText))
                description = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              if (description.length() > 0) description += " ";
              description += audioItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Only used when the playlist has a current index.
            description = buildTrackDescription(playlist.getCurrentItem());
          }
          // An empty result, for example no active service and no current item, falls back to the
          // app name.
          if (description.length() == 0) {
            description = getString(R.string.listening_to, AdSlotResolver.getName(this, iconSet));
          }

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, description);
          startActivity(shareIntent);
        }
        break;
      case R.id.shuffle_mode_off:
        {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat choices are applied only when a playlist exists. Otherwise they are left to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      // Opens the episode screen at the playing track, only when the service holds this playlist
      // and it has a current index. Otherwise it shows a toast.
      case R.id.goto_current_track:
        boolean gotIt = false;
        if (playlist != null && audioService != null) {
          boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          int index = playlist.getCurrentIndex();
          if (currentPlaylist && index != -1) {
            gotIt = true;
            intent = new Intent(this, Podcast37442_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast37442_PlaylistManager.setCurrentPlaylist(playlist);
          }
        }
        if (!gotIt) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.refresh:
        // Saves the scroll position first, so updateAdapter can scroll back after the expanded
        // list arrives.
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Podcast37442");
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", null);
        break;
      default:
        handled = false;
    }
    // One start point for the intents set by the preferences and go-to-track cases.
    if (intent != null) startActivity(intent);
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll row, player state and current track each time the activity leaves the
   * foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingConfiguration = false;
  }

  /**
   * Fills the info dialog from the trackInfo fields, or starts the fetch for the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView tv;
    // Each optional row's heading, divider and text are shown together when its value is
    // non-empty, and hidden with GONE together when it is not.
    if (id == audioTrackInfoDialogKey) {
      if (showingTrackInfo && trackInfoView != null) {
        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          // A null or empty title shows the track_has_no_title text instead of an empty line.
          String msgText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                  getString(R.string.track_has_no_title);
          tv.setText(msgText);
        }
        View labelView = (View) trackInfoView.findViewById(R.id.artist_heading);
        View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (labelView != null) labelView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) labelView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
        labelView = (View) trackInfoView.findViewById(R.id.album_heading);
        lineView = (View)trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (labelView != null) labelView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) labelView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
        labelView = (View) trackInfoView.findViewById(R.id.year_heading);
        lineView = (View)trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (labelView != null) labelView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) labelView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
        labelView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (labelView != null) labelView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) labelView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
        labelView = (View) trackInfoView.findViewById(R.id.description_heading);
        lineView = (View)trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (labelView != null) labelView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text is laid out. Scrolling earlier
              // would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (labelView != null) labelView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
      }
    } else if (id == progressDialogKey) {
      // Starts the metadata fetch for pendingTrackInfoItem. A null item posts TrackInfoFailure and
      // logs the error.
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null) {
        // Live streams are queried with a listener fetch on their uri, unless the uri is the
        // stored bad one, in which case an empty result is shown at once.
        if (audioItem.type.isLiveStream()) {
          if (isNewTrackInfo(audioItem.uri)) {
            pendingTrackInfoItem = audioItem;
            TrackInfoResultListener callback = new TrackInfoResultListener(this, audioItem);
            MediaListeners task = new MediaListeners(callback);
            trackInfoFetchTask = task;
            task.execute(audioItem.uri);
          } else {
            showTrackInfo(audioItem, PlaybackResult.empty());
          }
          return;
        }
        // Non-stream items use a TrackMetadataCallback. Bundled assets are read through a file
        // descriptor, and other uris go to CoverArtTask.
        pendingTrackInfoItem = audioItem;
        TrackMetadataCallback callback = new TrackMetadataCallback(this, audioItem);
        if (audioItem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          trackInfoFetchTask = task;
          try {
            String fromUri = audioItem.uri;
            String folder = playlist.folder;
            // The playlist folder is put in front of the asset path, so folder "pods" and uri
            // "ep1.mp3" open "pods/ep1.mp3". A null or empty folder uses the uri alone.
            if (folder != null && !"".equals(folder)) fromUri = folder + "/" + fromUri;
            task.execute(getAssets().openFd(fromUri));
          } catch(IOException ioe){
            // When the asset cannot be opened, the fetch state is cleared and the fallback display
            // is posted instead.
            ioe.printStackTrace();
            trackInfoFetchTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new TrackInfoFallback(this, audioItem));
            }
          }
        } else {
          CoverArtTask task = new CoverArtTask(callback);
          trackInfoFetchTask = task;
          task.execute(audioItem.uri);
        }
      } else {
        if (handler != null) {
          handler.post(new TrackInfoFailure(this));
        }
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Shows the go-to-current-track item only when the service holds this playlist and the playlist
   * has a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem mi = menu.findItem(R.id.goto_current_track);
    if (mi != null) {
      boolean gotIt = false;
      if (playlist != null && audioService != null) {
        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        if (currentPlaylist && index != -1) gotIt = true;
      }
      mi.setVisible(gotIt);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Storage permission answer. The request code is the menu group, so it picks the ringtone type.
   * Only a grant acts on the pending row, and the pending values are cleared afterwards in every
   * case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RING_MENU_ITEM_GROUP:
        // An empty result array, which happens when the request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFY_MENU_ITEM_GROUP:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_MENU_ITEM_GROUP:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for other request codes too, which is harmless because those codes never set them.
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;

  }

  /**
   * On return to an expandable list, an EXPANDED status from the manager leads to a new expand,
   * and a SAVED status leads to a load that accepts a copy up to a day old. Other statuses do
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus status = Podcast37442_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        // Reload the playlist if it is older than 24 hours
        if (status == PlaylistStatus.SAVED) startPlaylistLoad(PLAYLIST_REFRESH_MILLISECS);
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

  /**
   * Flags that the activity is being recreated for a configuration change. onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfiguration = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the same keys onCreate reads back. The scroll offset is saved only while the info dialog
   * is showing, and is read from its live view.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only while a fetch is pending, so on restore a missing key reads as null.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadTrackInfo);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent unless connected or pending. The cache service is
   * started and bound, or its files are reloaded when it is already bound. Then the four local
   * receivers are registered, each only if not already present.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The preferred mode is read again at each start, so a change made in PodcastPreferences
    // applies on return.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Guarded by both flags, so repeated onStart calls do not stack bindings that onStop would
    // need to undo.
    if (!serviceConnected && !serviceBindPending) {
      serviceBindPending = true;
      Intent startIntent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheServiceBound && !audioCacheBindRequested) {
      audioCacheBindRequested = true;
      Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // Started as well as bound, so under Android service rules it keeps running after onStop
      // unbinds until it is stopped. BIND_IMPORTANT raises its priority while bound.
      bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheServiceBound && audioCacheService != null) {
      // Already bound, so only the shared and per-podcast cache files are reloaded.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast37442_cache.dat");
    }
    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // nulls the field, so registrations stay balanced.
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      // These are local broadcasts, so only senders inside this app process reach them.
      if (audioCacheServiceReceiver != null) broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
      filter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
      filter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
      filter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET");
      filter.addAction("astral.projection.essentials.dubapps.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Don't break a sync while in progress
    if (playlistExpandable && !Podcast37442_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
    // The sync task reads fields that are cleared below, so it is cancelled first.
    if (playlistCacheSyncTask != null) {
      playlistCacheSyncTask.cancel(true);
      playlistCacheSyncTask = null;
    }
    // An established or a pending connection is unbound. The service reference itself stays set
    // until onDestroy.
    if (serviceConnected || serviceBindPending) {
      unbindService(audioServiceConnection);
      serviceConnected = false;
      serviceBindPending = false;
    }
    // The adapter stops using the cache before the cache service is unbound.
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    if (adapter != null) adapter.setCacheControl(null);

    // Asked to save while the reference is still set, because it is nulled a few lines below.
    AudioCacheService.requestSave(this, audioCacheService);
    // Unbinds an established or requested cache connection and drops the reference. The started
    // service itself is not stopped here.
    if (audioCacheServiceBound || audioCacheBindRequested) {
      unbindService(audioCacheServiceConnection);
      audioCacheServiceBound = false;
      audioCacheBindRequested = false;
      audioCacheService = null;
    }
    // Unregistered here because they were registered in onStart.
    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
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
    // Cached views are dropped, so the receivers and helpers look them up again after the next
    // start.
    trackTitleView = null;
    seekBar = null;
    // Also clears refreshAnimating, so a stopped screen does not resume the spinner from saved
    // state.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
    // -1 marks a missing swatch colour and leaves the current value.
    if (actionBarColor != -1) {
      toolbarColor = actionBarColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Creates the adapter on first use with this activity as all three listeners, or else gives the
   * existing one the current playlist and cache. It then scrolls to the saved row and handles
   * pending auto-play.
   */
  private void updateAdapter() {
    if (recyclerView == null) return;
    AudioListAdapter adapter;
    // The first call, from onCreate or a manager broadcast, creates the adapter. Later calls keep
    // it and swap its data.
    if (recyclerView.getAdapter() == null) {
      adapter = new AudioListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37442);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheControl(audioCacheService);
        }
      }
    }
    // Scrolls to the row stored by saveListPosition, or to the top when nothing was stored.
    restoreListPosition();
    // Auto-play runs only with both playlist and service present; otherwise the request waits for
    // onServiceConnected. It plays when the service is stopped, or paused on a different playlist.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        // The request is cleared even when the service was already playing, so an auto-play
        // request is dropped, not retried.
        autoPlayTrackIndex = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * mode starts as SEQUENTIAL and the null test leaves it unchanged, so this returns SEQUENTIAL
   * for every caller, both expanders and loaded playlists alike.
   */
  private Playlist.ShuffleMode getPlaylistOrder() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /** The shown playlist's repeat mode, or else the one setRepeatMode stored under REPEAT_MODE. */
  private Playlist.RepeatMode getPlaylistRepeatMode() {
    if (playlist != null) return playlist.repeatMode;
    SharedPreferences appPrefs = getSharedPreferences("astral.projection.essentials.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
    // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
    // setRepeatMode writes only enum names.
    return Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Reads listIndex from this activity's private preferences, defaulting to 0.
   */
  private void restoreListPosition() {
    SharedPreferences props = getPreferences(Context.MODE_PRIVATE);
    if (props != null) {
      int index = props.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) saved as 0. When a playlist
   * exists it also stores its state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;
      SharedPreferences props = getPreferences(Context.MODE_PRIVATE);
      if (props != null) {
        SharedPreferences.Editor editor = props.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            // playlist.state is stored by name.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a list that isSameAs this one, whether or not it is playing.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android M, WRITE_SETTINGS is granted at install time, so true is returned.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true);

  }

  /**
   * A missing TelephonyManager counts as telephony available. Only PHONE_TYPE_NONE counts as no
   * phone.
   */
  private boolean isTelephonyAvailable() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only MEDIA_MOUNTED counts. A read-only mount returns false.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Expands the refresh item's action view when the menu exists. Otherwise it remembers the
   * request in refreshAnimating for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  /**
   * Collapses the action view when present and always clears the deferred request.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * Publishes a template playlist with name, order, repeat OFF and item activity, then asks the
   * manager to expand the resource arrays into it and save the result. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast37442_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = PLAYLIST_PATH;
    expander.sourceType = Playlist.SourceType.MANUAL;
    expander.shuffleMode = getPlaylistOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = ITEM_CLASS_NAME;
    // build() is called without withTracks, so the published playlist carries only settings. The
    // tracks come from the resource ids in the intent below.
    Podcast37442_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37442_track_files);
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37442_track_titles);
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37442_track_descriptions);
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37442_track_types);
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not call
    // savePlaylist itself.
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Publishes the shown playlist through the manager's static holder and then sends SAVE with the
   * file name. The manager reads the list from that holder, not from the intent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.action.SAVE",
            null, this, Podcast37442_PlaylistManager.class);
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Podcast37442_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Gives "podcast_event" from the lower-cased category plus "_event".
   */
  private static String analyticsEventName() {
    return ANALYTICS_CATEGORY.toLowerCase()+"_event";
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "astral.projection.essentials.dubapps.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Cache service broadcasts. Status changes redraw the list, deletions of a playlist uri show a
   * toast, a reload of either cache file starts a new sync and redraws, and error messages are
   * toasted.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
              || "astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            playlist.indexOf(fromUri);
          }
        }
      } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
        // The toast appears only for uris in this playlist, so deletions from other podcasts stay
        // silent.
        String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOf(fromUri);
            if (index != -1) {
              Toast.makeText(Podcast37442.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
        // Only the shared cache file and this podcast's file trigger a sync. Loads of other files
        // are ignored.
        if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37442_cache.dat"))) {
          // A new task each time, because AsyncTask instances cannot be run twice.
          playlistCacheSyncTask = new PlaylistCacheSyncTask();
          if (playlistCacheSyncTask != null) {
            playlistCacheSyncTask.execute();
          }
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
        // Empty or missing messages are not shown.
        String msgText = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
        if (msgText != null && msgText.length() > 0) {
          Toast.makeText(Podcast37442.this, msgText, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Audio service broadcasts. Any broadcast arriving while the service holds a different playlist
   * is ignored. State changes redraw the list, position changes move the seek bar and time text,
   * and errors replace the title text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) return;
      if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
        intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
        // seekBar is null after onStop, so position updates are dropped until it is set again.
        if (seekBar != null) {
          int position = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
          if (currentTimeView != null) currentTimeView.setText(FormatUtils.formatMillis(position));
        }
      } else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title text.
        String msg = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
        if (msg != null) setStatusText(msg);
      }
    }
  }

  /**
   * Manager broadcasts. A load or expand adopts the published playlist with this screen's repeat
   * mode and order, merges it into the service and refreshes the list. A failed load starts an
   * expand, and an expand error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // the service keeps the new playlist only if it had none or the same one
        boolean playlistWasPlaying = !(audioService == null
                || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        // Read before playlist is replaced, so the repeat mode is taken from the old list or, with
        // none, from stored preferences.
        Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
        Playlist.ShuffleMode playOrder = getPlaylistOrder();
        // Repeat mode is kept from the shown playlist or the stored setting on each load, and play
        // order is taken again from getPlaylistOrder.
        Playlist loaded = Podcast37442_PlaylistManager.getCurrentPlaylist();
        // A null published playlist leaves everything unchanged.
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          // Runs before updateAdapter, so the adapter and any auto-play see the current index and
          // state copied from the service.
          syncPlaylists(playlist);
          updateAdapter();
          // Saves the loaded list with the repeat mode and order just applied to it.
          savePlaylist();
          // When the service had no list or the same one, it is handed the new instance.
          if (playlistWasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No cached playlist could be loaded, so it is rebuilt by expanding the resource arrays.
        expandPlaylist();
      } else if ("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load except saving, which the expand request already asked the manager
        // to do.
        boolean playlistWasPlaying = !(audioService == null
                || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
        Playlist.ShuffleMode playOrder = getPlaylistOrder();
        Playlist loaded = Podcast37442_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncPlaylists(playlist);
          updateAdapter();
          if (playlistWasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // Stopped whether or not a playlist was published.
        stopRefreshAnimation();
      } else if ("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("astral.projection.essentials.dubapps.Podcast37442.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            // Only an expand failure affects the screen, and only by stopping the spinner.
            case ERROR_EXPANDING:
              // failed to expand
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }

    /**
     * Moves the new playlist into the service. When the service's list is the same list but not
     * equal to the new one, the service's current track is carried over. A different list in the
     * service makes it return early and leave the service alone.
     */
    private void syncPlaylists(Playlist playlist) {
      // Use the new playlist in the service
      if (audioService != null && playlist != null) {
        // A service with no playlist simply takes the new one, with no index or state copied.
        Playlist old = audioService.getPlaylist();
        if (old != null) {
          // Equal lists skip the index work, and only the playback state is copied.
          if (!old.isEqualTo(playlist)) {
            if (!old.isSameAs(playlist)) return;
            // The old current index is kept only when it still points at the item the service is
            // really playing.
            int index1 = old.getCurrentIndex();
            // Example: old index 3 holds item X while the service plays Y, and Y is row 5 in the
            // new list, so index1 becomes 5. If Y is not found by item or by uri, index1 is -1 and
            // the new list's index stays as it was.
            if (index1 == -1 || !AudioItem.same(old.getItem(index1), audioService.getCurrentItem())) {
              int index = -1;
              AudioItem item = audioService.getCurrentItem();
              if (item != null) {
                // Looked up by item first, then by uri, so an entry whose other fields changed is
                // still found.
                index = playlist.indexOf(item);
                if (index == -1) {
                  index = playlist.indexOf(item.uri);
                }
              }
              index1 = index;
            }
            // Invalid indexes, including -1, leave the new playlist's index unchanged.
            if (playlist.isValidIndex(index1)) playlist.setCurrentIndex(index1);
          }
          // The state comes from the service, so rows show Playing or Paused correctly for the new
          // instance.
          playlist.state = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
      }
    }
  }

  /**
   * Background pass that makes cache states agree with the files on disk and with the service. It
   * returns Boolean true when any state changed, so onPostExecute knows to redraw the list. It
   * works on copies of playlist, audioCacheService and audioService taken when the pass starts,
   * and onStop also cancels it before those are released.
   */
  final class PlaylistCacheSyncTask extends AsyncTask {
    /**
     * Runs off the UI thread. Each playlist item's cache entry is checked against the disk and,
     * when the service is known, against what it is playing.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
      boolean mediaChanged = false;
      // Fields are copied into locals once, so a field replaced or nulled during the run does not
      // switch objects halfway.
      final Playlist playlist = Podcast37442.this.playlist;
      final AudioCacheService audioCacheService = Podcast37442.this.audioCacheService;
      final AudioService audioService = Podcast37442.this.audioService;

      // Without a playlist or a cache service, the run does nothing and returns false.
      if (playlist != null && audioCacheService != null) {
        // With storage unavailable, every cached file counts as missing below, so permanent
        // entries lose that mark and downloaded ones go back to NONE.
        boolean allowDelete = StorageUtils.isStorageAvailable();
        boolean allowDownload = StorageUtils.isDownloadAllowed();

        // mark each cached playlist item as permanent/downloaded, or not
        if (audioService != null) {
          // samePlaylist limits the current-item checks to when the service holds this list.
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // For another list the comparison item is AudioItem.empty(), and the status updates
          // below need samePlaylist anyway.
          AudioItem nowPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            // Checked per item, so a cancel from onStop ends the loop early.
            if (isCancelled()) break;
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean currentItem = item.matches(nowPlaying);
              // Only items the cache reports as downloaded have their file and state checked.
              if (audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                // A permanent entry whose file is gone loses its permanent mark.
                if (cacheItem.permanent) {
                  boolean canStream = allowDelete && isFileAvailable(cacheItem.fileName);
                  if (!canStream) {
                    // file was deleted
                    audioCacheService.setPermanent(uri, false);
                    mediaChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded entry becomes permanent when its file exists, and is reset to
                  // NONE when it does not. Either way the list is redrawn.
                  boolean canStream = allowDelete && isFileAvailable(cacheItem.fileName);
                  if (canStream) {
                    audioCacheService.setPermanent(uri, true);
                  } else {
                    // file was deleted
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  mediaChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads are restarted when downloads are allowed, for downloadable
                // non-live items only.
                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.uri, false);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // Don't let dead items clutter up the cache status.
                  if (!samePlaylist || !currentItem) {
                    // A PLAYING or STREAMING mark left on an item the service is not playing is
                    // changed to STOPPED.
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    mediaChanged = true;
                  }
                }
              }
              // The service's current item gets STREAMING or PLAYING while playing, or PAUSED
              // while paused. Other service states leave it as it is.
              if (samePlaylist && currentItem) {
                if (audioService.isPlaying()) {
                  CacheItem.CacheState cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  audioCacheService.setStatus(uri, cacheState);
                  mediaChanged = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  mediaChanged = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only the file checks run, and no playback states are
          // touched.
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) break;
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (cacheItem.permanent) {
                  boolean canStream = allowDelete && isFileAvailable(cacheItem.fileName);
                  if (!canStream) {
                    // file was deleted
                    audioCacheService.setPermanent(uri, false);
                    mediaChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean canStream = allowDelete && isFileAvailable(cacheItem.fileName);
                  if (canStream) {
                    audioCacheService.setPermanent(uri, true);
                  } else {
                    // file was deleted
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  mediaChanged = true;
                }
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService cacheService = audioCacheService;
      }
      // Boxed so onPostExecute can unbox it from the raw Object type.
      return Boolean.valueOf(mediaChanged);
    }

    @Override
    protected void onCancelled() {

    }

    /**
     * Runs on the UI thread. A cancelled task does nothing, and the list is redrawn only when some
     * state changed.
     */
    @Override
    protected void onPostExecute(Object result) {
      boolean mediaChanged = (Boolean)result;
      if (!isCancelled() && mediaChanged && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty, and the path the cache
   * service gives for it exists on disk.
   */
  private boolean isFileAvailable(String fileName) {
    boolean available = false;
    AudioCacheService cacheService = audioCacheService;
    if (cacheService != null && fileName != null && fileName.length() > 0) {
      // The path comes from the cache service, which decides where cached files are stored.
      String audioFilePath = cacheService.getFilePath(fileName);
      available = new File(audioFilePath).exists();
    }
    return available;
  }
}

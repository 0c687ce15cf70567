/*
 * Runs a radio playlist screen: it loads, builds or expands a Playlist, lists it in a RecyclerView
 * through PlaylistAdapter, and passes playback to a bound AudioService as intents tagged with
 * player type 3. Radio257977_PlaylistManager does the loading, expanding and saving in the
 * background and reports back by local broadcasts to PlaylistManagerReceiver, which swaps in the
 * new playlist and syncs the service. AudioServiceReceiver keeps the title, elapsed time,
 * play/pause buttons and blinking in step with playback, but only while the service plays this
 * playlist. onStart binds the service and registers the receivers, and onStop undoes both, so the
 * two must stay paired.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio257977 extends AndromoActivity
implements android.view.View.OnClickListener,
           PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnStateListener,
           AudioListAdapter.OnAdapterItemListener,
           AudioListAdapter.OnAdapterStateListener {
  /**
   * stationId starts at -1 so that onCreate resolves it only once, through AdSlotResolver.resolve.
   * The value is later passed to AdSlotResolver.getName to build share text when no track text
   * exists.
   */
  public Radio257977() {
    stationId = -1;
  }

  /**
   * Passed as the FILENAME extra to every playlist manager request (load, expand, save, and the
   * reload intent built for download-then-play), so all of them read and write the same saved
   * playlist. Renaming it orphans a playlist saved under the old name.
   */
  private final static String PLAYLIST_FILE = "Radio257977_playlist.json";
  /**
   * Merged into the cache service's data when the cache connection comes up, after the service has
   * been pointed at its shared data file.
   */
  private final static String CACHE_FILE = "Radio257977_cache.dat";
  int stationId;

  /**
   * Static, so every instance shares one checker. isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

  /**
   * Created when the activity is constructed, so it posts to the main thread. The track-info
   * callbacks, which may arrive from task threads, use it to touch dialogs and the fields the UI
   * reads.
   */
  private final Handler uiHandler = new Handler();

  // Information shown in the track info dialog.
  int trackInfoScrollY;
  /**
   * Filled by showTrackInfo or by the tag listener in onPrepareDialog and read when
   * DIALOG_TRACK_INFO is prepared. They are also written to the saved state bundle and read back,
   * so an open dialog survives recreation. The shoutcast field holds the multi-line stream status
   * text.
   */
  String trackInfoTitle,
         trackInfoAlbum,
         trackInfoArtist,
         trackInfoYear,
         trackInfoShoutcast,
         trackInfoDescription;

  /**
   * Ids for the managed showDialog and removeDialog calls. onCreateDialog and onPrepareDialog
   * switch on the same values, so the ids must stay distinct.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  /**
   * Once bound, the cache service is first pointed at its shared data file and only then merged
   * with this station's CACHE_FILE. The cacheBound flag tracks the connection for the rest of the
   * activity.
   */
  private ServiceConnection cacheConn = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge(CACHE_FILE);
      isCacheEnabled();
    }

    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Dropping loadTask here keeps a cache control object from outliving the service it belonged
      // to.
      loadTask = null;
      isCacheEnabled();
    }
  };

  // The item whose track info is being fetched.
  AudioItem pendingAudioItem;

  // Task that fetches the track info.
  MetadataFetchTask currentTask;

  // Stream whose 7.html page was last found to be invalid.
  volatile String lastBadHtml;

  /**
   * True when the track list needs the playlist manager to expand it. It decides whether onRestart
   * reloads or re-expands and whether onStop saves to PLAYLIST_FILE, and it is kept in the saved
   * state.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the playlist and the service are ready. It is consumed by
   * onServiceConnected or refreshList, whichever finds both first.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Set just before bindService so that onStart does not bind a second time while a connection is
   * still pending. onStop clears it together with serviceBound.
   */
  private boolean bindRequested = false;
  private AudioService audioService;
  private int toolbarColor;
  protected LinearLayoutManager layoutManager;

  private static boolean firstRun = true;
  /**
   * Display rotation read at the end of onCreate; it stays -1 until a display is found.
   */
  private int lastRotation = -1;

  private Playlist playlist;

  private AudioCacheControl loadTask;
  private AudioCacheService audioCacheService;
  private boolean cacheBound = false;

  private MenuItem refreshMenuItem;
  /**
   * progressActive means the refresh spinner was requested before the refresh menu item existed,
   * so onCreateOptionsMenu starts it later. needRefreshAction decides whether the refresh item
   * stays in the menu. Both are kept in the saved state.
   */
  private boolean progressActive, needRefreshAction;

  /**
   * All default to false and gate the matching context menu entries and their handlers in
   * onContextItemSelected. A false flag hides the entry and also ignores its group id if that id
   * arrives anyway.
   */
  private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false,
      shareAllowed = false;

  private boolean shareMenuEnabled = false;

  // For asking user permissions when setting sound for item.
  private int pendingPermissionRequest = -1, pendingPermissionType = -1;

  protected RecyclerView recyclerView;
  /**
   * Track index taken from the AutoPlayTrack intent extra; -1 means none. It takes precedence over
   * autoPlayPending and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;

  private boolean serviceBound = false;

  /**
   * Tells which visibility the next blink applies; it is flipped on every run of the blink
   * runnable.
   */
  private boolean blinkOn = false;

  // Blinks the elapsed time text view.
  private BlinkController blinkRunnable = new BlinkController(new Runnable() {
    // Each run flips the time view between visible and hidden. BlinkController repeats the run,
    // and stopBlinking ends it with the view left visible. While no time view exists yet, a run
    // changes nothing.
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  private TextView currentTimeView;

  private TextView trackTitleView;

  private String statusText;

  private SeekBar seekBar;

  private ImageButton playButton;

  // Updates the elapsed time once a second while playing.
  private Runnable progressRunnable = new Runnable() {
    // Reposts itself every 1000 ms only while the service reports that it is playing, so a pause
    // or stop ends the loop without removing the callback. A position of -1 means the service has
    // no position and shows 0:00; any other position is formatted by FormatUtils.formatMillis.
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(FormatUtils.formatMillis(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text is updated, and the time view, not the seek bar,
        // carries the next delayed run.
        hasTimeDisplay();
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(FormatUtils.formatMillis(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Replaced in every onStart with the default play mode from PodcastPreferences.
   */
  private PlayMode playerType = PlayMode.STREAM;

  /**
   * A single toast that showToast reuses, so a new mode message replaces the visible one instead
   * of queuing behind it.
   */
  private Toast toast = null;

  private ImageButton pauseButton, stopButton;

  /**
   * Starting values only. applyThemeColors overwrites themeColor from the toolbar theme or the
   * toolbar swatch and derives accentColor from it.
   */
  private int themeColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;

  private View trackInfoView;

  // Whether the track info dialog is being shown.
  boolean showingTrackInfo;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created and registered in onStart, then unregistered and set back to null in onStop. The null
   * checks in onStart rely on that reset to avoid registering a receiver twice.
   */
  private Radio257977.AudioServiceReceiver audioServiceReceiver;
  private Radio257977.SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Cancelled and cleared in onStop so the task does not deliver results to a stopped screen.
   */
  private Radio257977.CacheRefreshTask cacheTask;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // On connection the UI is first brought in line with what the service already plays, and then
    // the two playlists are reconciled. A non-empty service playlist that isSameAs ours replaces
    // our instance, so both sides share one object. A missing or empty one is given ours, and a
    // different non-empty one is left alone. Autoplay runs last.
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Update user interface
      hasTimeDisplay();
      updatePlaybackUi();
      if (audioService != null && isPlayingPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.
          Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null
            && servicePlaylist.size() != 0) {
          // Adopting the service's instance keeps its current index and state, which our freshly
          // built copy would not have.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setActive(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setActive(isCacheEnabled());
        }
        isCacheEnabled();
        // A requested track takes precedence over the generic autoplay. With AutoPlayTrack=2,
        // track 2 starts and both requests are cleared. With no track but autoPlayPending set,
        // track 0 starts.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared. audioService keeps its last reference, which is why playTrack
      // can still run and then bind again.
      serviceBound = false;
    }
  };

  // Fixed settings of this activity.
  private static boolean isSeekEnabled() {
    // These return constants that fix this screen's behavior: no seeking, a time display, a
    // now-playing text, no caching, and repeat OFF as the default.
    return false;
  }

  private static boolean hasTimeDisplay() {
    return true;
  }

  private static boolean hasNowPlayingText() {
    return true;
  }

  private static boolean isCacheEnabled() {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  private static String getAnalyticsEventName() {
    // Lowercases the type and adds a suffix, giving radio_event.
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for an item. With a title, the album, artist and year are appended in
   * parentheses, comma-separated and in that order, and a remote item also gets its URI after a
   * space. Without a title the URI alone is used. Example: title Song, album A, no artist and year
   * 1999 give Song (A, 1999). An empty result returns an empty string, so callers fall back to the
   * station name instead of wrapping listening_to around nothing.
   */
  private String buildListeningToText(AudioItem service) {
    String result = "";
    if (service != null) {
      String audioItemTitle = service.title;
      if (audioItemTitle == null || audioItemTitle.length() <=
          0) {
        String targetUri = service.uri;
        // An item with neither a title nor a URI leaves the result empty.
        if (targetUri == null || targetUri.length() <= 0) {
        } else {
          result = service.uri;
        }
      } else {
        String audioItemAlbum = service.album;
        String audioItemArtist = service.artist;
        String audioItemYear = service.year;
        boolean hasLine2 = audioItemAlbum != null && audioItemAlbum.
            length() > 0;
        boolean hasArtist = audioItemArtist != null && audioItemArtist.
            length() > 0;
        boolean hasYear = audioItemYear != null && audioItemYear.
            length() > 0;
        if (hasLine2 || hasArtist || hasYear) {
          audioItemTitle = audioItemTitle + " (";
          if (hasLine2) {
            audioItemTitle = audioItemTitle + audioItemAlbum;
            // The artist follows the album after a comma; without an album, the artist opens the
            // parentheses itself.
            if (hasArtist) {
              audioItemTitle = audioItemTitle + ", " + audioItemArtist;
            }
          } else if (hasArtist) {
            audioItemTitle = audioItemTitle + audioItemArtist;
          }
          if (hasYear) {
            // The year needs a separating comma only when an album or artist was written before
            // it.
            if (hasLine2 || hasArtist) {
              audioItemTitle = audioItemTitle + ", ";
            }
            audioItemTitle = audioItemTitle + audioItemYear;
          }
          audioItemTitle = audioItemTitle + ")";
        }
        if (service.isRemote()) {
          if (audioItemTitle.length() > 0) {
            audioItemTitle = audioItemTitle + " ";
          }
          audioItemTitle = audioItemTitle + service.uri;
        }
        result = audioItemTitle;
      }
    }
    return result.length() > 0 ? getString(R.string.listening_to, result) : "";
  }

  /**
   * Second step of the set-sound chain, after write-settings access. permissionRequest is the
   * sound code (1 ringtone, 2 notification, 3 alarm) and position is the playlist row; both are
   * stored so onRequestPermissionsResult can finish the job. Without storage permission the method
   * requests it and returns, first showing a rationale dialog when the platform says one is due.
   * With permission it sets the sound at once and clears the pending values.
   */
  private void setAsSoundWithPermission(int permissionRequest, int position) {

    // Save the track and type that required permissions in case
    // we have to get permission. The actual action will then be
    // performed by the onRequestPermissionsResult method.
    pendingPermissionRequest = permissionRequest;
    pendingPermissionType = position;

    if (ContextCompat.
        checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.
          shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The pending sound code doubles as the permission request code, which is how
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(Radio257977.this,
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionRequest);
      }
      return;
    }
    // Codes other than 1, 2 and 3 set nothing but still clear the pending values.
    switch (permissionRequest) {
      case 1:
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  /**
   * Asks the playlist manager service to load PLAYLIST_FILE, passing maxAgeMillis as the
   * MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86400000 ms (24 x 60 x 60 x 1000, one
   * day), and onCreate passes 0 while a track-info dialog is being restored. The answer arrives as
   * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver expand the
   * list instead.
   */
  private void loadPlaylist(long maxAgeMillis) {

    // Load the playlist for this station in a background thread.
    Intent intent = new Intent(
        "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.action.LOAD",
        null, this,
        Radio257977_PlaylistManager.class);
    intent.putExtra(
        "astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILE);
    intent.putExtra(
        "astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Final step of a track-info fetch. It may be called from a task's callback thread, so it clears
   * the fetch state at once and does all dialog and field work in a runnable posted to the main
   * thread. A real result puts the stream title two line separators below the item title and
   * builds a five-line status text: online or offline, current and unique listeners, peak, maximum
   * and bitrate. An empty or null result shows the item title with no status section.
   */
  void showTrackInfo(final AudioItem service,
                             final PlaybackResult result) {
    currentTask = null;
    pendingAudioItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        public void run() {
          Resources res = getResources();
          removeDialog(DIALOG_GET_TRACK_INFO);
          // result is compared by reference with PlaybackResult.empty(), the object the callers
          // pass when there is nothing to show.
          if (result != null && result != PlaybackResult.empty()) {

            // Set global variables for the track's extra info.
            String appendToTitle = result.getStreamTitle();
            String newLine = System.
                getProperty("line.separator");
            if (appendToTitle.length() > 0) {
              trackInfoTitle = service.title +
                  newLine +
                  newLine +
                  result.getStreamTitle();
            } else {
              trackInfoTitle = service.title;
            }
            trackInfoShoutcast = res.
                getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                newLine +
                res.getString(R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners) +
                newLine +
                res.getString(R.string.metadata_peak_listeners,
                    result.peakListeners) +
                newLine +
                res.getString(R.string.metadata_max_listeners,
                    result.
                        maxListeners) +
                newLine +
                res.getString(R.string.metadata_bitrate,
                    result.bitrate);
          } else {
            trackInfoTitle = service.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = service.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog leads to onPrepareDialog, which copies these fields into the dialog views,
          // so the fields must be set first.
          showDialog(DIALOG_TRACK_INFO);

          // The label reflects lastBadHtml at this moment. After a failed fetch the listener
          // records the URI before calling here, so that case is reported as an invalid page.
          Analytics.trackEvent("Radio",
              "Show Track Info",
              isNewBadHtml(service.uri) ? "Valid 7.html" :
                  "Invalid 7.html");
        }
      });
    }
  }

  // Track-info steps shared with the Radio257977$16/$17 callbacks.
  void cancelGetInfoTask() {
    // Forgets the running fetch without cancelling it or closing the progress dialog.
    currentTask = null;
    pendingAudioItem = null;
  }

  void setupTrackInfoUI() {
    // The next time the info dialog is prepared, the description starts scrolled to the top.
    trackInfoScrollY = 0;
  }

  void setup_IconTheme() {
    // Removing the managed dialog makes the next showDialog build a fresh one through
    // onCreateDialog.
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Writes the mode to our playlist and, separately, to the service's playlist, which may be a
   * different object. It then stores the mode under PLAYLIST_MODE with a synchronous commit. A
   * null or empty message, as the options menu passes, skips the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String
      message) {

    // Set the shuffle mode for this playlist
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    if (audioService != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = mode;
      }
    }

    // Save shuffle mode in preferences
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE",
            mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its own setter and our playlist through its field. The mode
   * name is stored under REPEAT_MODE, and a null or empty message skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String
      message) {
    Playlist.RepeatMode mode = repeatMode;
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Save repeat mode in preferences
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * True for a non-null URI that differs from the last URI found to have no usable status page. A
   * null URI is never new, so it never triggers a fetch.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Requires a bound cache service and a non-empty name, then checks that the path the service
   * reports for that name exists on disk.
   */
  private boolean isCachedFileAvailable(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getFilePath(filename)).exists();
  }

  // Hands the new playlist to the service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Callers have already stored newPlaylist in playlist, so the isEqualTo test compares the
    // service's list with the new one. If the lists differ and are not the same list either, the
    // service keeps playing its own. If they are the same list in a new form, the current track is
    // carried over. The service's index is kept when its item still matches what is playing;
    // otherwise the playing item is looked up in the new list, first as an item and then by URI.
    // Example: the service plays item X at index 3, X sits at index 5 in the new list, so the new
    // list's index becomes 5.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            } else {
              // With nothing playing, the index stays invalid and the new list keeps its own
              // index.
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service had a playlist, so the rows show the
        // right play or pause state.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void startBlinking() {
    if (blinkRunnable != null) {
      blinkRunnable.start();
    }
  }

  private void stopBlinking() {
    // Ending with the view visible means a blink stopped mid-cycle never leaves the time hidden.
    if (blinkRunnable != null && currentTimeView != null) {
      blinkRunnable.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    // The seek bar is looked up lazily because onStop drops the reference. Layouts without a seek
    // bar skip only the bar.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode,
                               Intent data) {
    // 50 is the request code used when opening the write-settings screen. If access was granted
    // there, the set-sound chain resumes with the stored row and code; otherwise the pending
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 &&
            pendingPermissionType != -1)
          setAsSoundWithPermission(pendingPermissionRequest,
              pendingPermissionType);
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra(
                "astral.projection.essentials.dubapps.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() :
                    0);
            intent.putExtra(
                "astral.projection.essentials.dubapps.extra.PLAYER_TYPE",
                3);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio257977");
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(
                audioService.getPauseAction(),
                null, this, audioService.getClass()));
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(
                audioService.getStopAction(),
                null, this, audioService.getClass()));
          }
          break;
        case R.id.prev:
          // isPlayingPlaylist also guarantees that audioService is non-null for the calls below.
          if (isPlayingPlaylist()) {
            startService(new Intent(
                audioService.getPreviousAction(),
                null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
          break;
        case R.id.next:
          if (isPlayingPlaylist()) {
            startService(new Intent(
                audioService.getNextAction(),
                null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
          break;
        case R.id.indicator_shuffle:
          if (currentPlaylistMode() == Playlist.ShuffleMode.
              SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          // Without a playlist the cycle starts from the default OFF, so the first tap asks for
          // ONE_TRACK.
          switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
              break;
          }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position < 0) return;
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio257977");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu,
                                  int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem
            service = playlist.getItem(position);
        if (service != null) {
          contextMenu.setHeaderTitle(service.title);
          contextMenu.add(6,
              position, 0, R.string.audio_context_menu_track_info);
        } else {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhoneAvailable()) {
          contextMenu.add(1,
              position,
              0,
              R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          contextMenu.add(
              2,
              position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          contextMenu.add(3,
              position,
              0,
              R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          contextMenu.add(4,
              position,
              0,
              R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio257977_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Returns the class names from the activity_000_classes resource as they stand.
    String[] list = getResources().getStringArray(R.array.activity_000_classes);
    return list;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the material argument.
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters here. The controls are inflated and the buttons wired before the list is set
    // up. The saved state is read before the playlist decision, so a restored dialog can force a
    // fresh load. The theme is applied last, once all views exist. The playlist is requested from
    // the manager for expandable lists, built synchronously from the resource arrays otherwise, or
    // left to a manager job already running.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager
        .getInstance(this);
    // This local shadows the field; the field is set from it, so both hold the restored value.
    final boolean showingTrackInfo;
    boolean showingGetTrackInfo = false;
    setToolbarTitle(R.string.Radio257977_activity_title);
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // NO_ID (-1) leaves the inflated layout with its own id rather than the stub's.
      musicControls.setInflatedId(-1);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved only while stationId is still at the constructor's -1.
    if (stationId == -1) {
      stationId = AdSlotResolver.resolve(this);
    }
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.
          getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // Restoring lastBadHtml keeps a URI already known to be bad from being fetched again after
      // recreation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = (AudioItem) savedInstanceState.
          getParcelable("GettingTrackInfo");
      // A fetch that was running when the activity went away is remembered, and it forces a fresh
      // playlist load below.
      if (pendingAudioItem != null) {
        showingGetTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.
          getString(
              "TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText =
          savedInstanceState.getString("StatusText");
      // The saved title text is shown again straight away, before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive =
          savedInstanceState.
              getBoolean(
                  "StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.
              getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.
              getBoolean("PlaylistIsExpandable");
    } else {
      showingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // The value is -1 when the extra is absent, which means no autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra(
          "fromNotification",
          false);
    }
    autoPlayPending = false;
    // Skips starting a second load while the manager is still busy, for example after a rotation
    // during loading.
    if (!Radio257977_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Radio257977_track_types,
              R.array.Radio257977_track_files);

      // Start the playlist loader.
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Passes 0 while a dialog is being restored and one day otherwise.
        loadPlaylist(
            (showingTrackInfo || showingGetTrackInfo) ? 0L
                : 86400000L);
      } else {
        // Fixed lists are built here from the four resource arrays, with the current shuffle mode
        // and repeat OFF, and shown at once.
        Playlist.
            PlaylistExpander expander =
            new Playlist.PlaylistExpander(
                this);
        expander.name = "Radio257977/radio_playlist_10";
        Playlist.PlaylistExpander tracks =
            expander.withTracks(this,
                R.array.Radio257977_track_files,
                R.array.Radio257977_track_titles,
                R.array.Radio257977_track_descriptions,
                R.array.Radio257977_track_types);
        tracks.sourceType = Playlist.SourceType.AUTOMATIC;
        tracks.shuffleMode = currentPlaylistMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.activityClassName = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    } else {
      // A fresh start must still learn whether the list is expandable; after recreation the
      // restored flags are kept.
      if (savedInstanceState == null) {
        this.playlistExpandable =
            Playlist.isExpandable
                (this,
                    R.array.Radio257977_track_types,
                    R.array.Radio257977_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Only an expand shows the spinner, matching the spinner that expandPlaylist starts.
      if (Radio257977_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Make it possible to adjust the volume with the volume
    // buttons.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout topAd = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, topAd);
    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).
        getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 tells applyThemeColors to take the color from the toolbar theme until the toolbar swatch
    // supplies one.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Builds each managed dialog once; its content is filled in onPrepareDialog. The track-info
    // layout is kept in trackInfoView for that step, and closing the dialog by OK or cancel clears
    // showingTrackInfo so it is not saved as open. Cancelling the progress dialog aborts the
    // running fetch and removes the dialog, so the next show builds a new dialog and starts a new
    // fetch.
    Dialog dialog;
    AlertDialog.Builder
        builder;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater =
            LayoutInflater.from(this);
        trackInfoView =
            inflater.inflate(
                R.layout.audio_track_info, null);
        builder =
            new AlertDialog.Builder(
                this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.
                OnClickListener() {
              public void onClick(DialogInterface
                                      dialog,
                                  int which) {
                showingTrackInfo = false;
              }
            });
        builder.setOnCancelListener(new DialogInterface.
            OnCancelListener() {
          public void onCancel(DialogInterface
                                   dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      case DIALOG_GET_TRACK_INFO:

        // If the user wants to cancel this dialog, cancel the
        // task that got the track info.
        final ProgressDialog pDialog =
            new ProgressDialog(this);
        pDialog.setMessage(
            getString(
                R.string.
                    getting_track_info));
        pDialog.setIndeterminate(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(
              final DialogInterface
                  dialog) {
            if (currentTask != null) {
              currentTask.
                  cancel(
                      true);
              currentTask =
                  null;
              pendingAudioItem =
                  null;
              removeDialog(
                  DIALOG_GET_TRACK_INFO);
            }
          }
        });
        dialog = pDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is shown as an always-visible action only when shareMenuEnabled is set. The
    // refresh item is kept only when needRefreshAction is set, and its reference is stored so the
    // spinner can expand it. A spinner requested before the menu existed is started here.
    MenuInflater inflater =
        getMenuInflater();
    inflater.inflate(
        R.menu.radio_list_options_menu,
        menu);
    if (shareMenuEnabled) {
      MenuItem item =
          menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        startRefreshSpinner();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(
          R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout);
  }

  @Override
  public void onDestroy() {
    // Cancels any running track-info fetch so it cannot post a dialog for a destroyed activity;
    // unbinding already happened in onStop.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingAudioItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Repeat items count as handled only with a playlist, and shuffle items fall through to the
    // superclass after changing the mode. Refresh saves the scroll position first, so refreshList
    // can restore it when the expanded playlist arrives.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        String listeningTo = "";
        // While the service is active, the now-playing text is shared unless it is the no_track
        // placeholder, and a remote item adds its URI. Otherwise the text comes from our
        // playlist's current item. With neither, the station name is shared.
        if (audioService != null && audioService.isActive()) {
          // Shares the name of the song and the artist.
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.
              equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (listeningTo.length() > 0) {
              listeningTo = listeningTo + " ";
            }
            listeningTo = listeningTo + audioItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = buildListeningToText(playlist.getCurrentItem());
          }
        }
        if (listeningTo.length() == 0) {
          listeningTo =
              getString(R.string.listening_to, AdSlotResolver.getName(this, stationId));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(share);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio257977");
        Analytics.trackEvent("Radio", "Refresh", null);
        handled = true;
        break;
      default:
    }
    // Unhandled items, including the shuffle items, reach the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // The scroll position is saved on every pause, so restoreListPosition finds it after any
    // return.
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    // Prepares each managed dialog every time it is shown. For the progress dialog this starts the
    // fetch. A live stream whose URI is not known to be bad is queried by MediaListeners, while a
    // known-bad one is shown at once with an empty result. Other items have their tags read,
    // either from an asset file descriptor or through CoverArtTask. For the info dialog it copies
    // the fields into the views.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_GET_TRACK_INFO:
        if (pendingAudioItem != null) {
          final AudioItem finalService =
              pendingAudioItem;
          // Live streams are queried for stream status rather than read for tags, so they take a
          // different fetch.
          if (finalService.type.isLiveStream()) {
            if (isNewBadHtml(finalService.uri)) {
              pendingAudioItem =
                  finalService;
              MediaListeners.MediaListener listener =
                  new MediaListeners.MediaListener() {
                    @Override
                    public void onResult(PlaybackResult result) {
                      // A failed query records the URI, so the next info request for it skips the
                      // network.
                      if (result == null || result == PlaybackResult.empty()) {
                        lastBadHtml = finalService.uri;
                      }
                      showTrackInfo(finalService, result);
                    }
                  };
              MediaListeners task =
                  new MediaListeners(
                      listener);
              currentTask = task;
              task.execute(
                  new String[]{finalService.uri});
            } else {
              showTrackInfo(finalService,
                  PlaybackResult.empty());
            }
          } else {
            pendingAudioItem =
                finalService;
            MetadataFetchTask.TagListener listener =
                new MetadataFetchTask.TagListener() {
                  @Override
                  public void onTagsRead(final String title, final String album,
                                         final String artist, final String year) {
                    // The listener may run off the main thread, so the dialog and fields are
                    // touched only in the posted runnable.
                    currentTask = null;
                    pendingAudioItem = null;
                    if (uiHandler != null) {
                      uiHandler.post(new Runnable() {
                        public void run() {
                          removeDialog(DIALOG_GET_TRACK_INFO);
                          // A missing tag title falls back to the playlist title. Album, artist
                          // and year are taken as given and hidden later if empty.
                          trackInfoTitle = title != null && title.length() > 0
                              ? title : finalService.title;
                          trackInfoAlbum = album;
                          trackInfoArtist = artist;
                          trackInfoYear = year;
                          trackInfoShoutcast = "";
                          trackInfoDescription = finalService.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(DIALOG_TRACK_INFO);
                        }
                      });
                    }
                  }
                };
            if (finalService.isAsset()) {
              AssetInfoTask task =
                  new AssetInfoTask(listener);
              currentTask = task;
              try {
                // Asset paths are relative to the playlist folder: folder music and URI a.mp3 open
                // music/a.mp3, while an empty or null folder opens a.mp3.
                String fileUriString =
                    finalService.uri;
                String parentPath =
                    playlist.
                        folder;
                if (parentPath ==
                    null ||
                    "".equals(
                        parentPath)) {
                } else {
                  fileUriString = parentPath +
                      "/" +
                      fileUriString;
                }
                task.execute(
                    new AssetFileDescriptor[]{getAssets().
                        openFd(
                            fileUriString)});
              } catch (IOException exception) {
                // On failure the fetch state is cleared and the progress dialog closed, so the
                // user is not left waiting.
                exception.printStackTrace();
                currentTask = null;
                pendingAudioItem = null;
                if (uiHandler != null) {
                  uiHandler.post(
                      new Runnable() {
                        public void run() {
                          removeDialog(
                              DIALOG_GET_TRACK_INFO);
                        }
                      });
                }
              }
            } else {
              CoverArtTask task =
                  new CoverArtTask(listener);
              currentTask = task;
              task.execute(
                  new String[]{finalService.uri});
            }
          }
        } else {
          // With nothing to fetch, the dialog is closed on the next main-thread turn and the error
          // is logged to analytics.
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              public void run() {
                removeDialog(
                    DIALOG_GET_TRACK_INFO);
              }
            });
          }
          Analytics.trackEvent("Radio",
              "Show Track Info",
              "Error (AudioItem null)");
        }
        break;
      case DIALOG_TRACK_INFO:
        // Each section (artist, album, year, status, description) has a heading, a divider line
        // and a text. All three are shown when the value is non-empty and set to GONE otherwise,
        // so empty sections take no space.
        if (this.showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titletext =
                (TextView)
                    trackInfoView.
                        findViewById(
                            R.id.title_text);
            if (titletext != null) {
              // A missing title shows the track_has_no_title string instead of a blank.
              if (trackInfoTitle != null &&
                  trackInfoTitle.length() >
                      0) {
                titletext.setText(
                    trackInfoTitle);
              } else {
                titletext.setText(
                    getString(
                        R.string.
                            track_has_no_title));
              }
            }
            View line =
                trackInfoView.findViewById(
                    R.id.artist_line);
            View head =
                trackInfoView.findViewById(
                    R.id.artist_heading);
            TextView text =
                (TextView)
                    trackInfoView.
                        findViewById(
                            R.id.artist_text);
            if (trackInfoArtist != null &&
                trackInfoArtist.length() >
                    0) {
              if (head != null) {
                head.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text !=
                  null) {
                text.setText(
                    trackInfoArtist);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (head != null) {
                head.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text !=
                  null) {
                text.setVisibility(View.GONE);
              }
            }

            // Move on to the Album line-heading-text.
            line =
                trackInfoView.findViewById(
                    R.id.album_line);
            head =
                trackInfoView.findViewById(
                    R.id.album_heading);
            text =
                (TextView)
                    trackInfoView.
                        findViewById(
                            R.id.album_text);
            if (trackInfoAlbum != null &&
                trackInfoAlbum.length() > 0) {
              if (head != null) {
                head.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text !=
                  null) {
                text.setText(
                    trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (head != null) {
                head.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text !=
                  null) {
                text.setVisibility(View.GONE);
              }
            }

            // Move on to the Year line-heading-text.
            line =
                trackInfoView.findViewById(
                    R.id.year_line);
            head =
                trackInfoView.findViewById(
                    R.id.year_heading);
            text =
                (TextView)
                    trackInfoView.
                        findViewById(
                            R.id.year_text);
            if (trackInfoYear != null &&
                trackInfoYear.length() > 0) {
              if (head != null) {
                head.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text !=
                  null) {
                text.setText(
                    trackInfoYear);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (head != null) {
                head.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text !=
                  null) {
                text.setVisibility(View.GONE);
              }
            }

            // Move on to the Status line-heading-text.
            line =
                trackInfoView.findViewById(
                    R.id.shoutcast_line);
            head =
                trackInfoView.findViewById(
                    R.id.shoutcast_heading);
            text =
                (TextView)
                    trackInfoView.
                        findViewById(
                            R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                trackInfoShoutcast.length() >
                    0) {
              if (head != null) {
                head.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text !=
                  null) {
                text.setText(
                    trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
              }
            } else {
              if (head != null) {
                head.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text !=
                  null) {
                text.setVisibility(View.GONE);
              }
            }

            // Move on to the Description line-heading-text.
            line =
                trackInfoView.findViewById(
                    R.id.description_line);
            head =
                trackInfoView.findViewById(
                    R.id.description_heading);
            text =
                (TextView)
                    trackInfoView.
                        findViewById(
                            R.id.description_text);
            if (trackInfoDescription != null &&
                trackInfoDescription.length() >
                    0) {
              if (head != null) {
                head.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (text !=
                  null) {
                text.setText(
                    trackInfoDescription);
                text.setVisibility(View.VISIBLE);

                // Restore the saved scroll position.
                final ScrollView scrollView =
                    (ScrollView)
                        trackInfoView.
                            findViewById(
                                R.id.scrollview);
                if (scrollView !=
                    null) {
                  // Posted so the scroll happens after the dialog lays out; the saved
                  // trackInfoScrollY then brings back the place the user had reached.
                  scrollView.post(new Runnable() {
                    public void run() {
                      scrollView.scrollTo(
                          0,
                          trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (head != null) {
                head.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (text !=
                  null) {
                text.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      default:
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // If request is cancelled, the result arrays are
    // empty.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] ==
            PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType,
              RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] ==
            PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] ==
            PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType,
              RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
    }
    pendingPermissionRequest = -1;
    this.pendingPermissionType = -1;
  }

  @Override
  protected void onRestart() {
    // Only expandable lists are refreshed. A manager status of EXPANDED expands again, SAVED
    // reloads the saved file with a one-day limit, and any other status leaves the list as it is.
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus playlistStatus = Radio257977_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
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
    // Marks that the activity is being recreated rather than finished; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingAudioItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo",
          pendingAudioItem);
    }
    savedInstanceState.putString("LastBad7Html",
        lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo",
        showingTrackInfo);
    if (showingTrackInfo) {
      if (this.trackInfoView != null) {
        View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          this.trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY",
              this.trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle",
        trackInfoTitle);
    savedInstanceState.putString(
        "TrackInfoAlbum",
        trackInfoAlbum);
    savedInstanceState.putString(
        "TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString(
        "TrackInfoYear", trackInfoYear);
    savedInstanceState.putString(
        "TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString(
        "TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
        progressActive);
    savedInstanceState.putBoolean("NeedRefreshAction",
        needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    savedInstanceState.putString("StatusText",
        statusText);
  }

  @Override
  public void onStart() {
    // Binds the service once, even across repeated onStart calls while a bind is pending. Then it
    // registers the three local receivers, each only when its field is null. updatePlaybackUi
    // changes nothing until a service reference exists.
    super.onStart();
    playerType =
        PodcastPreferences.
            getDefaultPlayMode(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      // BIND_AUTO_CREATE starts the service if it's not already
      // running.
      Intent bind = new Intent(
          "astral.projection.essentials.dubapps.audio.action.START",
          null, this, AudioService.class);
      // Player type 3 is the same value this screen puts on every intent and sets on the service
      // itself.
      bind.putExtra(
          "astral.projection.essentials.dubapps.extra.PLAYER_TYPE",
          3);
      bindService(bind, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Register broadcast receivers
    if (audioServiceReceiver == null) {
      IntentFilter filter = new
          IntentFilter(
          "astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
      filter.addAction(
          "astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
      filter.addAction(
          "astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
      filter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new
          AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET");
      filter.addAction("astral.projection.essentials.dubapps.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new
          SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new
          IntentFilter(
          "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver =
          new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistManagerReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    // An expandable playlist is saved unless the manager is already saving or expanding it.
    // Unbinding also runs when only a bind request is pending. View references are dropped so they
    // are looked up again after a restart.
    super.onStop();
    if (playlistExpandable) {
      if (!Radio257977_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToFile();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding clears both flags so that the next onStart binds again, also when a bind is still
    // pending.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // With trackTitleView null, updatePlaybackUi sets the now-playing title again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 means no swatch color. The foreground color is applied in either case,
    // and -1 there makes applyThemeColors use the toolbar theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void setCurrentTimeText(String format) {
    // Looked up lazily because the view may not have been found yet when the first time text
    // arrives.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(format);
    }
  }

  // A color of -1 takes the color from the toolbar theme.
  private void applyThemeColors(int color) {
    // With -1 the color becomes the primary text color of the toolbar theme, if that attribute
    // resolves; if it does not, themeColor keeps its previous value. The accent color is derived
    // from themeColor through the theme's secondary text color. Play, pause, stop, the title and
    // the elapsed time all get themeColor.
    int themeAttr;
    if (color == -1) {
      themeAttr = ThemeUtils.getAttributeResourceId(Radio257977.this,
          R.attr.toolbar_theme);
      if (themeAttr != 0) {
        color = ThemeUtils.primaryTextColor(ThemeUtils.createThemedContext(this, themeAttr));
        themeColor = color;
      }
    } else {
      themeColor = color;
    }
    this.accentColor = themeColor;
    themeAttr = ThemeUtils.getAttributeResourceId(Radio257977.this,
        R.attr.toolbar_theme);
    if (themeAttr != 0) {
      this.accentColor = ThemeUtils.secondaryTextColor(
          ThemeUtils.createThemedContext(this, themeAttr),
          themeColor);
    }
    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(themeColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(themeColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView titleTextView = (TextView) findViewById(R.id.track_title);
    if (titleTextView != null) {
      titleTextView.setTextColor(this.themeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(themeColor);
    }
    ImageView stopImageView = (ImageView) findViewById(R.id.stop);
    if (stopImageView != null) {
      stopImageView.setColorFilter(themeColor,
          PorterDuff.Mode.SRC_IN);
    }
  }

  private void setAsSound(int position, int soundType) {
    // Checks run in this order: external storage mounted, a playlist, a valid row, not a live
    // stream, and a phone radio for ringtones. Each failure shows a toast and stops. Otherwise
    // SetRingtoneService receives the item, the playlist folder and the sound type, and reports
    // back by broadcast.
    AudioItem service = null;
    if (!isStorageMounted()) {
      String typeName = getRingtoneTypeName(
          soundType);
      Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          typeName), Toast.LENGTH_LONG);
      toast.show();
      return;
    }
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        service = playlist.getItem(position);
      }
      if (service != null) {
        if (service.type.isLiveStream()) {
          String typeName = getRingtoneTypeName(
              soundType);
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
              Toast.LENGTH_LONG)
              .
                  show();
          return;
        }
        if (!isPhoneAvailable() && soundType ==
            RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG)
              .
                  show();
          return;
        }
        Intent intent = new Intent(this,
            SetRingtoneService.class);
        intent.putExtra(
            "astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_ITEM",
            service);
        intent.putExtra(
            "astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_FOLDER",
            playlist.
                folder);
        intent.putExtra(
            "astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_TYPE",
            soundType);
        startService(intent);
      } else {
        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
        toast.show();
      }
    } else {
      Toast toast = Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG);
      toast.show();
    }
  }

  private boolean canWriteSettings() {
    // Before API 23, write-settings access needs no runtime grant, so it counts as allowed.
    return (Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.M ? Settings.System.
        canWrite(this) :
        true);
  }

  private boolean isPhoneAvailable() {
    // A missing telephony service counts as available; only PHONE_TYPE_NONE, a device without a
    // phone radio, counts as unavailable.
    TelephonyManager telman = (TelephonyManager) getSystemService(Context.
        TELEPHONY_SERVICE);
    return telman == null || telman.getPhoneType() !=
        TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void playTrack(int position) {
    // The row's item is read through the adapter, so nothing starts when the list has no adapter
    // yet or the row is empty. With an item and a service reference, our playlist is handed over
    // and played from that index. When not bound, for example after onStop or a dropped
    // connection, the play intent is also used to bind again.
    if (playlist != null) playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem service = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
    if (service != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setActive(false);
      Intent intent = new Intent(
          audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra(
          "astral.projection.essentials.dubapps.extra.TRACK_INDEX",
          position);
      startService(intent);
      // Dropping the view reference makes updatePlaybackUi refresh the now-playing title.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private void expandPlaylist() {

    // Expand the playlist for this station in a background
    // thread.
    Intent intent = new Intent(
        "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio257977_PlaylistManager.class);
    Playlist.
        PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio257977/radio_playlist_10";
    expander.sourceType = Playlist.SourceType.AUTOMATIC;
    expander.shuffleMode = currentPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = getClass().getName();
    Radio257977_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra(
        "astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio257977_track_files);
    intent.putExtra(
        "astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio257977_track_titles);
    intent.putExtra(
        "astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio257977_track_descriptions);
    intent.putExtra(
        "astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio257977_track_types);
    intent.putExtra(
        "astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILE);
    intent.putExtra(
        "astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    startRefreshSpinner();
  }

  private void refreshList() {
    // On the first call this creates the adapter with this activity as all three listeners; later
    // calls only swap the playlist in. Then the scroll position is restored. Autoplay runs only
    // when the service is stopped, or paused on a different playlist, so a request found while
    // paused on this same playlist is dropped without playing. Without a service or playlist the
    // requests stay for onServiceConnected.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this,
              this, this, playlist,
              R.layout.audio_list_row_radio257977));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)
          recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlaying =
            playlist.isSameAs(
                audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
                !isPlaying)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isPlaying =
            playlist.isSameAs(
                audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
                !isPlaying)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPrefs() {
    // A fixed preference file name, not tied to this class, holds the stored shuffle and repeat
    // modes.
    return this.getSharedPreferences("astral.projection.essentials.dubapps.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode currentPlaylistMode() {
    // Our playlist's mode wins, then the service's, then SEQUENTIAL.
    Playlist.ShuffleMode mode = null;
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

  private void restoreListPosition() {
    // Uses activity-private preferences; a missing listIndex scrolls to the top.
    SharedPreferences pm = this.getPreferences(Context.MODE_PRIVATE);
    if (pm != null) {
      int position = pm.getInt(
          "listIndex",
          0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveListPosition() {
    // Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
    // state name and current index. commit writes synchronously.
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.
                putString(
                    "playerState",
                    playlist.state.
                        name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updatePlaybackUi() {
    // Acts only while the service plays this playlist. The title is set only when the title view
    // reference is null, that is, not yet looked up or cleared by onStop or playTrack. A position
    // of -1 shows 0:00, and while playing the progress loop starts one second later.
    if (audioService != null && isPlayingPlaylist()) {
      if (this.audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seconds = audioService.getPosition();
        setCurrentTimeText(seconds != -1 ? FormatUtils.formatMillis(seconds) : "0:00");
        if (audioService.isPlaying() &&
            currentTimeView !=
                null) {
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      final boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);
    }
  }

  private void updatePlayPauseButtons(boolean state) {
    // Pause is shown only while the service plays this playlist and play otherwise, so exactly one
    // of the two is visible when both exist.
    state = state && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (state) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (state) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isPlayingPlaylist() {
    // A null service or playlist gives false; otherwise our list must be the same list as the
    // service's.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void stopRefreshSpinner() {
    // progressActive is cleared so a later menu creation does not restart the spinner.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }

  // If the menu isn't ready yet, the spinner is started once it is.
  private void startRefreshSpinner() {
    // progressActive ends up true only when the menu item was missing, which is how
    // onCreateOptionsMenu knows to start the spinner.
    boolean progress = false;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      progress = true;
    }
    progressActive = progress;
  }

  private void savePlaylistToFile() {

    // Save the current playlist for this station in a
    // background thread.
    Intent intent = new Intent(
        "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.action.SAVE",
        null, this, Radio257977_PlaylistManager.class);
    intent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Radio257977_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    // An item id of -1 is not a row position, so the superclass handles that item.
    if (position == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      // Track info
      case 6:
        if (playlist != null) {
          AudioItem service = playlist.getItem(position);
          if (service != null) {
            pendingAudioItem = service;
            // Showing the dialog is what starts the fetch, in onPrepareDialog.
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;
      // Ringtone
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(1, position);
          } else {
            requestWriteSettingsWithDialog(1, position);
          }
        }
        break;
      // Notification sound
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(2, position);
          } else {
            requestWriteSettingsWithDialog(2, position);
          }
        }
        break;
      // Alarm sound
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(3, position);
          } else {
            requestWriteSettingsWithDialog(3, position);
          }
        }
        break;
      // Share
      case 4:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem service = playlist.getItem(position);
            if (service != null) {
              String listeningTo = buildListeningToText(service);
              if (listeningTo.length() == 0) {
                listeningTo =
                    getString(R.string.listening_to, AdSlotResolver.getName(this, stationId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            } else {
              Toast.
                  makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                  show();
            }
          } else {
            Toast.
                makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Download, then play
      case 11:
        if (playlist != null) {
          AudioItem service = playlist.getItem(position);
          if (service != null && service.isDownloadable() && !service.type.isLiveStream()) {
            // The PLAY intent is wrapped in a PendingIntent that the cache side fires after the
            // download. A fresh request code keeps it from matching an existing pending intent for
            // the same service. A second pending intent carries a load request for PLAYLIST_FILE.
            int requestCode = RequestCodes.next();
            Playlist pl = playlist;
            String podcastName = service.title;
            Intent intent = new Intent(
                "astral.projection.essentials.dubapps.audio.action.PLAY",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "astral.projection.essentials.dubapps.extra.TRACK_INDEX",
                position);
            intent.putExtra(
                "astral.projection.essentials.dubapps.extra.PLAYER_TYPE",
                3);
            if (pl != null)
              intent.putExtra(
                  "astral.projection.essentials.dubapps.extra.PLAYLIST_ID",
                  pl.id);
            intent.putExtra(
                "astral.projection.essentials.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                Radio257977_PlaylistManager.getActionPrefix());
            if (podcastName != null &&
                !podcastName.isEmpty()) {
              intent.
                  putExtra(
                      "astral.projection.essentials.dubapps.extra.TITLE",
                      podcastName);
            }
            Intent serviceIntent =
                Radio257977_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
            intent.putExtra(
                "astral.projection.essentials.dubapps.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
            PendingIntent pendingIntent =
                PendingIntent.getService(this, requestCode, intent, 0);
            if (pendingIntent != null) {
              // A bound cache service takes the download directly; otherwise a DOWNLOAD intent
              // with the autoplay extras starts it.
              if (audioCacheService != null) {
                audioCacheService.
                    startDownload(
                        service.uri,
                        false,
                        true,
                        pendingIntent);
              } else {
                Intent downloadIntent = new Intent(
                    "astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                downloadIntent.putExtra(
                    "astral.projection.essentials.dubapps.extra.FROM_URI",
                    service.uri);
                downloadIntent.putExtra(
                    "astral.projection.essentials.dubapps.extra.AUTOPLAY",
                    true);
                downloadIntent.putExtra(
                    "astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT",
                    pendingIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio257977");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download to the cache
      case 12:
        if (playlist != null) {
          AudioItem service = playlist.getItem(position);
          if (service != null && service.isDownloadable() && !service.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(service.uri, false);
            } else {
              Intent intent = new Intent(
                  "astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra(
                  "astral.projection.essentials.dubapps.extra.FROM_URI",
                  service.uri);
              intent.putExtra(
                  "astral.projection.essentials.dubapps.extra.AUTOPLAY",
                  false);
              startService(intent);
            }
          }
        }
        break;
      // Cancel the download
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem service = playlist.getItem(position);
          if (service != null) {
            audioCacheService.cancelDownload(service.uri);
          }
        }
        break;
      // Play
      case 14:
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio257977");
        break;
      // Pause
      case 16:
        // Only the current row of the list the service is playing can be paused; other rows are
        // ignored.
        if (audioService != null && playlist != null && playlist.
            isSameAs(audioService.getPlaylist
                ()) && playlist.
            isCurrent(position)) {
          audioService.playerType = 3;
          audioService.setActive(false);
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Stop
      case 17:
        if (audioService != null && playlist != null && playlist.
            isSameAs(audioService.getPlaylist
                ()) && playlist.
            isCurrent(position)) {
          audioService.playerType = 3;
          audioService.setActive(false);
          Intent intent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Rewind to the start
      case 18:
        if (audioService != null && playlist != null) {
          // For the current row of the playing list, playback seeks to 0 and the stored cache
          // progress is reset. Any other row only has its stored progress reset, which needs the
          // cache service. The rows are redrawn only when something changed.
          boolean changed = false;
          if (playlist.
              isSameAs(audioService.getPlaylist
                  ()) && playlist.
              isCurrent(position)) {
            audioService.playerType = 3;
            audioService.setActive(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(
                  playlist.
                      uriAt(position),
                  0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(
                playlist.
                    uriAt(position),
                0);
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
      // Delete the cached file
      case 19:
        // A bound cache service deletes the file directly; otherwise a DELETE intent asks the
        // service to do it.
        if (playlist != null) {
          AudioItem service = playlist.getItem(position);
          if (service != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(service.uri);
            } else {
              Intent intent = new Intent(
                  "astral.projection.essentials.dubapps.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra(
                  "astral.projection.essentials.dubapps.extra.FROM_URI",
                  service.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Handles the playlist manager's broadcasts. LOADED and EXPANDED take the manager's playlist,
   * give it the default repeat mode and the current shuffle mode, sync it to the service and
   * redraw. LOADED also saves the list back, while EXPANDED, already saved by the manager, stops
   * the spinner. NOT_LOADED falls back to expanding, and ERROR stops the spinner when the status
   * is ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals
          (action)) {
        // Evaluated before our playlist is replaced. It is true when the service has no playlist
        // or plays the old one, so the service moves onto the new list.
        boolean isPlaying = audioService != null && (audioService.
            getPlaylist() == null ||
                audioService.getPlaylist
                    ().isSameAs(playlist));
        Playlist.RepeatMode repeatMode =
            getDefaultRepeatMode();
        // Read before the swap, so the new list inherits the old list's shuffle mode.
        Playlist.ShuffleMode playlistMode =
            currentPlaylistMode();
        Playlist loaded =
            Radio257977_PlaylistManager.
                getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode =
              repeatMode;
          playlist.
              shuffleMode =
              playlistMode;
          // Syncing before refreshList lets the service's current track set the index that the
          // rows show for the new list.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylistToFile();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isSeekEnabled();
          hasTimeDisplay();
          updatePlaybackUi();
          if (audioService != null &&
              isPlayingPlaylist() &&
              audioService.getState() ==
                  AudioService.PlaybackState.
                      Paused) {
            startBlinking();
          }
          isCacheEnabled();
        }
        return;
      }
      if ("astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode playlistMode = currentPlaylistMode();
        Playlist loaded = Radio257977_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode =
              repeatMode;
          playlist.
              shuffleMode =
              playlistMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheEnabled();
        }
        stopRefreshSpinner();
        return;
      }
      // The first test always passes when the second one does, so only ERROR reaches the block.
      if (!"astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "astral.projection.essentials.dubapps.Radio257977.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra(
            "astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheEnabled();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }
      if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".
          equals(action)) {
        String stateName =
            intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
        intent.getIntExtra(
            "astral.projection.essentials.dubapps.extra.PLAYER_TYPE",
            0);
        // stateName must be the name of a PlaybackState constant; valueOf throws otherwise.
        AudioService.PlaybackState
            state =
            AudioService.PlaybackState.
                valueOf(stateName);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is cleared on stop unless it already shows the no_track text.
            if (statusText != null &&
                !statusText.equals(
                    getString(
                        R.string.
                            no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            isSeekEnabled();
            hasTimeDisplay();
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // A paused state makes the elapsed time blink until playback resumes or stops.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // The rows show play state, so they are redrawn after every state change.
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".
          equals(action)) {
        if ((seekBar !=
            null)) {
          int seekPosition =
              intent.getIntExtra(
                  "astral.projection.essentials.dubapps.extra.SEEK_POSITION",
                  0);
          seekBar.setProgress(seekPosition);
          String timeText =
              FormatUtils.formatMillis(seekPosition);
          setCurrentTimeText(timeText);
        } else {
          hasTimeDisplay();
          int seekPosition =
              intent.getIntExtra(
                  "astral.projection.essentials.dubapps.extra.SEEK_POSITION",
                  0);
          String timeText =
              FormatUtils.formatMillis(seekPosition);
          setCurrentTimeText(timeText);
        }
      } else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".
          equals(action)) {
        hasNowPlayingText();
        String
            title =
            intent.getStringExtra(
                "astral.projection.essentials.dubapps.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. A real text that arrives while stopped, when
        // the title does not already show no_track, is blanked, so a stopped player shows no stale
        // title.
        if (title != null && title.length() != 0) {
          if (audioService != null &&
              audioService.getState() ==
                  AudioService.PlaybackState.
                      Stopped &&
              statusText != null &&
              !statusText.
                  equals(
                      getString(
                          R.string.
                              no_track))) {
            title = "";
          }
        } else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
      } else if (!"astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".
          equals(action)
          && "astral.projection.essentials.dubapps.broadcast.ERROR".
          equals(action)) {
        String error =
            intent.getStringExtra(
                "astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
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

  private String getRingtoneTypeName(int type) {
    // Maps a RingtoneManager type to its display name; any other type throws
    // IllegalArgumentException.
    int typeName;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeName);
  }

  private void requestWriteSettingsWithDialog(int pendingRequest, int
      pendingType) {

    // Permission to change the system settings is needed to set a sound.
    // When the permission is granted, onActivityResult continues.
    this.pendingPermissionRequest = pendingRequest;
    this.pendingPermissionType = pendingType;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new
        DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.
                    provider.
                    Settings.
                    ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" +
                    "astral.projection.essentials.dubapps"));
                startActivityForResult(intent,
                    50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        };
    showPermissionDialog(message, listener, cancelListener);
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void showToast(String message) {

    // Reuses one toast so that a new message replaces the previous one.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTrackTitle(String title) {
    // The text is kept in statusText so onSaveInstanceState can restore it and the receivers can
    // compare it with no_track.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  // Brings the cache states of the playlist's tracks up to date.
  final class CacheRefreshTask extends
      AsyncTask {

    /**
     * Read from the background thread in doInBackground, so it must be set before the task runs.
     */
    Radio257977 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean
          changed =
          false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = StorageUtils.isStorageAvailable();
        boolean downloadAllowed = StorageUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean playingThisPlaylist =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, items are compared against AudioItem.empty()
          // instead of the service's item.
          AudioItem currentItem = playingThisPlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked for each item, so the cancel in onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem service = activity.playlist.getItem(i);
            if (service != null) {
              String uri = service.uri;
              boolean isCurrent = service.matches(currentItem);
              if (activity.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.permanent) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setPermanent(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setPermanent(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (service.isDownloadable() && !service.type.isLiveStream()) {
                    activity.audioCacheService.download(service.uri, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (playingThisPlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A current item that is neither playing nor paused keeps its record unchanged.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem service = activity.playlist.getItem(i);
            if (service != null) {
              String uri = service.uri;
              if (activity.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.permanent) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setPermanent(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setPermanent(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed =
          (Boolean)
              result;
      if (!isCancelled() && changed &&
          activity.recyclerView != null) {
        RecyclerView.Adapter
            adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

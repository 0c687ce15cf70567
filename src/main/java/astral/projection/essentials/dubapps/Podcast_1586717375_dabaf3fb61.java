/*
 * Runs a podcast episode list: it builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and controls playback and downloads by sending intents to, or calling,
 * AudioService and AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers. onStop saves an expandable playlist and the list position, unbinds, clears
 * audioCacheService and unregisters the receivers; audioService is cleared only in onDestroy.
 * Playlist manager broadcasts replace the playlist field, after which syncServicePlaylist hands it
 * to the service and setupAdapter refreshes the list and runs any pending auto-play. A background
 * CacheSyncTask reconciles each track's cache state with the files on disk and with the service's
 * current track whenever a service connects or a cache file reloads.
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
 * Acts as the click, context-menu and state listener for both adapter types it implements; the
 * adapters report rows by track index, and onItemClick and onCreateItemContextMenu work from that
 * index into the playlist field.
 */
public class Podcast_1586717375_dabaf3fb61 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnStateListener,
        AudioListAdapter.OnAdapterItemListener, AudioListAdapter.OnAdapterStateListener {

   // Playlist filename
   private static final String PLAYLIST_FILENAME = "Podcast_1586717375_dabaf3fb61_playlist.json";

   // Playlist expansion mode.
   private static final Playlist.SourceType PLAYLIST_EXPANSION_MODE = Playlist.SourceType.MANUAL;

   // Playlist array resource IDs.
   private static final int PLAYLIST_FILENAMES_RES_ID = R.array.Podcast_1586717375_dabaf3fb61_track_files;
   private static final int PLAYLIST_TITLES_RES_ID = R.array.Podcast_1586717375_dabaf3fb61_track_titles;
   private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Podcast_1586717375_dabaf3fb61_track_descriptions;
   /**
    * The track types and file names arrays are also read by Playlist.isExpandable in onCreate,
    * which decides whether the list is built straight from these four arrays or loaded and
    * expanded through the playlist manager.
    */
   private static final int PLAYLIST_TRACK_TYPES_RES_ID = R.array.Podcast_1586717375_dabaf3fb61_track_types;

   // Cache filenames
   private static final String CACHE_FILENAME = "audio_cache.dat";

   // Merge cache filename
   private static final String MERGE_CACHE_FILENAME = "Podcast_1586717375_dabaf3fb61_cache.dat";


   // Return pending intent for playing an audio item
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String itemTitle, int requestCode) {
      // Wraps createPlayIntent in a service PendingIntent. Callers pass a fresh code from
      // RequestCodes.next(), because with flags 0 Android hands back an existing PendingIntent
      // whose intent differs only in extras, so reusing a code would keep an older track index or
      // title.
      return PendingIntent.getService(context, requestCode,
            createPlayIntent(context, playlist, trackIndex, itemTitle), 0);
   }


   // Return intent for playing an audio item
   private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String itemTitle) {
      // The PLAY intent names AudioService directly and carries the track index, player type 2
      // (the value this class sets on audioService.playerType throughout), the playlist id when a
      // playlist is given and the playlist manager's action prefix.
      Intent returnValue = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, context,
            AudioService.class);
      returnValue.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
      returnValue.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         returnValue.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_ID", playlist.id);
      }
      returnValue.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1586717375_dabaf3fb61_PlaylistManager.getActionPrefix());
      // A null or empty title leaves the TITLE extra absent rather than setting it to an empty
      // string.
      if ((itemTitle != null) && (!itemTitle.isEmpty())) {
            returnValue.putExtra("astral.projection.essentials.dubapps.extra.TITLE", itemTitle);
      }
      // A load request for PLAYLIST_FILENAME rides along as a PendingIntent extra, with its own
      // request code so it is not merged with load intents built for other tracks.
      Intent loadIntent = Podcast_1586717375_dabaf3fb61_PlaylistManager
            .createLoadIntent(context, PLAYLIST_FILENAME);
      returnValue.putExtra("astral.projection.essentials.dubapps.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
      return returnValue;
   }

   //------------------------------------------------------------------------------------------------

   private AudioService audioService;

   // Local broadcast manager instance
   private LocalBroadcastManager localBroadcastManager;

   // Receivers for notifications from various sources
   private AudioServiceReceiver audioReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   // Autoplay parameter values
   private int autoPlayTrack = -1;
   /**
    * Holds the SET_RINGTONE_REQUEST, SET_NOTIFICATION_REQUEST or SET_ALARM_REQUEST id of a
    * ringtone action waiting for a permission answer, or -1 when none is pending. It is set
    * together with pendingTrackIndex and both are reset to -1 together when the flow finishes, is
    * refused or is cancelled.
    */
   private int pendingPermissionRequest = -1;
   private int pendingTrackIndex = -1;

   // Current player mode
   private PlayMode playerMode = PlayMode.STREAM;
   /**
    * One Toast is created lazily and reused by setRepeatMode, so quick taps on the repeat
    * indicator replace the text of the visible toast instead of queueing a new one per tap.
    */
   private Toast toast = null;

   private int flagsMaskA = 0xdfffffff;
   private int flagsMaskB = 0xdfffffff;

   // AudioService status flags
   private boolean serviceBound = false;
   /**
    * serviceBindStarted is set when bindService is called and serviceBound when the connection
    * arrives. onStart binds only if neither is set, and onStop unbinds if either is, so a bind
    * still in flight at onStop is undone as well.
    */
   private boolean serviceBindStarted = false;

   /**
    * Same pairing for AudioCacheService: cacheBindStarted marks the bind call, cacheBound the
    * arrived connection, and audioCacheService is set in cacheConnection and cleared again in
    * onStop.
    */
   private boolean cacheBound;
   private boolean cacheBindStarted;
   private AudioCacheService audioCacheService;
   private AudioCacheControl cacheList;

   // Playlist
   private Playlist playlist;

   // RecyclerView and layout manager
   protected RecyclerView recyclerView;
   /**
    * The layout manager is also used to save the first fully visible row on pause and refresh, and
    * to scroll back to it in setupAdapter.
    */
   protected LinearLayoutManager layoutManager;

   // Toolbar and context menu actions
   private boolean shareAsAction = false;
   private boolean canShare = false;
   private boolean canSetAlarm = false;
   private boolean canSetNotification = false;
   private boolean canSetRingtone = false;

   // Text views
   private TextView currentTimeView;
   private SeekBar seekBar;
   /**
    * timeBlinker toggles this flag on each run to switch currentTimeView between visible and
    * invisible.
    */
   private boolean blinkVisible = false;
   private TextView trackTitleView;

   // Toolbar color
   private int toolbarColor;

   // Handler object for executing on UI thread
   private final Handler handler = new Handler();

   // Toolbar refresh variables
   private boolean refreshNeeded;
   /**
    * The refresh item from the last onCreateOptionsMenu, or null when refreshNeeded is false.
    * progressActive records a request to show refresh progress made while no item existed, and
    * onCreateOptionsMenu replays it once the item is found.
    */
   private MenuItem refreshMenuItem;
   private boolean progressActive;

   // Track info dialog flag
   boolean showingTrackInfo;

   /**
    * True when the track arrays must be expanded by the playlist manager. Set in onCreate and
    * carried through saved instance state; onStop then saves the playlist, and onRestart reloads
    * or re-expands it, only while this is set.
    */
   private boolean playlistExpandable;
   private boolean retainingInstance;

   // Status text
   private String statusText;

   /**
    * Gets the text that describes the contents of an AudioItem instance.
    * @param item   The object being described.
    * @return    Returns the string that describes the object.
    */
   private String buildTrackLabel(AudioItem item) {
      // The label is the title, then whichever of album, artist and date are present, in that
      // order, in parentheses and joined by ", ", then a space and the uri. Example: title
      // "Intro", artist "Ann", no album or date, uri "ep1.mp3" gives "Intro (Ann) ep1.mp3". With
      // no title only the uri is used, and a null item gives an empty label. A non-empty result
      // is wrapped by R.string.listening_to; an empty one is returned as "", for the callers'
      // fallback.
      String itemLabel = "";
      if (item != null) {
         String titleString = item.title;
         if ((titleString != null) && (titleString.length() > 0)) {
         String albumString = item.album;
         String artistString = item.artist;
         String dateString = item.date;

            boolean albumIsSet = (albumString != null) && (albumString.length() > 0);
            boolean artistIsSet = (artistString != null) && (artistString.length() > 0);
            boolean dateIsSet = (dateString != null) && (dateString.length() > 0);
            itemLabel = titleString;
            if (albumIsSet || artistIsSet || dateIsSet) {
               itemLabel = titleString + " (";
               if (albumIsSet) {
                  itemLabel += albumString;
                  if (artistIsSet) {
                     itemLabel += ", " + artistString;
                  }
                  if (dateIsSet) {
                     // Dates are parsed by DateParser and shown as an abbreviated date without
                     // time in the device locale; the same formatting is used in all three date
                     // branches.
                     Date trackDate = DateParser.parse(dateString);
                     itemLabel += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (artistIsSet) {
                  itemLabel += artistString;
                  if (dateIsSet) {
                     Date trackDate = DateParser.parse(dateString);
                     itemLabel += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (dateIsSet) {
                  Date trackDate = DateParser.parse(dateString);
                  itemLabel += DateUtils.formatDateTime(this, trackDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               itemLabel += ")";
            }
            if (itemLabel.length() > 0) {
               itemLabel += " ";
            }
            itemLabel += item.uri;
         } else if ((item.uri != null) && (item.uri.length() > 0)) {
            itemLabel += item.uri;
         }
      }

      if (itemLabel.length() > 0) {
         itemLabel = getString(R.string.listening_to, itemLabel);
      }
      return itemLabel;
   }



   /**
    * Sets a track as a ringtone, asking for the storage permission first if needed.
    * @param requestId The ID of the request to set a ringtone.
    * @param trackIndex   The track being set.
    */
   private void retryPendingRingtone(int requestId, final int trackIndex) {
      // ringtoneType stays -1 for an unknown request id, in which case the granted branch skips
      // setAsRingtone and only clears the pending fields.
      int ringtoneType = -1;
      // The pending fields are stored before any prompt, because the answer comes back later
      // through the dialog's buttons or onRequestPermissionsResult, which read them to find the
      // track.
      this.pendingPermissionRequest = requestId;
      this.pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
         // When Android reports that a rationale should be shown, the explanation dialog comes
         // first and only its OK button issues the permission request; Cancel, any other button or
         // dismissing the dialog drops the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Podcast_1586717375_dabaf3fb61.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionRequest);
                        break;
                     default:
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            };

            showPermissionDialog(message, listener, cancelListener);
         } else {
            // Without a rationale the request goes out at once, using requestId as the request
            // code so onRequestPermissionsResult can map the answer back to a ringtone type.
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
         }
      } else {
         // With storage permission already granted, the request id is mapped to a RingtoneManager
         // type and applied straight away; for example SET_NOTIFICATION_REQUEST becomes
         // TYPE_NOTIFICATION and setAsRingtone runs for trackIndex.
         switch (requestId) {
            case SET_RINGTONE_REQUEST:
               ringtoneType = RingtoneManager.TYPE_RINGTONE;
               break;

            case SET_NOTIFICATION_REQUEST:
               ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
               break;

            case SET_ALARM_REQUEST:
               ringtoneType = RingtoneManager.TYPE_ALARM;
               break;

            default:
               break;
         }
         if (ringtoneType != -1) {
            setAsRingtone(trackIndex, ringtoneType);
         }
         this.pendingPermissionRequest = -1;
         this.pendingTrackIndex = -1;
      }
   }


   /**
    * Function to load the playlist if it's older than a given age.
    * @param maxAgeMillis   The maximum time that's allowed since the file last was saved.
    */
   private void loadPlaylistIfStale(long maxAgeMillis) {
      // Sends LOAD to the playlist manager service with the file name and a maximum age;
      // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts for
      // this playlist. onCreate passes 0 when a track info dialog must be restored and 24 hours,
      // 24*60*60*1000 = 86,400,000 ms, otherwise.
      Intent loadIntent = new Intent(
            "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.action.LOAD", null,
            this, Podcast_1586717375_dabaf3fb61_PlaylistManager.class);
      loadIntent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      loadIntent.putExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }



   /**
    * Set the repeat mode.
    * @param newMode The new mode to set.
    * @param toastText Text to show in a toast, or null for none.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
      // The new mode goes to three places: the bound service, the in-memory playlist, and
      // SharedPreferences, where savedRepeatMode reads it back whenever a playlist is loaded or
      // expanded.
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }

      //Save the current repeat mode.
      SharedPreferences prefs = getSharedPreferences("astral.projection.essentials.dubapps.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            // Stored as the enum name so savedRepeatMode can rebuild it with valueOf; commit
            // writes synchronously, so the value is on disk before this method returns.
            prefsEditor.putString("REPEAT_MODE", newMode.name());
            prefsEditor.commit();
         }
      }

      // A null or empty toastText, which the options-menu repeat items pass, updates the mode
      // without any toast.
      if ((toastText != null) && (toastText.length() > 0)) {
         if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(toastText);
               toast.show();
            }
         }
      }
   }


   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one listener that tells them apart by its which argument, while a back
      // press or outside tap goes to cancelListener, so callers clear their pending state in both
      // places.
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
   }


   /**
    * Listen for button clicks
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int buttonId = v.getId();

         // Play hands the current playlist to the bound service and starts it at the playlist's
         // current index, or at index 0 with no playlist; before the service is bound the button
         // does nothing.
         if (buttonId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = 0;
               if (playlist != null) {
                  trackIndex = playlist.getCurrentIndex();
               }
               intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
               startService(intent);
               analyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast", "Play", "Podcast_1586717375_dabaf3fb61");
            }

         } else if (buttonId == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }

         } else if (buttonId == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }

         } else if (buttonId == R.id.prev) {
            // Previous and Next go through the service only when it holds this same playlist.
            // Otherwise they move the playlist's own cursor and redraw the list, changing the
            // selected row without starting playback, and with no playlist a toast explains.
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

         } else if (buttonId == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

         } else if (buttonId == R.id.indicator_shuffle) {
            String shuffleStatus;
            Playlist.ShuffleMode currentShuffle = resolveShuffleMode();
            if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
               currentShuffle = Playlist.ShuffleMode.SHUFFLE;
               shuffleStatus = getString(R.string.audio_shuffle_is_on);
            } else {
               currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
               shuffleStatus = getString(R.string.audio_shuffle_is_off);
            }

         } else if (buttonId == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
            // from the playlist's mode or, when there is no playlist or mode, from the stored one;
            // each step shows a toast naming the new mode.
            Playlist.RepeatMode currentRepeat = ((playlist != null) && (playlist.repeatMode != null)) ?
                  playlist.repeatMode : savedRepeatMode();
            switch (currentRepeat) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   // Index used to look up the app name for shared text.
   int themeIndex = -1;

   /**
    * Inflates the options menu and configures the share and refresh actions.
    *
    * @param menu       The options menu in which you place your items.
    * @return You must return true for the menu to be displayed;
    * if you return false it will not be shown.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      // The share item is pinned to the toolbar with an icon only when shareAsAction is set;
      // otherwise it is removed from the inflated menu entirely.
      if (shareAsAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            // Adds the "share" action
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item exists only while refreshNeeded is set. Keeping its reference lets
      // showRefreshProgress expand it later, and a progress request made before the menu existed,
      // recorded in progressActive, is applied here.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressActive) {
            showRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The base class's three-argument overload finishes building the menu, and its result is
      // returned as this method's answer to whether the menu is shown.
      boolean keepGoing = super.onCreateOptionsMenu(inflater, menu, true);
      return keepGoing;
   }

   /**
    * Shows or hides the "go to current track" item.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
      if (gotoMenuItem != null) {
         // Go to current track is visible only when the service holds this same playlist and the
         // playlist's current index is not -1; onOptionsItemSelected repeats this test before
         // acting on the item.
         boolean validTrack = false;
         if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            int trackIndex = playlist.getCurrentIndex();
            if (samePlaylist && (trackIndex != -1)) {
               validTrack = true;
            }
         }
         gotoMenuItem.setVisible(validTrack);
      }
      return super.onPrepareOptionsMenu(menu);
   }



   /**
    * This callback is called only when there is a saved instance previously saved using
    * onSaveInstanceState().
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // All saved values are read back in onCreate, so nothing beyond the base call is needed
      // here.
      super.onRestoreInstanceState(savedInstanceState);
   }


   /**
    * Creates the track info dialog and the progress dialog shown while track info is fetched.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case TRACKINFO_DIALOG:
            // The track info dialog inflates its own view into trackInfoView, which
            // onPrepareDialog fills each time. The OK button and cancelling both clear
            // showingTrackInfo, so the dialog's contents are not refilled or saved as showing
            // afterwards.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;

         case STATUS_DIALOG: {
            // An indeterminate spinner shown while track info is fetched. Cancelling it cancels
            // currentTrackInfoTask with interruption allowed, clears the pending item, and removes
            // the dialog so the next request builds it again.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  // Stop fetching the track info.
                  if (currentTrackInfoTask != null) {
                     currentTrackInfoTask.cancel(true);
                     currentTrackInfoTask = null;
                     currentTrackInfoAudioItem = null;
                     removeDialog(STATUS_DIALOG);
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


   /**
    * Fills the track info dialog, or starts fetching the track info when the progress dialog shows.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each of the artist, album, year, shoutcast and description sections consists of a heading,
      // a divider line and a text view; all three are made visible when the matching field is
      // non-empty and set to GONE otherwise, so empty sections take no space.
      if (id == TRACKINFO_DIALOG) {
         if (showingTrackInfo && (trackInfoView != null)) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               // A missing or empty title falls back to R.string.track_has_no_title rather than
               // hiding the title row.
               titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                     : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Restore the saved scroll position.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  // Posting defers the scroll until after the view has been laid out with the new
                  // description text. trackInfoScroll is the offset restored from saved state, or
                  // 0 for a freshly shown dialog.
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScroll);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == STATUS_DIALOG) {
         // Preparing the status dialog starts the fetch for currentTrackInfoAudioItem, which
         // CM_TRACK_INFO sets before showDialog and onCreate restores after recreation.
         AudioItem audioItem = currentTrackInfoAudioItem;
         if (audioItem != null) {
            // Live streams fetch through MediaListeners unless isNewTrackInfo rejects the uri,
            // that is, when the uri is null or equals lastBad7Html; then the dialog is shown at
            // once with PlaybackResult.empty(), which showTrackInfo treats as having no stream
            // data.
            if (audioItem.type.isLiveStream()) {
               if (isNewTrackInfo(audioItem.uri)) {
                  currentTrackInfoAudioItem = audioItem;
                  Podcast_1586717375_dabaf3fb61$15 listener = new Podcast_1586717375_dabaf3fb61$15(this, audioItem);
                  MediaListeners task = new MediaListeners(listener);
                  currentTrackInfoTask = task;
                  task.execute(new String[]{audioItem.uri});
                  return;
               }
               showTrackInfo(audioItem, PlaybackResult.empty());
               return;
            }
            currentTrackInfoAudioItem = audioItem;
            Podcast_1586717375_dabaf3fb61$16 listener = new Podcast_1586717375_dabaf3fb61$16(this, audioItem);
            // Other items are described by an AssetInfoTask when they are assets and by a
            // CoverArtTask over the uri otherwise; both report to the same listener built from
            // this activity and the item.
            if (audioItem.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(listener);
               currentTrackInfoTask = task;
               try {
                  String itemUri = audioItem.uri;
                  String folder = playlist.folder;
                  // Assets sit under the playlist folder when it is non-empty: folder "audio" and
                  // uri "ep1.mp3" open "audio/ep1.mp3", while an empty or null folder opens
                  // "ep1.mp3".
                  String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + itemUri : itemUri;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  currentTrackInfoTask = null;
                  currentTrackInfoAudioItem = null;
                  if (handler != null) {
                     handler.post(new Podcast_1586717375_dabaf3fb61$17(this, audioItem));
                  }
                  return;
               }
            }
            CoverArtTask task = new CoverArtTask(listener);
            currentTrackInfoTask = task;
            task.execute(new String[]{audioItem.uri});
            return;
         }
         // With no item to describe, a runnable is posted to the handler and the failure is
         // reported to analytics.
         if (handler != null) {
            handler.post(new Podcast_1586717375_dabaf3fb61$18(this));
         }
         Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
      }
   }

   /**
    * Save the current instance state.
    *
    * @param savedInstanceState
    * @see #onRestoreInstanceState(android.os.Bundle)
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Item whose track info is being fetched.
      if (currentTrackInfoAudioItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", currentTrackInfoAudioItem);
      }

      // lastBad7Html is carried across recreation, so a uri stored there still skips the fetch in
      // onPrepareDialog after a rotation.
      savedInstanceState.putString("LastBad7Html", lastBad7Html);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing; otherwise
      // no TrackInfoScrollY key is written and onCreate restores 0.
      if (showingTrackInfo && (trackInfoView != null)) {
         View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
         if (trackInfoScrollView != null) {
            trackInfoScroll = trackInfoScrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScroll);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      // The refresh state is saved so the recreated menu shows the refresh item again and resumes
      // its progress display if a request was waiting for the item.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Do the final clean-up of resources.
    */
   @Override
   public void onDestroy() {
      // If there are any pending tasks, cancel them.
      if (currentTrackInfoTask != null) {
         // Any running track info fetch is cancelled with interruption allowed before the
         // references to it, its item and the audio service are dropped.
         currentTrackInfoTask.cancel(true);
         currentTrackInfoTask = null;
      }
      currentTrackInfoAudioItem = null;

      audioService = null;

      super.onDestroy();
   }



   /**
    * Handle actions from the Options Menu.
    *
    * @param item The item that was selected.
    * @return Returns true if the item was handled.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Cases either act and set handled themselves, or set intent, which is started after the
      // switch and then counts as handled; anything left unhandled goes to the base class.
      boolean handled = false;
      Intent intent = null;
      switch (item.getItemId()) {
         case R.id.share: {
            String shareString = "";
            // While the service is active the share text is its now-playing text, skipped when it
            // equals R.string.no_track, followed by a space and the current item's uri. Otherwise
            // it is buildTrackLabel of the playlist's current item, when the playlist has one.
            if ((audioService != null) && audioService.isActive()) {
               String nowPlaying = audioService.getNowPlayingText();
               if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                     (!nowPlaying.equals(getString(R.string.no_track)))) {
                  shareString = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null) {
                  if (shareString.length() > 0) {
                     shareString += " ";
                  }
                  shareString += audioItem.uri;
               }
            } else {
               if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                  shareString = buildTrackLabel(playlist.getCurrentItem());
               }
            }
            // With nothing to describe, the text wraps AdSlotResolver.getName for the themeIndex
            // resolved in onCreate in the same listening_to string.
            if (shareString.length() == 0) {
               shareString = getString(R.string.listening_to, AdSlotResolver.getName(this, themeIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(sendIntent);
            handled = true;
            break;
         }

         case R.id.preferences: {
            intent = new Intent(this, PodcastPreferences.class);
            break;
         }

         case R.id.goto_current_track: {
            boolean validTrack = false;
            int trackIndex = -1;
            // Repeats the visibility test of onPrepareOptionsMenu: the service must hold this same
            // playlist and its current index must not be -1. Failing that, a toast is shown and
            // the item counts as handled.
            if ((audioService != null) && (playlist != null)) {
               boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
               trackIndex = playlist.getCurrentIndex();
               if (samePlaylist && (trackIndex != -1)) {
                  validTrack = true;
               }
            }
            if (!validTrack) {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               handled = true;
            } else {
               intent = new Intent(this, Podcast_1586717375_dabaf3fb61_Episode.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.putExtra("TRACK_INDEX", trackIndex);
               // The playlist reaches the episode screen through the manager's setCurrentPlaylist,
               // not through the intent, which carries only TRACK_INDEX; this runs before the
               // intent is started after the switch.
               Podcast_1586717375_dabaf3fb61_PlaylistManager.setCurrentPlaylist(playlist);
            }
            break;
         }

         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SHUFFLE;
            break;
         }

         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         }

         // The repeat menu items require a playlist and change the mode without a toast; with no
         // playlist they stay unhandled and fall through to the base class.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
               setRepeatMode(newMode, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(newMode, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_all: {
            if (playlist != null) {
               Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(newMode, null);
               handled = true;
            }
            break;
         }

         case R.id.refresh: {
            // The list position is saved first because requestExpandPlaylist leads to a new
            // playlist, and setupAdapter restores this saved position when the expanded playlist
            // arrives.
            saveScrollPosition();
            requestExpandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586717375_dabaf3fb61");
            Analytics.trackEvent("Podcast", "Refresh", null);
            handled = true;
            break;
         }

         // Stop counts as handled even when the service is not bound and no intent is sent.
         case R.id.stop: {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         }

         default: {
            break;
         }
      }
      if (intent != null) {
         startActivity(intent);
         handled = true;
      }
      return handled || (super.onOptionsItemSelected(item));
   }



   /**
    * Opens the episode screen for a track.
    * @param trackIndex The position of the track in the playlist.
    */
   @Override
   public final void onItemClick(int trackIndex) {
      // Negative indexes are ignored; RecyclerView uses -1 for a row with no position.
      if (trackIndex < 0) {
         return;
      }
      Intent intent = new Intent(this, Podcast_1586717375_dabaf3fb61_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", trackIndex);
      Podcast_1586717375_dabaf3fb61_PlaylistManager.setCurrentPlaylist(playlist);
      // The episode screen is opened through AdLoader.showInterstitial with an ActivityLauncher
      // wrapping the intent, so the start goes through the ad loader rather than a direct
      // startActivity.
      AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
   }


   /**
    * Populates the context menu with the items that apply to the selected track.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
      // Do nothing if the playlist or track is bad.
      if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            // The menu header is the track's title, or a generic context menu title when the
            // playlist returns no item.
            menu.setHeaderTitle(item.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Entries that depend on cache state are added only once the cache service is bound;
         // before that only Share can appear.
         if(audioCacheService != null) {
            // Configure the context menu based on the selected track.
            if ((item != null) && item.isRemote() && (!item.isLocalFile())
                  && (!audioCacheService.isDownloaded(item.uri))) {
                  // Remote items not yet downloaded get download entries only when downloadEnabled
                  // is set and their cache state is none of QUEUED, DOWNLOADING, DOWNLOADED or
                  // PLAYING; Download and play is further left out while the item is STREAMING.
                  if (downloadEnabled) {
                     boolean itemCanCache = false;
                     String itemUri = item.uri;
                     CacheItem.CacheState state;
                     if ((audioCacheService != null) &&
                           ((state = audioCacheService.getStatus(itemUri)) != CacheItem.CacheState.QUEUED)
                           && (state != CacheItem.CacheState.DOWNLOADING)
                           && (state != CacheItem.CacheState.DOWNLOADED)
                           && (state != CacheItem.CacheState.PLAYING)) {
                        itemCanCache = true;
                     } else {
                        itemCanCache = false;
                     }

                     if (itemCanCache) {
                           // Add the "download and play" context menu item.
                           if (audioCacheService.getStatus(item.uri) !=
                                 CacheItem.CacheState.STREAMING) {
                              menu.add(CM_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                           }
                           // Add the "download" context menu item.
                           menu.add(CM_DOWNLOAD, trackIndex, 0,
                                 R.string.audio_context_menu_download);
                     }
                  }

                  // Cancel download appears only while the cache reports DOWNLOADING for this uri.
                  String itemUri = item.uri;
                  boolean canCancel;
                  if ((audioCacheService != null) &&
                        ((audioCacheService.getStatus(itemUri) ==
                              CacheItem.CacheState.DOWNLOADING))) {
                     canCancel = true;
                  } else {
                     canCancel = false;
                  }

                  if (canCancel) {
                     menu.add(CM_CANCEL_DOWNLOAD, trackIndex, 0,
                           R.string.audio_context_menu_cancel_download);
                  }

                  // Stream is offered unless the item is already streaming, downloading,
                  // downloaded or playing.
                  boolean itemCanStream = false;
                  String itemUri2 = item.uri;
                  CacheItem.CacheState state2;
                  if ((audioCacheService != null) &&
                        ((state2 = audioCacheService.getStatus(itemUri2)) != CacheItem.CacheState.STREAMING)
                        && (state2 != CacheItem.CacheState.DOWNLOADING)
                        && (state2 != CacheItem.CacheState.DOWNLOADED)
                        && (state2 != CacheItem.CacheState.PLAYING)) {
                     itemCanStream = true;
                  } else {
                     itemCanStream = false;
                  }
                  if (itemCanStream) {
                     // Add the "stream" context menu item.
                     menu.add(CM_STREAM, trackIndex, 0,
                           R.string.audio_context_menu_stream);
                  }

                  // Add the "pause" context menu item.
                  boolean playing = false;
                  // playing means the service holds this playlist and this row is its current
                  // track. Pause then also needs the service to be playing, Stop needs it playing
                  // or paused, and Rewind uses the live player position for that track but the
                  // cache's saved progress for any other track.
                  if (audioService != null){
                     playing = playlist.isSameAs(audioService.getPlaylist());
                  }
                  if (playing) {
                     playing = playlist.isCurrent(trackIndex);
                  }


                  if (playing && audioService.isPlaying()) {
                     menu.add(CM_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                  }

                  // Add the "stop" and "rewind" context menu items
                  if ((playing) && (audioService.isPlaying() || audioService.isPaused())) {
                     // Add the "stop" context menu item.
                     menu.add(CM_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

                     // Add the "rewind" context menu item.
                     if ((audioService != null) && audioService.getPosition() > 0) {
                        menu.add(CM_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                     }
                  } else {
                     // Add the "rewind" context menu item.
                     if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CM_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                     }
                  }

            } else {
               // For a local or downloaded item, the playback entries come from
               // playlist.state rather than from the service.
               boolean possiblyPlaying;
               // Same test as the remote branch: the service must hold this playlist and this row
               // must be its current track.
               if(audioService != null) {
                  possiblyPlaying = playlist.isSameAs(audioService.getPlaylist());
               } else {
                  possiblyPlaying = false;
               }
               if (possiblyPlaying) {
                  possiblyPlaying = playlist.isCurrent(trackIndex);
               }
               // This branch reads the playlist's own state: Play is hidden only when this row is
               // current and Playing, Pause shows for Playing or Preparing, and Stop for any state
               // other than Stopped.
               AudioService.PlaybackState possibleState = playlist.state;
               // Add the "play" context menu item.
               if (!(possiblyPlaying && (possibleState == AudioService.PlaybackState.Playing))) {
                  menu.add(CM_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
               }

               if (possiblyPlaying) {
                  // Add the "pause" context menu item.
                  if ((possibleState == AudioService.PlaybackState.Playing)
                        || (possibleState == AudioService.PlaybackState.Preparing)) {
                     menu.add(CM_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                  }
                  // Add the "stop" context menu item.
                  if (possibleState != AudioService.PlaybackState.Stopped) {
                     menu.add(CM_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                  }
                  // Add the "rewind" context menu item.
                  if ((audioService != null) && audioService.getPosition() > 0) {
                     menu.add(CM_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                  }
               } else {
                  // Add the "rewind" context menu item.
                  if (audioCacheService.getProgress(item.uri) > 0) {
                     menu.add(CM_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                  }
               }
               // Add the "delete" context menu item.
               if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                  // Delete is offered only for items the cache reports as downloaded.
                  menu.add(CM_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
               }
            }
         }
         // Add the share context menu item if possible.
         if (canShare) {
            // Share depends only on canShare, not on the cache service or the item's state.
            menu.add(CM_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   // 2 = Track Info, 3 = progress while getting the track info
   static final int TRACKINFO_DIALOG = 2;
   static final int STATUS_DIALOG = 3;

   /**
    * These ids serve as permission request codes in onRequestPermissionsResult and as keys that
    * retryPendingRingtone maps to RingtoneManager types.
    */
   static final int SET_RINGTONE_REQUEST = 1;
   static final int SET_NOTIFICATION_REQUEST = 2;
   static final int SET_ALARM_REQUEST = 3;

   // This is a reference to the audio item whose track info is being fetched.
   AudioItem currentTrackInfoAudioItem;

   // This is the view that displays the track info.
   View trackInfoView;

   // Text fields from the track info dialog.
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the description in pixels, saved under TrackInfoScrollY and applied after
    * layout by onPrepareDialog.
    */
   int trackInfoScroll;

   // This is the track info AsyncTask.
   MetadataFetchTask currentTrackInfoTask;

   // Last invalid track info HTML.
   volatile String lastBad7Html;

   /** Clears the running track-info fetch and its pending item ($16, $17). */
   void stopTrackInfoLoading() {
      currentTrackInfoTask = null;
      currentTrackInfoAudioItem = null;
   }

   /** Drops the track-info dialog so the next showDialog builds it afresh ($16, $17). */
   void removeTrackInfoDialog() {
      removeDialog(TRACKINFO_DIALOG);
   }

   /** Resets the track-info dialog scroll; despite its name it does not touch playback. */
   void playPauseAudio() {
      trackInfoScroll = 0;
   }

   // Display the track info dialog with the retrieved metadata.
   void showTrackInfo(final AudioItem audioItem, final PlaybackResult metadata) {
      // The fetch fields are cleared on the calling thread, while the dialog work is posted to
      // handler, which belongs to the thread that built the activity, so this can be called from
      // task callbacks.
      currentTrackInfoTask = null;
      currentTrackInfoAudioItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Dismiss the progress dialog.
               removeDialog(STATUS_DIALOG);

               // Fill in the track info fields.
               final String newLine = System.getProperty("line.separator");
               String shoutcastString;
               if ((metadata != null) && (metadata != PlaybackResult.empty())) {
                  // Format the shoutcast data into a user-friendly string.
                  trackInfoTitle = audioItem.title;
                  // With stream data, the stream title goes two line separators below the item's
                  // title, and the shoutcast text lists online or offline status (status not 0
                  // counts as online), current and unique listeners, peak listeners, maximum
                  // listeners and bitrate, one per line.
                  if (metadata.getStreamTitle().length() > 0) {
                     trackInfoTitle += newLine + newLine + metadata.getStreamTitle();
                  }
                  shoutcastString = getString(metadata.status != 0 ? R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                  shoutcastString += newLine + getString(
                        R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                  shoutcastString += newLine + getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners);
                  shoutcastString += newLine + getString(R.string.metadata_max_listeners,
                        metadata.maxListeners);
                  shoutcastString += newLine + getString(R.string.metadata_bitrate,
                        metadata.bitrate);
               } else {
                  trackInfoTitle = audioItem.title;
                  shoutcastString = "";
               }
               trackInfoShoutcast = shoutcastString;
               // Artist, album and year are blanked here, so onPrepareDialog hides those sections
               // whatever the item holds; only the title, the shoutcast text and the item's
               // description can appear.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               // The dialog opens at the top, and showingTrackInfo must be true before showDialog
               // because onPrepareDialog fills the view only while it is set.
               trackInfoScroll = 0;
               showingTrackInfo = true;
               showDialog(TRACKINFO_DIALOG);
               // The analytics label records whether the uri passed isNewTrackInfo at the time the
               // dialog was shown.
               Analytics.trackEvent("Podcast", "Show Track Info",
                     (isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html"));
            }
         });
      }
   }


   /**
    * Reacts to the cache broadcasts registered in onStart: status changes redraw the list, a
    * reloaded cache file triggers a new sync, a deleted track from this playlist and any non-empty
    * error message show toasts.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      public AudioCacheServiceReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The intent indicates the status of a cache service item was changed.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // The intent indicates an audio item has been downloaded or is already in the cache.
            String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)
                  && (playlist != null)) {
               playlist.indexOf(fromUri);
            }

         } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
            // The intent indicates the contents of an audio item have been deleted from the cache.
            String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)
                  && (playlist != null)
                  && (playlist.indexOf(fromUri) != -1)) {
               Toast.makeText(Podcast_1586717375_dabaf3fb61.this,
                     R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }

         } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
            // The intent indicates a cache file has been reloaded.
            String filename = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
            // Only reloads of the two files this activity selects and merges in cacheConnection
            // count; broadcasts naming any other file are ignored.
            if ((filename != null) &&
                  (filename.equals(CACHE_FILENAME) || filename.equals(MERGE_CACHE_FILENAME))) {

               // Recheck the cache status of every item in the playlist.
               cacheSyncTask = new CacheSyncTask();
               if (cacheSyncTask != null) {
                  cacheSyncTask.execute();
               }

               // Tell the list adapter to update all information about each cache status.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }

         } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            // The intent indicates the download of an audio item has been cancelled.

         } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
            // The intent indicates an audio caching error has occurred.
            String errorMessage = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
               Toast.makeText(Podcast_1586717375_dabaf3fb61.this, errorMessage,
                     Toast.LENGTH_LONG).show();
            }
         }
      }
   }


   /**
    * These constants are needed to identify the context menu groups.
    */
   private static final int CM_SET_RINGTONE = 1;
   private static final int CM_SET_NOTIFICATION = 2;
   private static final int CM_SET_ALARM = 3;
   private static final int CM_SHARE = 4;
   private static final int CM_TRACK_INFO = 6;

   /**
    * Groups 11 to 19 are the playback and cache entries that onCreateItemContextMenu adds; each is
    * added with the track index as its item id.
    */
   private static final int CM_DOWNLOAD_AND_PLAY = 11;
   private static final int CM_DOWNLOAD = 12;
   private static final int CM_CANCEL_DOWNLOAD = 13;
   private static final int CM_STREAM = 14;
   private static final int CM_PLAY = 15;
   private static final int CM_PAUSE = 16;
   private static final int CM_STOP = 17;
   private static final int CM_REWIND = 18;
   private static final int CM_DELETE = 19;

   /**
    * This handles clicks on context menu items
    *
    * @param item The MenuItem that was selected.
    * @return true if this action was handled.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track index set in onCreateItemContextMenu, not an action.
      int currentTrack = item.getItemId();
      // An item id of -1 carries no track, so it is left to the base class.
      if (currentTrack != -1) {
         int group = item.getGroupId();
         switch (group) {
            case CM_TRACK_INFO: {
               // Show a progress dialog while the track info is fetched.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(currentTrack);
                  if (audioItem != null) {
                     // The item is stored before showDialog because preparing STATUS_DIALOG reads
                     // currentTrackInfoAudioItem to decide which fetch to start.
                     currentTrackInfoAudioItem = audioItem;
                     showDialog(STATUS_DIALOG);
                  }
               }
               break;
            }

            case CM_SHARE: {
               // Handle sharing links to the audio item.
               if (canShare) {
                  // Share builds the same label as buildTrackLabel, falling back to the app-name
                  // text when the label is empty; a missing playlist or item shows a toast and
                  // nothing is sent.
                  Intent shareIntent = null;
                  if (playlist == null) {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  } else {
                     AudioItem audioItem = playlist.getItem(currentTrack);
                     if (audioItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                     } else {
                        String shareString = buildTrackLabel(audioItem);
                        if (shareString.length() == 0) {
                           shareString = getString(R.string.listening_to,
                                 AdSlotResolver.getName(Podcast_1586717375_dabaf3fb61.this, themeIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                     }
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
            }
            break;

            case CM_SET_RINGTONE: {
               // Each ringtone entry checks WRITE_SETTINGS first. With it, retryPendingRingtone
               // moves on to the storage permission and the actual set; without it,
               // requestWriteSettingsPermission sends the user to system settings and
               // onActivityResult resumes the flow.
               if (canSetRingtone) {
                  if (canWriteSettings()) {
                     retryPendingRingtone(SET_RINGTONE_REQUEST, currentTrack);
                  } else{
                     requestWriteSettingsPermission(SET_RINGTONE_REQUEST, currentTrack);
                  }
               }
               break;
            }

            case CM_SET_NOTIFICATION: {
               if (canSetNotification) {
                  if (canWriteSettings()) {
                     retryPendingRingtone(SET_NOTIFICATION_REQUEST, currentTrack);
                  } else {
                     requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, currentTrack);
                  }
               }
               break;
            }

            case CM_SET_ALARM: {
               if (canSetAlarm) {
                  if (canWriteSettings()) {
                     retryPendingRingtone(SET_ALARM_REQUEST, currentTrack);
                  } else{
                     requestWriteSettingsPermission(SET_ALARM_REQUEST, currentTrack);
                  }
               }
               break;
            }

            case CM_DOWNLOAD_AND_PLAY: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(currentTrack);
                  if ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                     // A fresh request code keeps this autoplay PendingIntent apart from those of
                     // earlier downloads, each of which carries its own track index.
                     int autoplayCode = RequestCodes.next();
                     PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
                           currentTrack, audioItem.title, autoplayCode);
                     if (pendingIntent != null) {
                        // With the cache service bound, the download starts directly with the
                        // autoplay PendingIntent; otherwise the same request is sent as a DOWNLOAD
                        // intent with FROM_URI, AUTOPLAY true and AUTOPLAY_INTENT extras.
                        if (audioCacheService != null) {
                           audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                           Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
                           intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT",
                                 pendingIntent);
                           startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast_1586717375_dabaf3fb61");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            }

            case CM_DOWNLOAD: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(currentTrack);
                  if ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                     Intent intent;
                     // A plain download mirrors Download and play with autoplay off: an intent to
                     // the cache service when it is unbound, a direct download call when it is
                     // bound.
                     if (audioCacheService == null) {
                        intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                     } else {
                        intent = null;
                     }
                     if (intent != null) {
                        intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
                        startService(intent);
                     } else if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false);
                     }
                  }
               }
               break;
            }

            case CM_CANCEL_DOWNLOAD: {
               if ((playlist != null) && (audioCacheService != null)) {
                  AudioItem audioItem = playlist.getItem(currentTrack);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }

            case CM_DELETE: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(currentTrack);
                  if (audioItem != null) {
                     // Deletion uses the same split: a DELETE intent when the cache service is
                     // unbound, a direct call when bound; the cache then announces the deletion
                     // through its DELETED broadcast.
                     if (audioCacheService == null) {
                        Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     }
                  }
               }
               break;
            }

            case CM_PLAY:
            case CM_STREAM: {
               // Play and Stream both go through playTrack, which adds the cache's saved progress
               // as a seek position when there is one.
               playTrack(currentTrack);
               analyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast", "Play", "Podcast_1586717375_dabaf3fb61");
               break;
            }

            case CM_PAUSE: {
               // Pause and Stop act only when this row is the service's current track in the same
               // playlist; the service is marked active with player type 2 before the intent is
               // sent.
               boolean possibleTrackSelected = false;
               if ((audioService != null) && (playlist != null)) {
                  possibleTrackSelected = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(currentTrack);
               }
               if (possibleTrackSelected) {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            case CM_STOP: {
               boolean possibleTrackSelected = false;
               if ((audioService != null) && (playlist != null)) {
                  possibleTrackSelected = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(currentTrack);
               }
               if (possibleTrackSelected) {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            case CM_REWIND: {
               // Rewind seeks the live player to 0 when this row is the current track and zeroes
               // the cache's saved progress whenever the cache is bound, then redraws the list if
               // anything changed.
               if ((audioService != null) && (playlist != null)) {
                  boolean changed = false;
                  boolean possibleTrackSelected = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(currentTrack);

                  if (possibleTrackSelected) {
                     audioService.playerType = 2;
                     audioService.setActive(true);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(currentTrack), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.uriAt(currentTrack), 0);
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
            }

            default: {
               // Groups not listed here go to the base class instead of being reported as handled
               // here.
               return super.onContextItemSelected(item);
            }
         }
         // Every listed group reports true, even when a guard inside it skipped the action.
         return true;
      }
      return super.onContextItemSelected(item);
   }



   /**
    * Requests WRITE_SETTINGS permission from the user.
    * @param requestId The ID of the request to set a ringtone
    * @param trackIndex   The track being set as the ringtone
    */
   private void requestWriteSettingsPermission(int requestId, final int trackIndex) {
      // The pending request is stored before the explanation dialog, since the answer arrives
      // later in onActivityResult under request code 50.
      this.pendingPermissionRequest = requestId;
      this.pendingTrackIndex = trackIndex;

      String message = getString(R.string.write_settings_permission_request);

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // OK opens the system write-settings screen for this package; onActivityResult
                  // case 50 then checks canWriteSettings again and resumes through
                  // retryPendingRingtone, while Cancel or dismissal clears the pending request.
                  Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  goToSettings.setData(Uri.parse("package:astral.projection.essentials.dubapps"));
                  startActivityForResult(goToSettings, 50);
                  break;
               default:
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      };

      showPermissionDialog(message, listener, cancelListener);
   }


   /**
    * Sets the selected item as a ringtone, notification sound or alarm sound.
    * @param trackIndex   The position number of the selected item.
    * @param type   The RingtoneManager type to set.
    */
   private void setAsRingtone(int trackIndex, int type) {
      // Checks run in order: external storage mounted, playlist present, valid index with an item,
      // not a live stream, and a phone radio for TYPE_RINGTONE; each failure shows its own toast,
      // and only when all pass does SetRingtoneService get the item, the playlist folder and the
      // type.
      if (externalStorageMounted()) {
         AudioItem audioItem = null;
         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(Podcast_1586717375_dabaf3fb61.this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
               } else if (!hasPhoneCapability() && (type == RingtoneManager.TYPE_RINGTONE)) {
                  // Devices without telephony can still set notification and alarm sounds; only
                  // the ringtone type is refused here.
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            } else {
               Toast.makeText(Podcast_1586717375_dabaf3fb61.this,
                     R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Podcast_1586717375_dabaf3fb61.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Podcast_1586717375_dabaf3fb61.this,
               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
               Toast.LENGTH_LONG).show();
      }
   }


   /**
    * Gets the localized name of a ringtone type.
    * @param type The type of audio to identify.
    * @return The String in the current locale's language.
    */
   private String getRingtoneTypeName(int type) {
      String typeName;
      switch (type) {
         case RingtoneManager.TYPE_ALARM :
            typeName = getString(R.string.alarm_sound);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
         default:
            // Only the three RingtoneManager types used in this class are accepted; any other
            // value throws IllegalArgumentException, so callers pass types from
            // retryPendingRingtone or onRequestPermissionsResult.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return typeName;
   }

   /**
    * Returns the activity type reported to analytics.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   /**
    * Returns the activity title reported to analytics.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast_1586717375_dabaf3fb61_activity_title);
   }


   /**
    * Returns the class names of the parent activities.
    * @return A string array of class names.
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
    * Returns whether the parent activity can be reached from this activity.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }


   private static ParentChecker parentChecker = new ParentChecker();

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Sets the layout of this activity.
    */
   @Override
   protected void setContentView() {
      // audio_main supplies the recycler view that onCreate uses without a null check, plus the
      // title, time and ad views that other methods look up by id.
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Gets the analytics event name.
    */
   private static String analyticsEventName() {
      // Yields "podcast_event" from the lower-cased activity type.
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Called when the activity is first created.
    *
    * @param savedInstanceState Any saved data we are restoring.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast_1586717375_dabaf3fb61_activity_title);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size tells RecyclerView that adapter changes do not change its own size, so
      // notifyDataSetChanged calls do not force it to be remeasured.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);


      // Set when saved state held an item whose track info was being fetched, which makes the
      // playlist load below ignore the file's age.
      boolean trackInfoShowAfterPlaylist = false;
      // themeIndex is resolved once per instance and then reused by both share fallbacks.
      if (themeIndex == -1) {
         themeIndex = AdSlotResolver.resolve(this);
      }

      // Restore the saved state
      if (savedInstanceState != null) {
         // Restored values mirror onSaveInstanceState; a saved status text is written back to the
         // track title view straight away.
         showingTrackInfo =
               savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         currentTrackInfoAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");

         trackInfoShowAfterPlaylist = currentTrackInfoAudioItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Get this activity's Intent and read any auto-play parameters from it.
      Intent intent = getIntent();
      if (intent != null) {
         // AutoPlayTrack names a track to start once both the playlist and the service are ready;
         // onServiceConnected or setupAdapter starts it, whichever first finds both, and resets it
         // to -1.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      // While the manager is already loading or expanding, no new request is sent. The expandable
      // flags are computed only on a fresh start, since a restored instance already has them, and
      // the refresh spinner is shown if expansion is running.
      if (Podcast_1586717375_dabaf3fb61_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID,
                  PLAYLIST_FILENAMES_RES_ID);
         }
         if (Podcast_1586717375_dabaf3fb61_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      } else {
         // Otherwise an expandable playlist is loaded from its saved file, accepting a file up to
         // 24 hours old unless track info must be restored; a non-expandable playlist is built
         // right here from the four resource arrays and shown at once.
         playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID,
               PLAYLIST_FILENAMES_RES_ID);
         if (playlistExpandable) {
            refreshNeeded = true;
            loadPlaylistIfStale(showingTrackInfo || trackInfoShowAfterPlaylist ?
                  0L : 24 * 60 * 60 * 1000L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Podcast_1586717375_dabaf3fb61/podcast_playlist_6";
            Playlist.PlaylistExpander builder = expander.withTracks(
                        this, PLAYLIST_FILENAMES_RES_ID,
                        PLAYLIST_TITLES_RES_ID,
                        PLAYLIST_DESCRIPTIONS_RES_ID,
                        PLAYLIST_TRACK_TYPES_RES_ID);
            builder.sourceType = PLAYLIST_EXPANSION_MODE;
            builder.shuffleMode = resolveShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;

            // The episode activity class name stored on the playlist matches the one
            // requestExpandPlaylist sets, so playlists from both paths point at the same episode
            // screen.
            builder.activityClassName = "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61_Episode";
            playlist = builder.build();
            setupAdapter();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load the content ad into the layout.
      LinearLayout topContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, topContentAdLayout);

      // Cache the current rotation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
      // lastRotation stays -1 when no default display is returned.
      if (display != null) {
         lastRotation = display.getRotation();
      }
   }

   private int lastRotation = -1;

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   private void restoreScrollPosition() {
      // Reads the row saved by saveScrollPosition from this activity's private preferences; with
      // nothing saved the list scrolls to row 0.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int trackIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(trackIndex);
         }
      }
   }

   private void saveScrollPosition() {
      if (layoutManager != null) {
         // -1 comes back when no row is fully visible, for example with an empty list or a row
         // taller than the screen, and is stored as 0.
         int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (trackIndex == -1) {
            trackIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", trackIndex);
               if (playlist != null) {
                  // The player state and current track are written alongside the row index;
                  // restoreScrollPosition reads only listIndex.
                  editor.putString("playerState", playlist.state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }


   private ServiceConnection audioConnection = new ServiceConnection() {
      /**
       * Called on the main thread when the audio service is connected.
       */
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The service instance is read from the binder's serviceReference; the rest of the class
         // reaches the service only through this field.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         if (playlist != null && audioService != null) {
            Playlist playlistToUse = audioService.getPlaylist();
            // If the service already holds a non-empty version of this playlist, the activity
            // adopts the service's instance so both share one cursor and state; if the service
            // holds none or an empty one it receives this playlist; a non-empty but different
            // playlist is left alone.
            if (playlistToUse != null && playlistToUse.size() != 0) {
               // Use the service's copy if it is the same playlist.
               if (playlist.isSameAs(playlistToUse)) {
                  playlist = playlistToUse;
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  final AudioListAdapter adapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(playlistToUse);
                  }
               }
            } else {
               // The service has no playlist yet, so hand it this one.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(true);
            }
            // A new sync checks cache states against the service's current track now that the
            // service is known.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
               cacheSyncTask.execute();
            }

            // Pending auto-play is consumed here once and reset, so a later setupAdapter does not
            // start it again.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         // The options menu is rebuilt because Go to current track depends on the service's
         // playlist.
         supportInvalidateOptionsMenu();
      }

      /**
       * Called on the main thread when the audio service is disconnected.
       */
      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };


   private ServiceConnection cacheConnection = new ServiceConnection() {
      /**
       * Called on the main thread when the audio cache service is connected.
       */
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         // The cache service is pointed at CACHE_FILENAME and merges this playlist's own cache
         // file; onStart repeats the same pair when the service is already bound.
         audioCacheService.selectFile(CACHE_FILENAME);
         audioCacheService.loadAndMerge(MERGE_CACHE_FILENAME);
         if ((audioService != null) && (playlist != null)
               && playlist.isSameAs(audioService.getPlaylist())) {
            audioService.setActive(true);
         }
         // The adapter receives the cache control here; it is detached again on disconnect and in
         // onStop.
         AudioListAdapter adapter =
               (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheControl(audioCacheService);
         }
         cacheSyncTask = new CacheSyncTask();
         if (cacheSyncTask != null) {
            cacheSyncTask.execute();
         }
      }

      /**
       * Called on the main thread when the audio cache service is disconnected.
       */
      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheList = null;
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheControl((AudioCacheControl) null);
         }
      }
   };

   /**
    * Called when the activity becomes visible to the user.
    */
   @Override
   public void onStart() {
      super.onStart();
      playerMode = PodcastPreferences.getDefaultPlayMode(this);

      if ((!serviceBound) && (!serviceBindStarted)) {
         // Schedule a service binding.
         serviceBindStarted = true;
         // The audio service is bound with a START action and player type 2; BIND_AUTO_CREATE
         // creates the service if it is not running.
         Intent startIntent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null, this,
               AudioService.class);
         startIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if ((!cacheBound) && (!cacheBindStarted)) {
         // Schedule a download service binding.
         cacheBindStarted = true;
         // The cache service is both started and bound, so it keeps running after onStop unbinds;
         // BIND_IMPORTANT raises its priority while bound.
         Intent startIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null,
               getApplicationContext(), AudioCacheService.class);
         startService(startIntent);
         bindService(
               startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else {
         // When a bind is still pending, file selection waits for cacheConnection; only an already
         // bound service repeats the selection and merge here.
         if (cacheBound && (audioCacheService != null)) {
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(MERGE_CACHE_FILENAME);
         }
      }

      // Create the cache receiver and register it.
      if (cacheReceiver == null) {
         // Each receiver is registered only when its field is null, and onStop unregisters and
         // nulls it, so repeated starts do not register a second copy.
         IntentFilter downloadFilter = new IntentFilter("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
         downloadFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
         downloadFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
         downloadFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
         downloadFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
         downloadFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
         downloadFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
         downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null) {
            localBroadcastManager.registerReceiver(cacheReceiver, downloadFilter);
         }
      }

      if (audioReceiver == null) {
         // The audio receiver covers state, now-playing text, position, track and error
         // broadcasts; it filters out those for other playlists itself.
         IntentFilter audioFilter = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
         audioFilter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
         audioFilter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
         audioFilter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
         }
      }

      // Configure the ringtone receiver.
      if (ringtoneReceiver == null) {
         // Ringtone results from SetRingtoneService are received for both success and error.
         IntentFilter ringtoneFilter =
               new IntentFilter("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("astral.projection.essentials.dubapps.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }


      if (playlistReceiver == null) {
         // Configure the responses to the intents that are expected from the playlist manager.
         IntentFilter playlistFilter = new IntentFilter(
               "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction(
               "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction(
               "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction(
               "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction(
               "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
         }
      }
   }



   /**
    * Saves the playlist if needed, unbinds the services and unregisters the receivers.
    */
   @Override
   public void onStop() {
      super.onStop();

      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && (!Podcast_1586717375_dabaf3fb61_PlaylistManager.isSavingOrExpanding(this))) {
         savePlaylist();
      }

      // The running sync is cancelled; its loops check isCancelled before each track.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || serviceBindStarted) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindStarted = false;
      }

      // The adapter drops its cache control before the cache service is unbound and its field
      // cleared.
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCacheControl((AudioCacheControl) null);
      }

      // requestSave is called while audioCacheService is still set, before the unbind below clears
      // it.
      AudioCacheService.requestSave(this, audioCacheService);
      if (cacheBound || cacheBindStarted) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindStarted = false;
         audioCacheService = null;
      }

      if (cacheReceiver != null) {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // trackTitleView is looked up again by the next setTrackTitle call.
      trackTitleView = null;
      seekBar = null;

      hideRefreshProgress();
   }


   /**
    * Called when the Activity (re-)enters the foreground.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      // On return to an expandable playlist, the manager's stored status decides: EXPANDED
      // triggers a new expansion, SAVED a reload if the saved file is older than 24 hours.
      if (playlistExpandable) {
         AdLoader.resume();
         PlaylistStatus status = Podcast_1586717375_dabaf3fb61_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            requestExpandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(24 * 60 * 60 * 1000L);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
      // The list position is saved on every pause, so returning to or recreating the screen
      // scrolls back to the same row.
      saveScrollPosition();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // retainingInstance is true between this call and the next onPause.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int index) {
      // A color of -1 is ignored and the previous toolbarColor is kept.
      if (color != -1) {
         toolbarColor = color;
      }
   }

   /**
    * Sets the track's title.
    * @param statusText The text to be set.
    */
   private void setTrackTitle(String statusText) {
      // The text is kept in statusText even when the view is missing, so onSaveInstanceState can
      // save it and onCreate can show it again.
      this.statusText = statusText;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(statusText);
      }
   }

   /**
    * Requests a new expansion of the playlist.
    */
   private void requestExpandPlaylist() {
      // The manager receives a newly built template playlist through setCurrentPlaylist and the
      // four resource ids plus the file name as extras, with SAVE_AFTER_EXPANDING set;
      // PlaylistManagerReceiver hides the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING
      // status.
      Intent expandIntent = new Intent(
            "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast_1586717375_dabaf3fb61_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Podcast_1586717375_dabaf3fb61/podcast_playlist_6";

      builder.sourceType = PLAYLIST_EXPANSION_MODE;
      builder.shuffleMode = resolveShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;

      builder.activityClassName = "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61_Episode";

      Podcast_1586717375_dabaf3fb61_PlaylistManager.setCurrentPlaylist(builder.build());

      expandIntent.putExtra(
            "astral.projection.essentials.dubapps.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILENAMES_RES_ID);
      expandIntent.putExtra(
            "astral.projection.essentials.dubapps.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
      expandIntent.putExtra(
            "astral.projection.essentials.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            PLAYLIST_DESCRIPTIONS_RES_ID);
      expandIntent.putExtra(
            "astral.projection.essentials.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            PLAYLIST_TRACK_TYPES_RES_ID);
         expandIntent.putExtra(
               "astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME",
               PLAYLIST_FILENAME);

      expandIntent.putExtra(
            "astral.projection.essentials.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      showRefreshProgress();
   }

   /**
    * Determines whether the app can write system settings.
    * @return True if write settings permission is granted or the device is at an API level lower
    * than 23.
    */
   private boolean canWriteSettings() {
      // WRITE_SETTINGS became a special permission checked at run time from API 23; below that the
      // method reports it as held.
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Starts playing a track of the playlist through the audio service.
    * @param trackIndex The position of the track in the playlist.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         // The cursor moves even when the adapter or service is missing, so the selection changes
         // without playback in that case.
         playlist.setCurrentIndex(trackIndex);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem audioItem;
      if (adapter != null) {
         // The item comes from the adapter, so nothing plays before setupAdapter has attached one.
         audioItem = (AudioItem) adapter.getItem(trackIndex);
      } else {
         audioItem = null;
      }
      if ((audioItem != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
         if (audioCacheService != null) {
            // Resume from the saved position, if any.
            int seekPosition = audioCacheService.getProgress(audioItem.uri);
            if (seekPosition >= 0) {
               intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekPosition);
            }
         }
         startService(intent);
         trackTitleView = null;
         // If the service is not bound yet, the PLAY intent itself is reused to bind, and
         // onServiceConnected then hands over the playlist.
         if (!serviceBound) {
            serviceBindStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Sets up the list adapter and creates a new one if necessary.
    */
   private void setupAdapter() {
      if (recyclerView == null) {
         return;
      }

      // The first call creates the adapter with this activity as its three listeners and whatever
      // cache control is bound, possibly null; later calls swap in the new playlist and attach the
      // cache control when it exists.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
               new AudioListAdapter(this, this, this, playlist, audioCacheService,
                     R.layout.podcast_list_row_podcast_1586717375_dabaf3fb61));
      } else {
         AudioListAdapter adapter =
               (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
               adapter.setCacheControl(audioCacheService);
            }
         }
      }

      restoreScrollPosition();

      if ((playlist != null) && (audioService != null)) {
         // Auto-play here starts only when the service is stopped, or paused on a different
         // playlist, so reopening the screen does not restart a track already playing; the request
         // is cleared either way.
         if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped() || (audioService.isPaused() && !sameList))) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped() || (audioService.isPaused() && !sameList))) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   private boolean autoPlayPending;

   private boolean isPlayingThisPlaylist() {
      // True when the bound service holds a playlist that isSameAs this one; used to route
      // previous and next through the service and to filter AudioServiceReceiver broadcasts.
      return (audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()));
   }

   /*
    * Task to background check cache existence and status.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

      public CacheSyncTask() {
      }

      /**
       * Runs off the UI thread and returns a Boolean saying whether any cache state changed;
       * onPostExecute redraws the list only in that case.
       */
      @Override
      protected Object doInBackground(Object... params) {
         boolean gotUpdate = false;
         // Read once, so onStop clearing the fields or a newly loaded playlist does not affect
         // this run.
         Playlist playlist = Podcast_1586717375_dabaf3fb61.this.playlist;
         AudioService audioService = Podcast_1586717375_dabaf3fb61.this.audioService;
         AudioCacheService audioCacheService = Podcast_1586717375_dabaf3fb61.this.audioCacheService;
         if ((playlist != null) && (audioCacheService != null)) {
            // When storage is not available the file checks are skipped and every downloaded file
            // counts as missing: permanent entries lose permanence and DOWNLOADED entries drop to
            // NONE.
            boolean syncAllowedByPreferences = StorageUtils.isStorageAvailable();
            boolean autoDownloadAllowedByPreferences = StorageUtils.isDownloadAllowed();

            if (audioService != null) {
               boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
               // When another playlist is playing, the comparison item is AudioItem.empty(), so
               // the service's current track is matched only inside its own playlist.
               AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() :
                     AudioItem.empty();
               int size = playlist.size();
               for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                  AudioItem playlistItem = playlist.getItem(i);
                  if (playlistItem != null) {
                     String itemUri = playlistItem.uri;
                     boolean sameItem = playlistItem.matches(currentItem);
                     // For downloaded tracks, a permanent entry whose file vanished loses
                     // permanence, and a DOWNLOADED entry becomes permanent when its file exists
                     // or NONE when it does not.
                     if (audioCacheService.isDownloaded(itemUri)) {
                        // Update the status in the audio cache service.
                        CacheItem diskItem = audioCacheService.getItem(itemUri);
                        if (diskItem.permanent) {
                           // Test if cache files have been deleted.
                           boolean fileIsValid = false;
                           if (syncAllowedByPreferences) {
                              if ((audioCacheService != null) && (diskItem.fileName != null) &&
                                    (diskItem.fileName.length() > 0)) {
                                 if ((new File(audioCacheService.getFilePath(diskItem.fileName))).exists()) {
                                    fileIsValid = true;
                                 }
                              }
                           }
                           if (!fileIsValid) {
                              // The cache file wasn't found.
                              audioCacheService.setPermanent(itemUri, false);
                              gotUpdate = true;
                           }
                        } else if (diskItem.state == CacheItem.CacheState.DOWNLOADED) {
                              boolean fileIsValid = false;
                              if (syncAllowedByPreferences) {
                                 if ((audioCacheService != null) && (diskItem.fileName != null) &&
                                       (diskItem.fileName.length() > 0)) {
                                    if ((new File(audioCacheService.getFilePath(diskItem.fileName))).exists()) {
                                       fileIsValid = true;
                                    }
                                 }
                              }
                              if (fileIsValid) {
                                 audioCacheService.setPermanent(itemUri, true);
                              } else {
                                 audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                              }
                              gotUpdate = true;
                        }
                        CacheItem.CacheState itemCacheState = diskItem.state;
                        // QUEUED items start downloading when auto-download is allowed; otherwise
                        // a PLAYING or STREAMING state left on a track that is not the service's
                        // current track is reset to STOPPED.
                        if ((autoDownloadAllowedByPreferences)
                              && (itemCacheState == CacheItem.CacheState.QUEUED)) {
                           if (playlistItem.isRemote() && (!playlistItem.type.isLiveStream())) {
                              audioCacheService.download(playlistItem.uri, false);
                           }
                        } else {
                           if (((itemCacheState == CacheItem.CacheState.PLAYING)
                                 || (itemCacheState == CacheItem.CacheState.STREAMING))
                                 && ((!playlistIsPlaying) || (!sameItem))) {
                              audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                              gotUpdate = true;
                           }
                        }
                     }
                     // If the item is the active track, make sure its state is correct
                     if (playlistIsPlaying && sameItem) {
                        // The service's current track gets STREAMING or PLAYING while the player
                        // plays and PAUSED while paused; any other player state leaves its cache
                        // state alone.
                        CacheItem.CacheState newState = null;
                        if (audioService.isPlaying()) {
                           newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                 CacheItem.CacheState.PLAYING;
                        } else if (audioService.isPaused()) {
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        if (newState != null) {
                           audioCacheService.setStatus(itemUri, newState);
                           gotUpdate = true;
                        }
                     }
                  }
               }
            } else { // Unbound audio service
               // Without the audio service only the file checks run; play and queue states are
               // left as they are.
               int size = playlist.size();
               for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                  AudioItem playlistItem = playlist.getItem(i);
                  if (playlistItem != null) {
                     String itemUri = playlistItem.uri;
                     if (audioCacheService.isDownloaded(itemUri)) {
                        CacheItem diskItem = audioCacheService.getItem(itemUri);
                        if (diskItem.permanent) {
                              // Check if the cache file still exists.
                              boolean fileIsValid = false;
                              if (syncAllowedByPreferences) {
                                 if ((audioCacheService != null) && (diskItem.fileName != null) &&
                                       (diskItem.fileName.length() > 0)) {
                                    if ((new File(audioCacheService.getFilePath(diskItem.fileName))).exists()) {
                                       fileIsValid = true;
                                    }
                                 }
                              }
                              if (!fileIsValid) {
                                 // The cache file wasn't found.
                                 audioCacheService.setPermanent(itemUri, false);
                                 gotUpdate = true;
                              }
                        } else if (diskItem.state == CacheItem.CacheState.DOWNLOADED) {
                              boolean fileIsValid = false;
                              if (syncAllowedByPreferences) {
                                 if ((audioCacheService != null) && (diskItem.fileName != null) &&
                                       (diskItem.fileName.length() > 0)) {
                                    if ((new File(audioCacheService.getFilePath(diskItem.fileName))).exists()) {
                                       fileIsValid = true;
                                    }
                                 }
                              }
                              if (fileIsValid) {
                                 audioCacheService.setPermanent(itemUri, true);
                              } else {
                                 audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                              }
                              gotUpdate = true;
                        }
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService cacheService = audioCacheService;
         }

         return gotUpdate;
      }

      @Override
      protected void onCancelled() {

      }

      @Override
      protected void onPostExecute(Object result) {
         boolean gotUpdate = (Boolean) result;
         // A cancelled task, or one that found no change, does not redraw.
         if ((!isCancelled()) && gotUpdate && (recyclerView != null)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private CacheSyncTask cacheSyncTask;

   /**
    * Shows the refresh action view.
    */
   private void showRefreshProgress() {
      // If the refresh item exists its action view is expanded now; otherwise progressActive
      // remembers the request for onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressActive = false;
      } else {
         progressActive = true;
      }
   }

   /**
    * Hides the refresh action view.
    */
   private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // progressActive is cleared even with no item, so a later menu build does not show progress
      // that was already finished.
      progressActive = false;
   }

   /**
    * Hands the playlist to the playlist manager and saves it.
    */
   private void savePlaylist() {
      // The playlist itself travels through the manager's static current playlist; the intent
      // carries only the file name.
      Intent saveIntent = new Intent(
            "astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.action.SAVE", null,
            this, Podcast_1586717375_dabaf3fb61_PlaylistManager.class);
      saveIntent.putExtra(
            "astral.projection.essentials.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

      Podcast_1586717375_dabaf3fb61_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Hands a newly loaded playlist to the audio service, keeping the current track and player state.
    * @param newPlaylist The playlist that was loaded.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Acts only with a bound service and a new playlist. If the service's playlist is not equal
      // to the old one but isSameAs the new one, the new cursor follows the service: its index
      // when that entry still matches the current item, else the item's position found by item and
      // then by uri.
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  // A service playlist that is neither equal to the old one nor the same as the
                  // new one is left in place, and the new playlist is not handed over.
                  return;
               }
               int currentTrack = servicePlaylist.getCurrentIndex();
               // Example: the service sits at index -1 while playing ep4.mp3, which is row 5 of
               // the new playlist; indexOf finds 5 and the new cursor is set there, while an index
               // not found stays -1 and leaves the cursor alone.
               if ((currentTrack == -1) ||
                     (!AudioItem.same(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentTrack = newPlaylist.indexOf(currentItem);
                     if (currentTrack == -1) {
                        currentTrack = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     currentTrack = -1;
                  }
               }
               if (newPlaylist.isValidIndex(currentTrack)) {
                  newPlaylist.setCurrentIndex(currentTrack);
               }
            }
            // Whenever the service holds a playlist, the new one copies its playback state before
            // replacing it in the service.
            newPlaylist.state = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   /**
    * LOADED and EXPANDED install the manager's current playlist with the stored repeat mode and
    * the resolved shuffle mode; NOT_LOADED falls back to a new expansion, and an ERROR_EXPANDING
    * status stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      public PlaylistManagerReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action)) {
            // newPlaylistIsActive is decided against the old playlist, before it is replaced: true
            // when the service has no playlist or holds the old one.
            boolean newPlaylistIsActive = false;
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               newPlaylistIsActive = (servicePlaylist == null)
                     || servicePlaylist.isSameAs(playlist);
            }

            // Update the playlist and the service if necessary.
            Playlist.RepeatMode currentRepeat = savedRepeatMode();
            Playlist.ShuffleMode currentShuffle = resolveShuffleMode();
            Playlist loadedPlaylist = Podcast_1586717375_dabaf3fb61_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = currentRepeat;
               playlist.shuffleMode =
                     currentShuffle;
               syncServicePlaylist(playlist);

               // Update the adapter to show the new data.
               setupAdapter();

               // A loaded playlist is saved again at once; the expanded path does not, as
               // requestExpandPlaylist already asks the manager to save after expanding.
               savePlaylist();
               // audioService is non-null here whenever newPlaylistIsActive is true, because the
               // flag starts false and is only set inside the service null check.
               if (newPlaylistIsActive) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }

         } else if ("astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            // The playlist file wasn't found.
            requestExpandPlaylist();

         } else if ("astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            // The playlist has been expanded.
            boolean newPlaylistIsActive = false;
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               newPlaylistIsActive = (servicePlaylist == null)
                     || servicePlaylist.isSameAs(playlist);
            }

            // Update the playlist and the service if necessary.
            Playlist.RepeatMode currentRepeat = savedRepeatMode();
            Playlist.ShuffleMode currentShuffle = resolveShuffleMode();
            Playlist loadedPlaylist = Podcast_1586717375_dabaf3fb61_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = currentRepeat;
               playlist.shuffleMode =
                     currentShuffle;
               syncServicePlaylist(playlist);

               // Update the adapter to show the new data.
               setupAdapter();

               if (newPlaylistIsActive) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            hideRefreshProgress();

         } else if ("astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)) {
         } else if ("astral.projection.essentials.dubapps.Podcast_1586717375_dabaf3fb61.PlaylistManager.broadcast.ERROR"
               .equals(action)) {
            // An error has occurred in the playlist manager.
            String statusName = intent.getStringExtra("astral.projection.essentials.dubapps.PlaylistManager.extra.STATUS");

            if ((statusName != null)) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Each run flips currentTimeView's visibility and then the flag, making the time label blink;
    * it does nothing until currentTimeView has been looked up.
    */
   private final BlinkController timeBlinker = new BlinkController(
         new Runnable() {
            @Override
            public void run() {
               if (currentTimeView != null) {
                  currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                  blinkVisible = !blinkVisible;
               }
            }
         });

   /**
    * Handles receiving information about playback.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      public AudioServiceReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service holds this same playlist, so playback of
         // another playlist does not move this list or its seek bar.
         if (!isPlayingThisPlaylist()){
            return;
         }

         // Handle broadcast intents from the AudioService.
         if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
            String newState = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
            int playerType = intent.getIntExtra(
                  "astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates need the seek bar; the current time label is looked up lazily and
            // its text comes from FormatUtils.formatMillis of the same position.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra(
                     "astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);

               if (currentTimeView == null) {
                  currentTimeView = (TextView) findViewById(R.id.time_current);
               }
               if (currentTimeView != null) {
                  currentTimeView.setText(FormatUtils.formatMillis(seekPosition));
               }
            }
         } else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // The now playing text has changed.
         } else if ("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            // The current track has changed.
         } else if ("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
            // A playback error has occurred.
            String errorString =
                  intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
            if (errorString != null) {
               // Playback errors replace the track title text, which setTrackTitle also keeps in
               // statusText for recreation.
               setTrackTitle(errorString);
            }
         }
      }
   }

   private final Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Polls the service position, showing 0:00 for -1, and reposts itself on the seek bar
         // every 1000 ms while the service is playing; the loop ends once playback stops or the
         // seek bar or service is gone.
         if (audioService != null){
            if (seekBar != null){
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);

                  if (currentTimeView == null) {
                     currentTimeView = (TextView) findViewById(R.id.time_current);
                  }
                  if (currentTimeView != null) {
                     currentTimeView.setText(FormatUtils.formatMillis(seekPosition));
                  }
               } else {
                  seekBar.setProgress(seekPosition);

                  if (currentTimeView == null) {
                     currentTimeView = (TextView) findViewById(R.id.time_current);
                  }
                  if (currentTimeView != null) {
                     currentTimeView.setText("0:00");
                  }
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   public class SetRingtoneReceiver extends BroadcastReceiver {

      public SetRingtoneReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         // Handle broadcast intents from the SetRingtoneService.
         String action = intent.getAction();
         if ("astral.projection.essentials.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // The audio item has been set as a ringtone, notification or alarm sound.

         } else if ("astral.projection.essentials.dubapps.SetRingtoneService.ERROR".equals(action)) {
            // Setting the ringtone failed.
         }
      }
   }

   // Returns whether the track is not the one whose track info last failed.
   private boolean isNewTrackInfo(String trackUri) {
      // A null uri counts as not new, so it also takes the no-fetch path in onPrepareDialog.
      return (trackUri != null) && !trackUri.equals(lastBad7Html);
   }

   private boolean hasPhoneCapability() {
      TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as phone-capable, so only a device reporting
      // PHONE_TYPE_NONE is refused ringtones.
      boolean hasPhoneCapability =
            (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      return hasPhoneCapability;
   }

   private static boolean downloadEnabled;

   // Returns the repeat mode stored by setRepeatMode, or OFF if none is stored.
   private Playlist.RepeatMode savedRepeatMode() {
      SharedPreferences prefs = getSharedPreferences("astral.projection.essentials.dubapps.SoundBoardActivity", MODE_PRIVATE);
      try {
         // Falls back to OFF also when the stored name is not a RepeatMode constant, which valueOf
         // signals by throwing.
         return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } catch (IllegalArgumentException e) {
         return Playlist.RepeatMode.OFF;
      }
   }

   /**
    * Returns the shuffle mode to use for the playlist.
    */
   private Playlist.ShuffleMode resolveShuffleMode() {
      Playlist.ShuffleMode returnValue = Playlist.ShuffleMode.SEQUENTIAL;
      if (returnValue == null) {
         if (playlist != null) {
            returnValue = playlist.shuffleMode;
         } else if (audioService != null) {
            returnValue = audioService.getShuffleMode();
         } else {
            returnValue = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return returnValue;
   }

   private static boolean externalStorageMounted() {
      // Only MEDIA_MOUNTED passes; a read-only mount fails the check.
      boolean returnValue = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      return returnValue;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      // The request code is the SET_* id passed to requestPermissions; a grant applies the
      // matching type to pendingTrackIndex, while a refusal or an empty result from a cancelled
      // prompt does nothing.
      switch (requestCode) {
         case SET_RINGTONE_REQUEST: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                  && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case SET_NOTIFICATION_REQUEST: {
            if ((grantResults.length > 0)
                  && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case SET_ALARM_REQUEST: {
            if ((grantResults.length > 0)
                  && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      // The pending fields are cleared after every answer, including request codes passed on to
      // the base class.
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         // Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
         // Its result code is ignored and canWriteSettings is checked instead, then the pending
         // ringtone request resumes or is dropped.
         case 50: {
            if (canWriteSettings()) {
               if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                  retryPendingRingtone(pendingPermissionRequest, pendingTrackIndex);
               }
            } else {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }



}

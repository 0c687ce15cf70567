/*
 * Android service that owns the audio cache map in use, starts download, save, load and update
 * workers by intent, and turns their local broadcasts into its own status, download, delete, error
 * and load broadcasts. A download goes from startDownload to FileDownloader, whose results reach
 * FileDownloaderReceiver. Downloads recorded for another cache file are passed to
 * AudioCacheUpdater, whose results reach AudioCacheUpdaterReceiver. Saves and loads go through
 * AudioCacheSaver and AudioCacheLoader, whose intents carry a cache file name rather than the map,
 * so maps travel through the static cacheMaps registry. onCreate must run before any command,
 * because it obtains the broadcast manager and registers the receivers.
 */
package astral.projection.essentials.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
  /**
   * Set in onCreate. Every broadcast this class sends and every receiver it registers goes through
   * it, so none of the broadcasting methods work before onCreate.
   */
  LocalBroadcastManager broadcastManager;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Name of the cache file whose save is in flight, or "" when none. startSaver refuses to start a
   * second save of the same name, and AudioCacheSaverReceiver ignores results whose FILENAME
   * differs from it.
   */
  private String savingFile;
  /**
   * Name of the cache file whose plain load is in flight, or "" when none. loadFile uses it to
   * drop repeat requests, and the loader receiver uses it to ignore results for other names.
   */
  private String loadingFile;
  /**
   * Stamped by every status change and by a finished merge. hasUnsavedChanges compares it with
   * lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Taken when a save starts and copied to lastSaveTime when that save succeeds. A change made
   * during the save still counts as unsaved: if the save starts at 1000, a change lands at 1500
   * and SAVED arrives, lastSaveTime becomes 1000, which is less than 1500.
   */
  private long saveStartTime;
  /**
   * Name of the cache file that currentCache belongs to, or "" before one is selected.
   * startDownload sends it as AUDIO_CACHE_FILENAME, which lets the downloader receiver tell
   * results for this file apart from results for other files.
   */
  private String currentFile = "";
  /**
   * Name of a load waiting for the running save to end. When it is non-empty, the saver receiver
   * calls loadFile on it after any save outcome. loadFile and the plain-load handler clear it when
   * it matches the file they handle.
   */
  private String queuedFile = "";
  /**
   * Turns the map's delete result into a DELETED broadcast on success, or into an ERROR broadcast
   * carrying a formatted message otherwise. It is attached to every map the service makes current.
   */
  private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
  {
    @Override
    public final void onFileDeleted(String uri, String filePath, boolean result)
    {
      if (result == true)
      {
        broadcastDeleted(uri, filePath);
      }
      else
      {
        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };
  /**
   * Each change stamps lastChangeTime, which makes hasUnsavedChanges true so the next
   * saveIfChanged writes the map. The state is then re-broadcast by enum name together with the
   * uri. The optional statusListener is called after the broadcast.
   */
  private AudioCacheControl.StatusListener cacheStatusListener = new AudioCacheControl.StatusListener()
  {
    @Override
    public final void onStatusChanged(String uri, CacheItem.CacheState state)
    {
      lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("astral.projection.essentials.dubapps.extra.STATUS", state.name());
      intent.putExtra("astral.projection.essentials.dubapps.extra.FILE", uri);
      broadcastManager.sendBroadcast(intent);

      if (statusListener != null)
      {
        statusListener.onStatusChanged(uri, state);
      }
    }
  };
  /**
   * Built here with the delete listener. onCreate attaches the status listener. onDestroy sets
   * this field to null, which is why the public getters fall back to defaults when it is null.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
  /**
   * Count of foreground holds. startDownload adds one per attempt. Holds are given back when a
   * pending download ends or when no download is started, and the count is clamped at zero.
   * Reaching zero saves the cache and removes the notification. Example: two downloads give 2; the
   * first finishing gives 1 and the notification stays; the second gives 0, which saves the cache
   * and stops foreground mode.
   */
  private int activeNotifications;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Optional extra listener, called by cacheStatusListener after each STATUS_CHANGE broadcast when
   * it is non-null.
   */
  private AudioCacheControl.StatusListener statusListener;
  /**
   * Uris whose downloads are counted in activeNotifications. The field is set back to null
   * whenever a removal empties the set, so readers must check for null, as isDownloading does.
   */
  private Set<String> pendingDownloads;

  /**
   * Registry keyed by cache file name, created on first put as a ConcurrentHashMap. Because it is
   * static, entries outlive a service instance and are shared with the workers that are given only
   * a file name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Size argument handed to every AudioCacheMap this class creates.
   */
  static int defaultCacheSize() { return 1024; }

  /**
   * Preferences file that holds the persistent "notfound_" flags written by markNotFound.
   */
  private static final String SHARED_PREFS_FILENAME = "AudioCacheService";

  /**
   * Every call counts one hold and posts the notification under the same id, so repeated calls
   * update a single foreground notification instead of stacking new ones.
   */
  private void startForegroundNotification(Notification notification)
  {
    activeNotifications++;

    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Gives back the hold taken by startForegroundNotification for a download that was not started.
   */
  private void releaseForegroundHold()
  {
    activeNotifications--;

    // Clamping at zero keeps an extra release from pushing the count negative, which would
    // otherwise let later downloads end without stopping foreground mode.
    if (activeNotifications <= 0)
    {
      activeNotifications = 0;

      stopForeground(true);
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // The builder posts to channel "audio_cache", and from API 26 a notification needs that
    // channel to exist. The channel is set to low importance, with no badge, lights or vibration,
    // and hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a null map or the shared EMPTY map with a fresh one, so the listener set below goes
    // onto a map owned by this service.
    if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
    {
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    currentCache.statusListener = cacheStatusListener;

    // Each receiver is registered only while its field is null. onDestroy unregisters it and sets
    // the field back to null, so registrations stay paired.
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS");
      filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED");
      filter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null)
      {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null)
      {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Resetting the name means no earlier save name can match an incoming SAVED result.
        savingFile = "";
      }
    }

    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null)
      {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver!= null)
    {
      this.broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Runs after the receivers are unregistered and after savingFile is cleared. The saver
    // therefore starts even if a save of the same name was in flight, but this instance no longer
    // reacts to its result.
    saveIfChanged();

    // The map may stay reachable through the static registry, so its listeners are detached so
    // that it stops calling into this destroyed service.
    if (currentCache != null)
    {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;

    super.onDestroy();
  }

  /**
   * Saves directly on a live instance. Otherwise it starts the service with ONLY_IF_CHANGED and no
   * file name. A newly created instance has currentFile "" and both timestamps at 0, so
   * hasUnsavedChanges is false and nothing is written.
   */
  static void requestSave(Context context, AudioCacheService service)
  {
    if (service != null)
    {
      service.saveIfChanged();
    }
    else
    {
      Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.SAVE_CACHE", null,
          context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("astral.projection.essentials.dubapps.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * A null or empty name is ignored. A null map removes the entry for that name, and a non-null
   * map replaces any earlier entry.
   */
  public static void putCacheMap(String filePath, AudioCacheMap map)
  {
    if ((filePath != null) && (filePath.length() > 0))
    {
      if (cacheMaps == null)
      {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }

      if (cacheMaps != null)
      {
        if (map != null)
        {
          cacheMaps.put(filePath, map);
        }
        else
        {
          cacheMaps.remove(filePath);
        }
      }
    }
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Dispatches on the intent action. Unknown actions and the START and SET_ITEM actions do
   * nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();

    if (action.equals("astral.projection.essentials.dubapps.AudioCache.action.START"))
    {
      // do nothing (no-op)
    }
    else if (action.equals("astral.projection.essentials.dubapps.AudioCache.action.SAVE_CACHE"))
    {
      // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
      // receives an empty name and does nothing.
      String saveFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");

      if (((saveFilePath == null) || (saveFilePath.length() == 0)) &&
        (currentFile != null) && (currentFile.length() > 0))
      {
        saveFilePath = currentFile;
      }

      // With ONLY_IF_CHANGED the save runs only when a change is newer than the last completed
      // save. Without it the save runs unconditionally.
      boolean mustBeModified = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.ONLY_IF_CHANGED", false);

      if (!mustBeModified || this.hasUnsavedChanges())
      {
        saveFile(saveFilePath);
      }
    }
    else if (action.equals("astral.projection.essentials.dubapps.AudioCache.action.LOAD_CACHE"))
    {
      // Uses the same fallback to currentFile as the save action. The load result is handled by
      // AudioCacheLoaderReceiver.
      String loadFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");

      if (((loadFilePath == null) || (loadFilePath.length() == 0)) &&
        (currentFile != null) && (currentFile.length() > 0))
      {
        loadFilePath = currentFile;
      }

      loadFile(loadFilePath);
    }
    else if (action.equals("astral.projection.essentials.dubapps.AudioCache.action.SET_ITEM"))
    {
    }
    else if (action.equals("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD"))
    {
      // The extras are handed straight to startDownload. The boolean result is not used here; the
      // outcome arrives later as broadcasts.
      String uriString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT");

      startDownload(uriString, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("astral.projection.essentials.dubapps.AudioCache.action.DELETE"))
    {
      String uriString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");

      deleteCachedFile(uriString);
    }

    // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
    // redeliver commands.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder wrapping this instance.
    return new ServiceBinder(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return true;
  }

  /**
   * Writes a persistent flag under "notfound_" plus the name. The write uses apply, so it is
   * asynchronous. loadAndMerge consults the flag so a name is not loaded for merging again.
   */
  private static void markNotFound(Context context, String filePath)
  {
    if ((filePath != null) && (filePath.length() > 0))
    {
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putBoolean("notfound_" + filePath, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns false for a null or empty name, and for any name whose flag was never written.
   */
  private static boolean isNotFound(Context context, String filePath)
  {
    boolean isNotFound = false;

    if ((filePath != null) && (filePath.length() > 0))
    {
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);

      if (prefs != null)
      {
        isNotFound = prefs.getBoolean("notfound_" + filePath, false);
      }
    }

    return isNotFound;
  }

  /**
   * Returns null when the name is null or empty, when the registry was never created, or when no
   * map is registered under that name.
   */
  public static AudioCacheMap getCacheMap(String filePath)
  {
    AudioCacheMap map = null;

    if ((filePath != null) && (filePath.length() > 0) && (cacheMaps != null))
    {
      map = cacheMaps.get(filePath);
    }

    return map;
  }

  /**
   * Saves the current map under currentFile when hasUnsavedChanges is true. An empty currentFile
   * makes startSaver skip the save.
   */
  private void saveIfChanged()
  {
    if (this.hasUnsavedChanges())
    {
      System.currentTimeMillis();
      startSaver(currentFile, currentCache);
    }
  }

  /**
   * The download and delete broadcasts carry the uri as FROM_URI and the local path as TO_PATH.
   * The error broadcasts use FILE, and the load and cancel broadcasts use FILENAME.
   */
  private void broadcastAlreadyInCache(String uri, String filePath)
  {
    Intent intent = new Intent();
    intent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", uri);
    intent.putExtra("astral.projection.essentials.dubapps.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String uri, String filePath)
  {
    Intent intent = new Intent();
    intent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", uri);
    intent.putExtra("astral.projection.essentials.dubapps.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String uri, String filePath)
  {
    Intent intent = new Intent();
    intent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", uri);
    intent.putExtra("astral.projection.essentials.dubapps.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE and no message, used when no uri or text is available.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("astral.projection.essentials.dubapps.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorFor(String uri, String errorString)
  {
    Intent intent = new Intent();
    intent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE", errorString);
    intent.putExtra("astral.projection.essentials.dubapps.extra.FILE", uri);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filePath)
  {
    Intent intent = new Intent();
    intent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("astral.projection.essentials.dubapps.extra.FILENAME", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filepath)
  {
    Intent intent = new Intent();
    intent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("astral.projection.essentials.dubapps.extra.FILENAME", filepath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles loader results in two modes. Results flagged MERGE_AND_DELETE come from loadAndMerge;
   * the others come from loadFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String loadedFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");

        if ((loadedFilePath != null) && (loadedFilePath.length() > 0))
        {
          final boolean mergeAndDelete = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.MERGE_AND_DELETE", false);

          if (mergeAndDelete)
          {
            // A merge of the current file into itself is skipped. The loaded map is read from the
            // registry, so if none is registered nothing happens and no LOADED broadcast is sent.
            if ((loadedFilePath.length() > 0) && (!loadedFilePath.equals(currentFile)))
            {
              AudioCacheMap mergeMap = getCacheMap(loadedFilePath);

              if (mergeMap != null)
              {
                if (mergeMap != null)
                {
                  mergeMap.deleteListener = deleteListener;
                  mergeMap.statusListener = cacheStatusListener;

                  // The map in use is merged into the loaded map, and the loaded map becomes
                  // current under currentFile's name. The loaded file's own name then no longer
                  // refers to a separate cache.
                  if ((mergeMap != currentCache) && (currentCache != null))
                  {
                    mergeMap.merge(currentCache);
                  }

                  currentCache = mergeMap;
                  AudioCacheService.putCacheMap(currentFile, currentCache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the merged source file lives. It is deleted in the background, and the
                // delete result is ignored.
                File mergeFile = getFileStreamPath(loadedFilePath);
                final String mergeFileName = mergeFile.getAbsolutePath();

                if (mergeFile.exists())
                {
                  FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                  {
                    @Override
                    public final void onDeleteResult(boolean result)
                    {
                    }
                  });

                  deleter.execute(new String[] { mergeFileName });
                }

                // Flagging the name as not found and dropping its registry entry stop later
                // loadAndMerge calls from merging it again.
                markNotFound(AudioCacheService.this, loadedFilePath);

                if ((loadedFilePath != null) && (loadedFilePath.length() > 0))
                {
                  if (cacheMaps != null)
                  {
                    cacheMaps.remove(loadedFilePath);
                  }
                }

                // Stamping the change time makes the next saveIfChanged write the merged map under
                // currentFile.
                lastChangeTime = System.currentTimeMillis();

                broadcastLoaded(loadedFilePath);
              }
            }
          }
          else
          {
            // A plain load result counts only if its file is still the selected one; results for a
            // file that was switched away from are ignored. switchToFile with merge true folds the
            // map in use into the loaded map from the registry.
            if (loadedFilePath.equals(currentFile))
            {
              switchToFile(loadedFilePath, true);

              // remove me from the queue if I am in it
              if (loadedFilePath.equals(queuedFile))
              {
                queuedFile = "";
              }

              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(loadedFilePath);

              // loadingFile is cleared only after switchToFile. If the registry lacks the loaded
              // map, the loadFile call inside switchToFile is therefore dropped by its duplicate
              // check rather than starting another load.
              loadingFile = "";
            }
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String cancelledFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");

        if ((cancelledFilePath != null) && (cancelledFilePath.equals(loadingFile)))
        {
          broadcastCancelled(cancelledFilePath);

          loadingFile = "";
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String notFoundFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.MERGE_AND_DELETE", false);
        // Merge mode reports nothing to listeners; it only records the flag. A plain load of the
        // file in flight ends with a generic error broadcast.
        if (mergeAndDelete)
        {
          // let's remember, so that we don't try to do this again
          markNotFound(AudioCacheService.this, notFoundFilePath);
        }
        else
        {
          if ((notFoundFilePath != null) && (notFoundFilePath.equals(loadingFile)))
          {
            broadcastError();

            loadingFile = "";
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String errorFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.MERGE_AND_DELETE", false);

        // A failed merge is silent and is not flagged as not found, so loadAndMerge may try that
        // file again.
        if (!mergeAndDelete)
        {
          if ((errorFilePath != null) && (errorFilePath.equals(loadingFile)))
          {
            broadcastError();

            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader results. AUDIO_CACHE_FILENAME holds the currentFile value from when the
   * download was started, which is what intentIsForCurrent compares against.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      String intentService = intent.getStringExtra("astral.projection.essentials.dubapps.extra.AUDIO_CACHE_FILENAME");

      // downloads of other cache files are only handled for uris the current cache holds
      final boolean intentIsForCurrent = ((intentService != null) && (intentService.equals(currentFile)));

      if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");

        // Records the uri as downloading and adds it to pendingDownloads, so that its end later
        // releases a foreground hold. The event is then re-broadcast under this service's own
        // action.
        if ((uri != null) && (uri.length() > 0) && (intentIsForCurrent || currentCache.contains(uri)))
        {
          String filePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.TO_PATH");

          currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

          addPendingDownload(uri);

          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", uri);
          downloadingIntent.putExtra("astral.projection.essentials.dubapps.extra.TO_PATH", filePath);
          broadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        final String uriString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");

        if ((uriString != null) && (uriString.length() > 0) && (intentIsForCurrent || currentCache.contains(uriString)))
        {
          String filePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.TO_PATH");

          // The status change fires cacheStatusListener, which stamps lastChangeTime. This makes
          // the save triggered below, when the last hold is released, actually write.
          currentCache.setDownloaded(uriString, true);
          currentCache.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);

          final boolean autoplay = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);

          // A cancelled PendingIntent throws CanceledException, which is ignored, so a stale
          // autoplay target does not stop the rest of the handling.
          if (autoplay)
          {
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT");

            if (pendingIntent != null)
            {
              try
              {
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException e)
              {
              }
            }
          }

          // Must be read before the uri is removed from pendingDownloads, because isDownloading
          // turns false once it is removed.
          final boolean isCurrent = intentIsForCurrent || isDownloading(uriString);

          if (pendingDownloads != null)
          {
            pendingDownloads.remove(uriString);
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }
          }

          broadcastDownloaded(uriString, filePath);

          // Only a download counted here gives back a hold. Releasing the last hold saves the
          // cache and removes the notification.
          if (isCurrent)
          {
            activeNotifications--;

            if (activeNotifications <= 0)
            {
              activeNotifications = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }

        // Runs even when the branch above ran, that is, when the cache file differs but the
        // current map also holds the uri. That is why the updater receiver checks whether the uri
        // was already reported. The updater is started as a foreground service with the original
        // extras plus the cache name, KEY and PATH.
        if (!intentIsForCurrent)
        {
          String toPath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.TO_PATH");

          if ((intentService != null) && (!intentService.isEmpty()) &&
              (uriString != null) && (!uriString.isEmpty()) &&
              (toPath != null) && (!toPath.isEmpty()))
          {
            Intent updaterIntent = new Intent("astral.projection.essentials.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null)
            {
              updaterIntent.putExtras(intent.getExtras());
            }

            // let the updater mark the item in the cache file it belongs to
            updaterIntent.putExtra("astral.projection.essentials.dubapps.extra.AUDIO_CACHE_FILENAME", intentService);

            updaterIntent.putExtra("astral.projection.essentials.dubapps.extra.KEY", uriString);
            updaterIntent.putExtra("astral.projection.essentials.dubapps.extra.PATH", toPath);

            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0) && (intentIsForCurrent || currentCache.contains(uri)))
        {
          // Byte counts default to 0 and are narrowed to int for the progress bar, so a value
          // above 2147483647 bytes wraps to a wrong number.
          long progress = intent.getLongExtra("astral.projection.essentials.dubapps.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("astral.projection.essentials.dubapps.extra.TOTAL_BYTES", 0);

          String filePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.TO_PATH");
          String title = "";

          // Keeps only the part after the last separator, trying '/' first and then '\\'. For
          // example "/dir/song.mp3" becomes "song.mp3". A path with neither separator is shown
          // unchanged.
          if (filePath != null)
          {
            // show only the file name
            int separator = filePath.lastIndexOf('/');

            if (separator < 0)
            {
              separator = filePath.lastIndexOf('\\');
            }

            if (separator >= 0)
            {
              filePath = filePath.substring(separator + 1);
            }

            title = filePath;
          }

          NotificationCompat.Builder builder = getNotificationBuilder();

          builder.setContentText(title);
          builder.setProgress((int) total, (int) progress, false);

          Notification notification = builder.build();

          // Posting under the foreground notification's id updates that notification in place
          // instead of adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uriString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");

        if ((uriString != null) && (uriString.length() > 0) && (intentIsForCurrent || currentCache.contains(uriString)))
        {
          // Cancellation uses the same pattern as completion: capture isCurrent, drop the uri from
          // pendingDownloads, then give back the hold if it was counted.
          currentCache.setStatus(uriString, CacheItem.CacheState.CANCELLED);

          final boolean isCurrent = intentIsForCurrent || isDownloading(uriString);

          if (pendingDownloads != null)
          {
            pendingDownloads.remove(uriString);
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }
          }

          if (isCurrent)
          {
            activeNotifications--;

            if (activeNotifications <= 0)
            {
              activeNotifications = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0) && (intentIsForCurrent || currentCache.contains(uri)))
        {
          currentCache.setStatus(uri, CacheItem.CacheState.ERROR);

          String errorString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");

          // The downloader's message is relayed together with the uri when present. Otherwise a
          // generic error is broadcast without the uri.
          if ((errorString != null) && (errorString.length() > 0))
          {
            Intent errorIntent = new Intent();
            errorIntent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE", errorString);
            errorIntent.putExtra("astral.projection.essentials.dubapps.extra.FILE", uri);
            broadcastManager.sendBroadcast(errorIntent);
          }
          else
          {
            broadcastError();
          }

          final boolean isCurrent = intentIsForCurrent || isDownloading(uri);

          if (pendingDownloads != null)
          {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }
          }

          if (isCurrent)
          {
            activeNotifications--;

            if (activeNotifications <= 0)
            {
              activeNotifications = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on. KEY is
   * the uri and PATH is the local file path.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String uriString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.KEY");

        if ((uriString != null) && (uriString.length() > 0))
        {
          String filePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.PATH");

          // The downloader receiver already reported a uri the current map holds that is no longer
          // pending.
          final boolean alreadyReported = !isDownloading(uriString) && currentCache.contains(uriString);

          // Example: if the current map holds the uri and it is no longer pending, the downloader
          // receiver has already sent autoplay and DOWNLOADED, so both are skipped here.
          final boolean autoplay = intent.getBooleanExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);

          if (autoplay && !alreadyReported)
          {
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT");

            if (pendingIntent != null)
            {
              try
              {
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException e)
              {
              }
            }
          }

          // A uri that is no longer pending here still gets autoplay and a DOWNLOADED broadcast,
          // unless already reported. Only a pending uri releases a foreground hold.
          final boolean isCurrent = isDownloading(uriString);

          if (isCurrent)
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(uriString);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            // The uri is removed before DOWNLOADED is broadcast, so listeners that check
            // isDownloading see it as finished.
            broadcastDownloaded(uriString, filePath);

            activeNotifications--;
            if (activeNotifications <= 0)
            {
              activeNotifications = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
          else if (!alreadyReported)
          {
            broadcastDownloaded(uriString, filePath);
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String uriString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.KEY");

        if ((uriString != null) && (uriString.length() > 0))
        {
          // Cancellation and errors from the updater broadcast nothing. They only give back the
          // hold when the uri was pending here.
          final boolean isCurrent = isDownloading(uriString);

          if (isCurrent)
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(uriString);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            activeNotifications--;
            if (activeNotifications <= 0)
            {
              activeNotifications = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String uriString = intent.getStringExtra("astral.projection.essentials.dubapps.extra.KEY");

        if ((uriString != null) && (uriString.length() > 0))
        {
          final boolean isCurrent = isDownloading(uriString);

          if (isCurrent)
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(uriString);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            activeNotifications--;
            if (activeNotifications <= 0)
            {
              activeNotifications = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results for the save named in savingFile. Every outcome clears
   * savingFile and then starts any queued load, so a queued load waits until the save has ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("astral.projection.essentials.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String savedFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");

        if ((savedFilePath != null) && (savedFilePath.equals(savingFile)))
        {
          // saveStartTime is used rather than the current time, so changes made while the save ran
          // stay newer and still count as unsaved.
          lastSaveTime = saveStartTime;

          // notify of save only if it's the actively saving file
          Intent cacheIntent = new Intent();

          cacheIntent.setAction("astral.projection.essentials.dubapps.AudioCache.broadcast.SAVED");
          cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
          cacheIntent.putExtra("astral.projection.essentials.dubapps.extra.FILENAME", savedFilePath);

          broadcastManager.sendBroadcast(cacheIntent);

          savingFile = "";

          // if a load was queued, we can carry it out now
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String cancelledFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");

        if ((cancelledFilePath != null) && (cancelledFilePath.equals(savingFile)))
        {
          broadcastCancelled(cancelledFilePath);

          savingFile = "";

          // if a load was queued, we can carry it out now
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String errorFilePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");

        if ((errorFilePath != null) && (errorFilePath.equals(savingFile)))
        {
          broadcastError();

          savingFile = "";

          // if a load was queued, we can carry it out now
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  private void saveFile(String filePath)
  {
    startSaver(filePath, currentCache);
  }

  /**
   * Because the saver is given only the name, the map is registered under that name first.
   * Starting a save of a different name replaces savingFile, and then only results for the newest
   * save are acted on.
   */
  private void startSaver(String filePath, AudioCacheMap map)
  {
    if ((filePath != null) && (filePath.length() > 0) &&
        (map != null) && (!filePath.equals(this.savingFile)))
    {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

      putCacheMap(filePath, map);

      intent.putExtra("astral.projection.essentials.dubapps.extra.FILENAME", filePath);

      savingFile = filePath;
      saveStartTime = System.currentTimeMillis();

      ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }
  }

  /**
   * Registers the map under currentFile and starts its save. selectFile calls it before switching
   * away from a named file.
   */
  private void flushCurrent()
  {
    putCacheMap(currentFile, currentCache);

    saveFile(currentFile);
  }

  /**
   * If the registry has no map for the name, a fresh map is registered under it and a load is
   * requested to fill it. Otherwise the registered map receives this service's listeners,
   * optionally takes in the outgoing map's entries, and becomes current. currentFile changes last
   * in both cases.
   */
  private void switchToFile(String filePath, boolean merge)
  {
    AudioCacheMap look = getCacheMap(filePath);

    if (look == null)
    {
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      currentCache.statusListener = cacheStatusListener;

      AudioCacheService.putCacheMap(filePath, currentCache);

      loadFile(filePath);
    }
    else
    {
      look.deleteListener = deleteListener;
      look.statusListener = cacheStatusListener;

      if (merge && (currentCache != null) && (look != currentCache))
      {
        look.merge(currentCache);
      }

      currentCache = look;
    }

    currentFile = filePath;
  }

  /**
   * Both times start at 0, so a fresh instance reports no unsaved changes until the first status
   * change.
   */
  private boolean hasUnsavedChanges()
  {
    return (this.lastChangeTime > this.lastSaveTime);
  }

  private NotificationCompat.Builder getNotificationBuilder()
  {
    // Built once and shared. startDownload and the progress handler each change its content text
    // before building, so they override each other's text.
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  final void loadFile(String filePath)
  {
    // Ignores an empty name or the name already loading. The loader is started as an ordinary
    // service, and its result reaches AudioCacheLoaderReceiver.
    if ((filePath != null) && (filePath.length() > 0) &&
        (!filePath.equals(loadingFile)))
    {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

      intent.putExtra("astral.projection.essentials.dubapps.extra.FILENAME", filePath);

      loadingFile = filePath;

      startService(intent);

      // remove me from the queue if I am in it
      if (filePath.equals(queuedFile))
      {
        queuedFile = "";
      }
    }
  }

  /**
   * The set is created on first use. Adding a uri that is already present changes nothing.
   */
  private void addPendingDownload(String uri)
  {
    if (pendingDownloads == null)
    {
      pendingDownloads = new ArraySet<String>();
    }

    pendingDownloads.add(uri);
  }

  /**
   * Returns "" when there is no current map.
   */
  public final String getCacheDirectory()
  {
    String result = "";

    if (currentCache != null)
    {
      result = currentCache.getDirectory();
    }

    return result;
  }

  /**
   * Re-selecting the current file does nothing. From no selection, the map in use is merged into
   * the new file's map, so entries gathered before a file was chosen carry over. From another
   * named file, that file is saved first and the switch does not merge. Example: selecting "a"
   * with currentFile "" merges; then selecting "b" saves "a" and switches without merging.
   */
  public final void selectFile(String filePath)
  {
    if (filePath.length() > 0)
    {
      if (currentCache != null)
      {
        if (!filePath.equals(currentFile))
        {
          if ((currentFile != null) && (currentFile.length() > 0))
          {
            flushCurrent();
          }
          else
          {
            switchToFile(filePath, true);
            return;
          }
        }
        else
        {
          return;
        }
      }

      switchToFile(filePath, false);
    }
  }

  /**
   * Skips the current file and any name flagged by markNotFound. The loader's reply, marked
   * MERGE_AND_DELETE, is handled in AudioCacheLoaderReceiver.
   */
  public final void loadAndMerge(String filePath)
  {
    if ((filePath.length() > 0) && (!isNotFound(this, filePath)))
    {
      if (!filePath.equals(currentFile))
      {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("astral.projection.essentials.dubapps.extra.FILENAME", filePath);
        intent.putExtra("astral.projection.essentials.dubapps.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Tests only whether the current map contains the uri. isAvailable asks the map hasFile instead.
   */
  public final boolean isDownloaded(String uriString)
  {
    boolean result = false;

    if (currentCache != null)
    {
      result = currentCache.contains(uriString);
    }

    return result;
  }

  /**
   * True only for uris in pendingDownloads, which is false for every uri while the set is null.
   */
  final boolean isDownloading(String uriString)
  {
    boolean result = false;

    if ((pendingDownloads != null) && (uriString != null))
    {
      result = pendingDownloads.contains(uriString);
    }

    return result;
  }

  /**
   * Returns CacheItem.empty() when there is no current map, so callers do not receive null from
   * this method.
   */
  public final CacheItem getItem(String uriString)
  {
    CacheItem result;

    if (currentCache != null)
    {
      result = currentCache.getItem(uriString);
    }
    else
    {
      result = CacheItem.empty();
    }

    return result;
  }

  public final String getFileName(String uriString)
  {
    String result = "";

    if (currentCache != null)
    {
      result = currentCache.getFileName(uriString);
    }

    return result;
  }

  public final String getFilePath(String uriString)
  {
    String result = "";

    if (currentCache != null)
    {
      result = currentCache.getFilePath(uriString);
    }

    return result;
  }

  public final boolean isAvailable(String uriString)
  {
    boolean result = false;

    if (currentCache != null)
    {
      result = currentCache.hasFile(uriString);
    }

    return result;
  }

  /**
   * Stored through the map's downloaded flag.
   */
  public final void setPermanent(String uriString, boolean permanent)
  {
    if (currentCache != null)
    {
      currentCache.setDownloaded(uriString, permanent);
    }
  }

  /**
   * Queues the uri for download into the current cache.
   *
   * @param uriString the uri string to download
   * @param overwrite true to download again even if the file is already in the cache.
   * @param autoplay true if you want to autoplay the URI.
   * @param autoplayIntent the PendingIntent to be sent when the download finishes.
   * @return True if the uri is already cached, already downloading or was added to the download queue, false otherwise.
   */
  public final boolean startDownload(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // if this is true, we are already trying to download this item. It's simplest to just return true.
    if (isDownloading(uriString))
    {
      // A repeat request returns before any foreground hold is taken, so the hold count matches
      // the single pending entry for this uri.
      return true;
    }

    Notification notification = getNotificationBuilder().setContentText("").build();

    // The foreground hold is taken before the cache and storage checks below. Holds are released
    // by the downloader and updater receivers, or below when no download is started.
    startForegroundNotification(notification);

    if ((currentCache != null) && (uriString != null) && (uriString.length() > 0))
    {
      // Counts as cached only when the map has a path and the file exists on disk. If the recorded
      // file is gone, the download starts again.
      if (!overwrite && currentCache.hasFile(uriString))
      {
        String filePath = currentCache.getFilePath(uriString);

        File file = new File(filePath);

        if (file.exists())
        {
          currentCache.setStatus(uriString, CacheItem.CacheState.READY);

          broadcastAlreadyInCache(uriString, filePath);

          releaseForegroundHold();

          return true;
        }
      }

      // Without available storage, control falls through to release the hold and return false.
      if (StorageUtils.isStorageAvailable())
      {
        currentCache.setStatus(uriString, CacheItem.CacheState.QUEUED);

        File dir = new File(currentCache.getDirectory());

        dir.mkdirs();

        // The path is created and stored in the map before the intent is built, so TO_PATH reads
        // back the stored value.
        String filePath = currentCache.makeFilePath(uriString);

        currentCache.setFilePath(uriString, filePath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

        intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", uriString);
        intent.putExtra("astral.projection.essentials.dubapps.extra.TO_PATH", currentCache.getFilePath(uriString));
        intent.putExtra("astral.projection.essentials.dubapps.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", autoplay);
        // Recording which cache file is current lets the receivers forward the result to
        // AudioCacheUpdater if the user switches files before it finishes.
        intent.putExtra("astral.projection.essentials.dubapps.extra.AUDIO_CACHE_FILENAME", currentFile);
        long now = System.currentTimeMillis();
        intent.putExtra("astral.projection.essentials.dubapps.extra.TIMESTAMP", now);

        if (autoplayIntent != null)
        {
          intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether the cached-file check above is bypassed; the
        // downloader is sent false.
        intent.putExtra("astral.projection.essentials.dubapps.extra.OVERWRITE", false);

        // The list sent as unacceptable MIME types holds only text/html.
        ArrayList<String> whiteList = new ArrayList<String>();
        whiteList.add("text/html");
        intent.putStringArrayListExtra("astral.projection.essentials.dubapps.extra.UNACCEPTABLE_MIME_TYPES", whiteList);

        startService(intent);

        // The uri is added to pendingDownloads after the worker is started. The receivers read
        // pendingDownloads to decide whether a result gives back this call's hold.
        addPendingDownload(uriString);

        return true;
      }
    }

    releaseForegroundHold();
    return false;
  }

  /**
   * Sends a cancel only while the map says the uri is QUEUED or DOWNLOADING. The CANCELLED
   * broadcast that may follow is what updates the status and gives back the hold.
   */
  public final void cancelDownload(String uriString)
  {
    if ((currentCache != null) && (uriString != null) && (uriString.length() > 0))
    {
      CacheItem.CacheState status = currentCache.getStatus(uriString);

      if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING))
      {
        Intent intent = new Intent("astral.projection.essentials.dubapps.FileDownloader.action.CANCEL", null,
            this.getApplicationContext(), FileDownloader.class);

        intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", uriString);
        long now = System.currentTimeMillis();
        intent.putExtra("astral.projection.essentials.dubapps.extra.TIMESTAMP", now);
        intent.putExtra("astral.projection.essentials.dubapps.extra.AUDIO_CACHE_FILENAME", currentFile);

        startService(intent);
      }
    }
  }

  /**
   * Shorthand for startDownload without overwrite and without an autoplay PendingIntent.
   */
  public final boolean download(String uriString, boolean autoplay)
  {
    return startDownload(uriString, false, autoplay, null);
  }

  /**
   * Returns NONE when there is no current map. getProgress likewise falls back to -1.
   */
  @Override
  public final CacheItem.CacheState getStatus(String uriString)
  {
    CacheItem.CacheState result = CacheItem.CacheState.NONE;

    if (currentCache != null)
    {
      result = currentCache.getStatus(uriString);
    }

    return result;
  }

  public final void setStatus(String uriString, CacheItem.CacheState state)
  {
    if (currentCache != null)
    {
      currentCache.setStatus(uriString, state);
    }
  }

  public final void setProgress(String uriString, int progress, CacheItem.CacheState state)
  {
    if (currentCache != null)
    {
      currentCache.setProgress(uriString, progress, state);
    }
  }

  @Override
  public final int getProgress(String uriString)
  {
    int result = -1;

    if (currentCache != null)
    {
      result = currentCache.getProgress(uriString);
    }

    return result;
  }

  public final void setProgress(String uriString, int progress)
  {
    if (currentCache != null)
    {
      currentCache.setProgress(uriString, progress);
    }
  }

  /**
   * Returns true whenever the map records a file for the uri, even though the background delete
   * may still fail. It returns false for a missing map, an empty uri, unavailable storage or no
   * recorded file.
   */
  public final boolean deleteCachedFile(final String uriString)
  {
    if ((currentCache != null) && (uriString != null) && (uriString.length() > 0))
    {
      if (StorageUtils.isStorageAvailable())
      {
        if (currentCache.hasFile(uriString))
        {
          final String filePath = currentCache.getFilePath(uriString);

          if ((filePath != null) && (filePath.length() > 0))
          {
            File file = new File(filePath);
            if (file.exists())
            {
              // The map in use at call time is captured, so the result updates that map even if
              // another file is selected before the delete finishes.
              final AudioCacheMap cache = currentCache;
              FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
              {
                @Override
                public final void onDeleteResult(boolean result)
                {
                  if (result == true)
                  {
                    // reset the currently downloaded status
                    cache.setDownloaded(uriString, false);

                    // set the status to ready
                    cache.setStatus(uriString, CacheItem.CacheState.READY);

                    broadcastDeleted(uriString, filePath);
                  }
                  else
                  {
                    broadcastErrorFor(uriString, getString(R.string.unable_to_delete_file, filePath));
                  }
                }
              });

              deleter.execute(new String[] { filePath });
            }
            else
            {
              // reset the currently downloaded status
              currentCache.setDownloaded(uriString, false);

              // set the status to ready
              currentCache.setStatus(uriString, CacheItem.CacheState.READY);
            }
          }

          return true;
        }
      }
    }

    return false;
  }
}

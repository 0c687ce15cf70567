/*
 * Saves a download cache's map to its file on a worker thread and reports the outcome as a local
 * broadcast. onCreate registers a quiet notification channel on API 26+. onStartCommand then puts
 * the service in the foreground with a "saving" notification before IntentService queues the
 * intent. onHandleIntent looks up the map registered under the intent's file name, saves it,
 * broadcasts PREFIX plus SAVED or ERROR with the same file name, and leaves the foreground.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCacheMap) to that file,
 * then broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService, so it runs in
 * the foreground on API 26+ (as AudioCacheUpdater does).
 */
public class AudioCacheSaver extends IntentService
{
  /**
   * Result actions are this prefix followed by the outcome, e.g. PREFIX + "SAVED", so receivers
   * filter on the whole string.
   */
  private static final String PREFIX = "astral.projection.essentials.dubapps.AudioCacheSaver.broadcast.";
  private static final String EXTRA_FILENAME = "astral.projection.essentials.dubapps.extra.FILENAME";
  private static final String CHANNEL_ID = "audio_cache";

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Channels exist only from API 26; the channel is low importance, with no lights, vibration,
    // badge or lock-screen content, so the save notice stays quiet.
    if (Build.VERSION.SDK_INT >= 26)
    {
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // On API 26+ a service started with startForegroundService has to call startForeground
    // promptly, so it happens here on the main thread, before the intent waits in the worker
    // queue.
    if (intent != null && Build.VERSION.SDK_INT >= 26)
    {
      Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
          .setContentTitle(getString(R.string.audio_notification_saving))
          .setContentText("")
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(R.drawable.ic_save_white_24dp)
          .setShowWhen(false)
          .build();
      startForeground(R.id.audio_cache_save_notification, notification);
    }
    // IntentService queues the intent here and later passes it to onHandleIntent on its worker
    // thread.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) return;
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    // The map is only looked up, never created: with no map under fileName (or a null name)
    // nothing is written and ERROR is reported.
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result;
    if (map == null)
    {
      result = "ERROR";
    }
    else
    {
      try
      {
        // An IOException while writing becomes an ERROR result instead of ending the service.
        map.save(this, fileName, null);
        result = "SAVED";
      }
      catch (IOException e)
      {
        e.printStackTrace();
        result = "ERROR";
      }
    }
    // Receivers tell results apart by action and match them to their cache by the FILENAME extra,
    // which is echoed even when it was null.
    Intent broadcast = new Intent(PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    // The notification is removed after each intent; IntentService ends itself once its queue is
    // empty.
    stopForeground(true);
  }
}

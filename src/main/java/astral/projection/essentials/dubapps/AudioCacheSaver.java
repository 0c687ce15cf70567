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
 * then broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started with startForegroundService, so
 * it runs in the foreground on API 26+ (as AudioCacheUpdater does). action.CANCEL stops a save.
 */
public class AudioCacheSaver extends IntentService
{
  private static final String PREFIX = "astral.projection.essentials.dubapps.AudioCacheSaver.broadcast.";
  private static final String ACTION_CANCEL = "astral.projection.essentials.dubapps.AudioCacheSaver.action.CANCEL";
  private static final String EXTRA_FILENAME = "astral.projection.essentials.dubapps.extra.FILENAME";
  private static final String CHANNEL_ID = "audio_cache";

  private volatile CancelableTask task;
  private boolean isForeground;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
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
    if (intent != null)
    {
      if (Build.VERSION.SDK_INT >= 26)
      {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
            .setContentTitle(getString(R.string.audio_notification_saving))
            .setContentText("")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_save_white_24dp)
            .setShowWhen(false)
            .build();
        isForeground = true;
        startForeground(R.id.audio_cache_save_notification, notification);
      }
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
        CancelableTask t = task;
        if (t != null)
        {
          t.cancel();
        }
        stopForeground(true);
        isForeground = false;
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    CancelableTask t = task;
    if (t != null)
    {
      t.cancel();
    }
    if (isForeground)
    {
      isForeground = false;
      stopForeground(true);
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result;
    if (map == null)
    {
      result = "ERROR";
    }
    else
    {
      CancelableTask t = new CancelFlag();
      task = t;
      try
      {
        map.save(this, fileName, t);
        result = t.isCancelled() ? "CANCELLED" : "SAVED";
      }
      catch (IOException e)
      {
        e.printStackTrace();
        result = "ERROR";
      }
      task = null;
    }
    Intent broadcast = new Intent(PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    if (isForeground)
    {
      isForeground = false;
      stopForeground(true);
    }
  }
}

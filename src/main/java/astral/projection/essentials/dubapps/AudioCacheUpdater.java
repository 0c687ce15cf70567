package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand runs first on the main thread, so a CANCEL can reach a load or save that is
 * already running.
 */
public class AudioCacheUpdater
	extends IntentService
	{
	private LocalBroadcastManager localBroadcastManager;
	private boolean isForeground;
	/**
	 * Set only while a map load or save runs, so a CANCEL from onStartCommand can stop it; null
	 * otherwise.
	 */
	private CancelableTask downloadTask;
	
	//Notification
		private static int notificationId = R.id.audio_cache_save_notification;
		private static String CHANNEL_ID = "audio_cache";
		
	public AudioCacheUpdater()
		{
		super("AudioCacheUpdater");
		}//end constructor
	/**
	 * Carries the request's extras so receivers can tell which request was cancelled.
	 */
	private void sendCancelledBroadcast(Intent intent)
		{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent !=null)
			{
			broadcastIntent.putExtras(intent.getExtras());
			}//end if not null intent
		localBroadcastManager.sendBroadcast(broadcastIntent);
		}//end sendCancelledBroadcast();
	private void sendErrorBroadcast(Intent intent)
		{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent !=null && intent.getExtras() != null)
			{
			broadcastIntent.putExtras(intent.getExtras());
			}//end if not null intent
		localBroadcastManager.sendBroadcast(broadcastIntent);
		}//end sendErrorBroadcast();
	@Override
	public void onCreate()
		{
		super.onCreate();
		// Needed before any intent is handled, because every outcome is reported by local
		// broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//create notification channel
			if (Build.VERSION.SDK_INT >= 26)
				{
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID,getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
				channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				channel.setShowBadge(false);
				channel.enableLights(false);
				channel.enableVibration(false);
				notificationManager.createNotificationChannel(channel);
				}//end if >= api 26
		}//end onCreate();
	@Override
	public void onDestroy()
		{
		// Stops any load or save still running, for example after CANCEL calls stopSelf.
		if (downloadTask != null)
			{
			downloadTask.cancel();
			downloadTask = null;
			}//end if downloadTask exists
		if (isForeground)
			{
			isForeground=false;
			stopForeground(true);
			}//end if is foreground
		super.onDestroy();
		}//end onDestroy()
	@Override
	protected void onHandleIntent(Intent intent)
		{
		//leaving this block still runs the foreground cleanup below
		handle:
		if (intent !=null)
			{
			// Only SET_DOWNLOADED does work here; CANCEL is acted on in onStartCommand and only
			// reaches the foreground cleanup below.
			final String action = intent.getAction();
			if ("astral.projection.essentials.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
				{
				String filename = intent.getStringExtra("astral.projection.essentials.dubapps.extra.AUDIO_CACHE_FILENAME");
				// Filename, key and path must all be non-empty; if any is missing, the error
				// broadcast below is sent.
				if (filename != null && filename.length() >0)
					{
					String key = intent.getStringExtra("astral.projection.essentials.dubapps.extra.KEY");
					if (key !=null && key.length() >0)
						{
						String path = intent.getStringExtra("astral.projection.essentials.dubapps.extra.PATH");
						if (path !=null && path.length() >0)
							{
							AudioCacheMap audioCacheMap = new AudioCacheMap();
							//update existing cache item
								//load map
									final CancelableTask loadTask = new CancelFlag();
									downloadTask = loadTask;
									// A missing map file is not an error, and the item goes into
									// an empty map; any other IOException sends ERROR and nothing
									// is saved.
									try
										{
										//load map
											audioCacheMap.load(this, filename, loadTask);
										//check if cancelled
											if (loadTask.isCancelled() == true)
												{
												sendCancelledBroadcast(intent);
												downloadTask=null;
												// Leaves without sending the error broadcast but
												// still runs the foreground cleanup.
												break handle;
												}//end if cancelled
										downloadTask=null;
										}//end try
									catch (FileNotFoundException e)
										{
										//no saved map yet, continue with the new one
										}//end catch (FileNotFoundException e)
									catch (IOException e)
										{
										e.printStackTrace();
										sendErrorBroadcast(intent);
										downloadTask=null;
										break handle;
										}//end catch (IOException e)
								//set path string
									audioCacheMap.setFilePath(key, path);
								//set downloaded flag and state
									audioCacheMap.setDownloaded(key, true);
									audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
							//save map
								if (filename !=null && filename.length() >0)
									{
									// A new flag per step, so a CANCEL during the write is seen.
									final CancelableTask saveTask = new CancelFlag();
									downloadTask = saveTask;
									try
										{
										audioCacheMap.save(this, filename,saveTask);
										if (saveTask.isCancelled() == true)
											{
											sendCancelledBroadcast(intent);
											break handle;
											}//end if cancelled
										downloadTask=null;
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("astral.projection.essentials.dubapps.AudioCacheUpdater.broadcast.SAVED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent !=null)
											{
											broadcastIntent.putExtras(intent.getExtras());
											}//end if not null intent
										localBroadcastManager.sendBroadcast(broadcastIntent);
										// Success skips the error broadcast; a failed save falls
										// through to it.
										break handle;
										}//end try
									catch (IOException e)
										{
										e.printStackTrace();
										}//end catch (IOException e)
									}//end if we have a filename
								}//end if have path
							}//end if have key
						}//end if have audio cache filename
					// Reached on any missing extra or failed save.
					sendErrorBroadcast(intent);
					}//end if set downloaded
				else if ("astral.projection.essentials.dubapps.AudioCacheUpdater.action.CANCEL".equals(action))
					{
					}//end if cancel
			}//end if we have a intent
		//leave the foreground
		if (isForeground)
			{
			isForeground=false;
			stopForeground(true);
			}//end if is foreground
		}//end onHandleIntent(Intent intent);
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if (intent !=null)
			{
			Notification notification = null;
			// From API 26, every start, CANCEL included, first puts the service in the foreground
			// with the saving notification.
			if (Build.VERSION.SDK_INT >= 26)
				{
				notification = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				//start foreground
					isForeground=true;
					startForeground(notificationId,notification);
				}//end if >= api 26
			String action = intent.getAction();
			// Acted on here because onHandleIntent would only see CANCEL after the queued work
			// finishes.
			if (action !=null && action.equals("astral.projection.essentials.dubapps.AudioCacheUpdater.action.CANCEL"))
				{
				if (downloadTask !=null)
					{
					downloadTask.cancel();
					}//end if downloadTask
				//stop the foreground 
					stopForeground(true);
					isForeground=false;
				//stop the service
					stopSelf();
				}//end if cancel
			}//end if we have a intent
		// super queues the intent for onHandleIntent, so CANCEL also arrives there later.
		return super.onStartCommand(intent, flags, startId);
		}//end onStartCommand(Intent intent, int flags, int startId);
	}//end class

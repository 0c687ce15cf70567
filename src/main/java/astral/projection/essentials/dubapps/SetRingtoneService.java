/*
 * Copies a chosen track into a shared sound folder and makes it the system default for one sound
 * type, on the IntentService worker thread. onHandleIntent reads the extras and calls copy() to
 * write the file. It then calls register() to insert a MediaStore row for that file, and sets the
 * returned content URI as the default of the type. One local broadcast reports success or failure.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track (asset, device file or remote file) to the shared Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore and makes it the default sound of that type
 * (RINGTONE_TYPE: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). Live streams are
 * refused. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
  /**
   * The prefix keeps these extra and action names from matching those of other components.
   */
  private static final String PREFIX = "astral.projection.essentials.dubapps.SetRingtoneService.";
  public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  public static final String BROADCAST_ERROR = PREFIX + "ERROR";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent returns before any broadcast, so no RINGTONE_SET or ERROR is sent for it.
    if (intent == null) return;
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type extra means TYPE_RINGTONE; the same value picks the folder in copy() and the
    // IS_* flags in register().
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // Stays false for a missing item, a live stream, any caught exception or a null URI from the
    // MediaStore insert; each of these sends ERROR.
    boolean ok = false;
    if (item != null && !item.isLiveStream())
    {
      try
      {
        File target = copy(item, folder, type);
        Uri uri = register(target, item, type);
        if (uri != null)
        {
          RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
          ok = true;
        }
      }
      catch (IOException | RuntimeException e)
      {
        // Failures are only logged; the ERROR broadcast below is the only signal the caller gets.
        e.printStackTrace();
      }
    }
    // The broadcast has no extras, so receivers learn only whether the default was set.
    Intent broadcast = new Intent(ok ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
    // An intent matches a filter only if the filter lists every category of the intent, so
    // receivers must include CATEGORY_DEFAULT.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private File copy(AudioItem item, String folder, int type) throws IOException
  {
    // TYPE_NOTIFICATION maps to the Notifications folder and TYPE_ALARM to Alarms; any other
    // value, including an unknown one, maps to Ringtones.
    String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
        : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    File dir = Environment.getExternalStoragePublicDirectory(dirName);
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
    // The file name comes from the track URI alone, e.g. ".../song.mp3" gives "song.mp3"; a file
    // of that name in the folder is truncated and overwritten.
    String name = URLUtil.guessFileName(item.uri, null, null);
    File target = new File(dir, name);
    // Kept outside the branches so the finally below can disconnect it once the copy ends.
    HttpURLConnection connection = null;
    InputStream in;
    if (item.isAsset())
    {
      in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
    }
    else if (item.isRemote())
    {
      // If getting the stream fails, the finally below has not been entered yet, so the catch
      // disconnects the connection before rethrowing.
      connection = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
      try
      {
        in = connection.getInputStream();
      }
      catch (IOException | RuntimeException e)
      {
        connection.disconnect();
        throw e;
      }
    }
    else
    {
      in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }
    // Both streams are closed on success and on failure; the connection is released only after
    // they close.
    try (InputStream input = in; OutputStream out = new FileOutputStream(target))
    {
      byte[] buffer = new byte[16384];
      int n;
      // The loop ends when read stops returning a positive count, which happens at end of stream.
      while ((n = input.read(buffer)) > 0)
      {
        out.write(buffer, 0, n);
      }
    }
    finally
    {
      if (connection != null) connection.disconnect();
    }
    return target;
  }

  private Uri register(File file, AudioItem item, int type)
  {
    ContentValues values = new ContentValues();
    // The title falls back to the file name when the track has none; the MIME type is always
    // audio/mpeg, whatever the source format.
    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.Media.ARTIST, item.artist);
    // For the three known types exactly one IS_* flag is true, matching the folder that copy()
    // chose.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    // The audio table is picked from the file's path, so the row lands in the table for the volume
    // that holds the file.
    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
    // A null result from insert leaves ok false in onHandleIntent.
    return getContentResolver().insert(contentUri, values);
  }
}

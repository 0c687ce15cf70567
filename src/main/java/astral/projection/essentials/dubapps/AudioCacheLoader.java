/*
 * Runs on the IntentService worker thread, one intent at a time. It loads the named cache index
 * into a fresh map and registers it under that name only after a complete read. It then broadcasts
 * an action named by the prefix plus the outcome. The broadcast is local to the app.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one audio cache index file (extra FILENAME) into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED; or FILE_NOT_FOUND, ERROR. Every
 * broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
  private static final String PREFIX = "astral.projection.essentials.dubapps.AudioCacheLoader.broadcast.";
  private static final String EXTRA_FILENAME = "astral.projection.essentials.dubapps.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "astral.projection.essentials.dubapps.extra.MERGE_AND_DELETE";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent produces no broadcast at all.
    if (intent == null) return;
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
    String result;
    // A missing or empty name is reported as ERROR without touching any file.
    if (fileName == null || fileName.length() == 0)
    {
      result = "ERROR";
    }
    else
    {
      AudioCacheMap map = new AudioCacheMap();
      try
      {
        // A null task means the load cannot be cancelled part way.
        map.load(this, fileName, null);
        AudioCacheService.putCacheMap(fileName, map);
        result = "LOADED";
      }
      catch (FileNotFoundException e)
      {
        result = "FILE_NOT_FOUND";
      }
      catch (IOException e)
      {
        e.printStackTrace();
        result = "ERROR";
      }
    }
    // For example, a successful load broadcasts the prefix followed by LOADED.
    Intent broadcast = new Intent(PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    // The flag is only echoed, so the receiver decides whether to merge and delete; this service
    // does neither.
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}

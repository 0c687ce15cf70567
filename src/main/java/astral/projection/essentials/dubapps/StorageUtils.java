package astral.projection.essentials.dubapps;

import android.os.Environment;

/** State of the external storage that holds the audio download cache. */
public final class StorageUtils
{
  private StorageUtils()
  {
  }

  /** External storage is mounted (readable): cached files can be played. */
  public static boolean isStorageAvailable()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /** External storage is mounted writable: new downloads can be stored. */
  public static boolean isDownloadAllowed()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}

/*
 * Each path is tried in turn, and a failure does not stop the rest.
 */
package astral.projection.essentials.dubapps;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background; the callback hears on the main thread whether all went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleteResult(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean result = true;
    for (String path : paths)
    {
      File file = new File(path);
      // A path with no file counts as deleted; only an existing file that fails to delete makes
      // the result false.
      if (file.exists() && !file.delete())
      {
        result = false;
      }
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    // A null callback means the deletion runs and its result is dropped.
    if (callback != null)
    {
      callback.onDeleteResult(result);
    }
  }
}

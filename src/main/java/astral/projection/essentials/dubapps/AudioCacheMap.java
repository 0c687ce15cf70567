package astral.projection.essentials.dubapps;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of one audio cache file: uri -> CacheItem, kept in least-recently-used order. Over
 * maxEntries, the oldest entries that are not permanent are dropped and their files deleted
 * (reported to deleteListener). Every state change is reported to statusListener. Stored as JSON
 * in the app's private files.
 */
public class AudioCacheMap
{
  public interface FileDeleteListener
  {
    void onFileDeleted(String uri, String filePath, boolean result);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  private static final int VERSION = 1;

  public FileDeleteListener deleteListener;
  public AudioCacheControl.StatusListener statusListener;

  private final int maxEntries;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

  public AudioCacheMap()
  {
    this(AudioCacheService.defaultCacheSize(), null);
  }

  public AudioCacheMap(int maxEntries, FileDeleteListener deleteListener)
  {
    this.maxEntries = maxEntries;
    this.deleteListener = deleteListener;
  }

  /** The uri is held as a downloaded (permanent) entry. */
  public synchronized boolean contains(String uri)
  {
    CacheItem item = (uri != null) ? items.get(uri) : null;
    return item != null && item.permanent;
  }

  /** The entry, or CacheItem.empty() if absent. */
  public synchronized CacheItem getItem(String uri)
  {
    CacheItem item = (uri != null) ? items.get(uri) : null;
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getStatus(String uri)
  {
    return getItem(uri).state;
  }

  public synchronized int getProgress(String uri)
  {
    return getItem(uri).progress;
  }

  /** The entry has a complete, kept file. */
  public synchronized boolean hasFile(String uri)
  {
    CacheItem item = getItem(uri);
    return item.permanent && item.fileName.length() > 0;
  }

  /** The bare name of the entry's file, "" if none. */
  public synchronized String getFileName(String uri)
  {
    String path = getItem(uri).fileName;
    return (path.length() > 0) ? new File(path).getName() : "";
  }

  /**
   * For a uri key, the stored absolute path ("" if none); for anything else, the path itself if
   * absolute, otherwise that file name inside getDirectory().
   */
  public synchronized String getFilePath(String uriOrName)
  {
    if (uriOrName == null) return "";
    CacheItem item = items.get(uriOrName);
    if (item != null) return item.fileName;
    if (uriOrName.startsWith("/")) return uriOrName;
    return new File(getDirectory(), uriOrName).getAbsolutePath();
  }

  public synchronized void setFilePath(String uri, String path)
  {
    CacheItem item = obtain(uri);
    item.fileName = (path != null) ? path : "";
    trim();
  }

  /** A new absolute path inside getDirectory() for the uri: a hash of the uri plus its file name. */
  public String makeFilePath(String uri)
  {
    String name = URLUtil.guessFileName(uri, null, null);
    if (name == null || name.isEmpty()) name = "audio.bin";
    String hash = Integer.toHexString(uri.hashCode());
    return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
  }

  /** The download folder: audio_cache in the app's external files (shared storage, so other apps can play it). */
  public String getDirectory()
  {
    Context context = AndromoApplication.getAppContext();
    File base = (context != null) ? context.getExternalFilesDir(null) : null;
    if (base == null) base = new File(Environment.getExternalStorageDirectory(), "audio_cache_fallback");
    return new File(base, "audio_cache").getAbsolutePath();
  }

  public synchronized void setDownloaded(String uri, boolean downloaded)
  {
    obtain(uri).permanent = downloaded;
  }

  public void setStatus(String uri, CacheItem.CacheState state)
  {
    synchronized (this)
    {
      obtain(uri).state = state;
      trim();
    }
    notifyStatus(uri, state);
  }

  public synchronized void setProgress(String uri, int progress)
  {
    obtain(uri).progress = progress;
  }

  public void setProgress(String uri, int progress, CacheItem.CacheState state)
  {
    synchronized (this)
    {
      CacheItem item = obtain(uri);
      item.progress = progress;
      item.state = state;
    }
    notifyStatus(uri, state);
  }

  /** Adds the other map's entries that this one lacks, and takes over those changed there later. */
  public void merge(AudioCacheMap other)
  {
    List<CacheItem> theirs;
    synchronized (other)
    {
      theirs = new ArrayList<CacheItem>(other.items.values());
    }
    synchronized (this)
    {
      for (CacheItem c : theirs)
      {
        CacheItem mine = items.get(c.uri);
        if (mine == null || c.lastModified > mine.lastModified)
        {
          CacheItem copy = new CacheItem(c.uri);
          copy.fileName = c.fileName;
          copy.permanent = c.permanent;
          copy.state = c.state;
          copy.progress = c.progress;
          copy.lastModified = c.lastModified;
          items.put(c.uri, copy);
        }
      }
      trim();
    }
  }

  /** Reads fileName from the app's files (FileNotFoundException if absent); transient states come back as READY/STOPPED. */
  public void load(Context context, String fileName, CancelableTask task) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    try (InputStream in = context.openFileInput(fileName))
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      while ((line = reader.readLine()) != null)
      {
        sb.append(line).append('\n');
      }
    }
    try
    {
      JSONObject json = new JSONObject(sb.toString());
      if (json.getInt("version") != VERSION) throw new IOException("Unknown cache file version in " + fileName);
      JSONArray array = json.getJSONArray("items");
      synchronized (this)
      {
        for (int i = 0; i < array.length(); i++)
        {
          if (task != null && task.isCancelled()) return;
          JSONObject o = array.getJSONObject(i);
          CacheItem item = new CacheItem(o.getString("uri"));
          item.fileName = o.optString("fileName", "");
          item.permanent = o.optBoolean("permanent");
          item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
          item.progress = o.optInt("progress", -1);
          item.lastModified = o.optLong("lastModified");
          switch (item.state)
          {
            case QUEUED:
            case DOWNLOADING:
              item.state = CacheItem.CacheState.READY;
              break;
            case PLAYING:
            case STREAMING:
              item.state = CacheItem.CacheState.STOPPED;
              break;
            default:
              break;
          }
          items.put(item.uri, item);
        }
      }
    }
    catch (JSONException | IllegalArgumentException e)
    {
      throw new IOException("Bad cache file " + fileName, e);
    }
  }

  /** Writes the map to fileName in the app's files. */
  public void save(Context context, String fileName, CancelableTask task) throws IOException
  {
    try
    {
      JSONObject json = new JSONObject();
      json.put("version", VERSION);
      JSONArray array = new JSONArray();
      synchronized (this)
      {
        for (CacheItem item : items.values())
        {
          if (task != null && task.isCancelled()) return;
          JSONObject o = new JSONObject();
          o.put("uri", item.uri);
          o.put("fileName", item.fileName);
          o.put("permanent", item.permanent);
          o.put("state", item.state.name());
          o.put("progress", item.progress);
          o.put("lastModified", item.lastModified);
          array.put(o);
        }
      }
      json.put("items", array);
      try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
      {
        out.write(json.toString());
      }
    }
    catch (JSONException e)
    {
      throw new IOException(e);
    }
  }

  private CacheItem obtain(String uri)
  {
    CacheItem item = items.get(uri);
    if (item == null)
    {
      item = new CacheItem(uri);
      items.put(uri, item);
    }
    item.lastModified = System.currentTimeMillis();
    return item;
  }

  private void notifyStatus(String uri, CacheItem.CacheState state)
  {
    AudioCacheControl.StatusListener listener = statusListener;
    if (listener != null)
    {
      listener.onStatusChanged(uri, state);
    }
  }

  /** Drops the least recently used non-permanent entries over the limit, deleting their files. */
  private void trim()
  {
    if (maxEntries <= 0) return;
    Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
    while (items.size() > maxEntries && it.hasNext())
    {
      CacheItem item = it.next().getValue();
      if (item.permanent || item.state == CacheItem.CacheState.DOWNLOADING || item.state == CacheItem.CacheState.QUEUED) continue;
      it.remove();
      if (item.fileName.length() > 0)
      {
        File file = new File(item.fileName);
        boolean result = !file.exists() || file.delete();
        if (deleteListener != null) deleteListener.onFileDeleted(item.uri, item.fileName, result);
      }
    }
  }
}

package astral.projection.essentials.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, repeat and shuffle modes, and the channel
 * data of the feed it was expanded from. Built by PlaylistExpander, stored by PlaylistLoader.
 */
public class Playlist
{
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /** Why the current index moves: a user's next/previous, or the end of a track. */
  public enum AdvanceReason { MANUAL, AUTOMATIC }

  /** How the playlist is filled: AUTOMATIC = built from the screen's resources, MANUAL = expanded by a manager. */
  public enum SourceType { MANUAL, AUTOMATIC }

  /** Stable key, e.g. "Audio534954/playlist_1". */
  public String id;
  public String title;
  /** Asset folder of bundled tracks: assets/<folder>/<item uri>. */
  public String folder;
  /** Class name of the activity that owns the playlist. */
  public String activityClassName;

  public String author;
  public String description;
  public String category;
  public String artist;
  public String album;
  /** Artwork image url (itunes:image or image/url). */
  public String artwork;
  /** Web site (channel link). */
  public String link;
  public String summary;
  public String subtitle;

  public SourceType sourceType = SourceType.AUTOMATIC;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /** Last known player state, copied from AudioService.getState(). */
  public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items = new ArrayList<AudioItem>();
  private int currentIndex = -1;

  Playlist()
  {
  }

  public int size()
  {
    return items.size();
  }

  /** The item at i, or null for an index out of range. */
  public AudioItem getItem(int i)
  {
    return isValidIndex(i) ? items.get(i) : null;
  }

  /** The uri of item i, or null for an index out of range. */
  public String uriAt(int i)
  {
    AudioItem item = getItem(i);
    return (item != null) ? item.uri : null;
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  /** The current item, or null when there is none. */
  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrent(int index)
  {
    return index >= 0 && index == currentIndex;
  }

  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  /** Index of the same track (AudioItem.matches), -1 if absent. */
  public int indexOf(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).matches(item)) return i;
    }
    return -1;
  }

  /** Index of the first item with this uri, -1 if absent. */
  public int indexOf(String uri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (uri != null && uri.equals(items.get(i).uri)) return i;
    }
    return -1;
  }

  /** The same playlist: same id. */
  public boolean isSameAs(Playlist other)
  {
    return other != null && AudioItem.eq(id, other.id);
  }

  /** Equal content: same id, title, folder, owner, channel data and the same items in the same order. */
  public boolean isEqualTo(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof Playlist)) return false;
    Playlist p = (Playlist) o;
    return isSameAs(p) && AudioItem.eq(title, p.title) && AudioItem.eq(folder, p.folder)
        && AudioItem.eq(activityClassName, p.activityClassName) && AudioItem.eq(author, p.author)
        && AudioItem.eq(description, p.description) && AudioItem.eq(category, p.category)
        && AudioItem.eq(artist, p.artist) && AudioItem.eq(album, p.album) && AudioItem.eq(artwork, p.artwork)
        && AudioItem.eq(link, p.link) && AudioItem.eq(summary, p.summary) && AudioItem.eq(subtitle, p.subtitle)
        && items.equals(p.items);
  }

  /** The same tracks in the same order. */
  public boolean hasSameTracks(Playlist other)
  {
    if (other == null || other.size() != size()) return false;
    for (int i = 0; i < items.size(); i++)
    {
      if (!items.get(i).matches(other.items.get(i))) return false;
    }
    return true;
  }

  /** Puts the items in a random order; the current item stays current. */
  public void shuffle()
  {
    AudioItem current = getCurrentItem();
    List<AudioItem> before = new ArrayList<AudioItem>(items);
    Collections.shuffle(items, new Random());
    if (current != null)
    {
      currentIndex = items.indexOf(current);
    }
    AudioService.onPlaylistShuffled(this, before);
  }

  /**
   * Moves to the next item as the repeat mode says: at a track's end ONE_TRACK stays on it; past
   * the last item ALL_TRACKS wraps to the first. Returns false when there is no next item.
   */
  public boolean next(AdvanceReason reason)
  {
    if (items.isEmpty()) return false;
    if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) return true;
    int index = currentIndex + 1;
    if (index >= items.size())
    {
      if (repeatMode != RepeatMode.ALL_TRACKS) return false;
      index = 0;
    }
    currentIndex = index;
    return true;
  }

  /** Moves to the previous item; before the first, ALL_TRACKS wraps to the last. Returns false when there is none. */
  public boolean previous()
  {
    if (items.isEmpty()) return false;
    int index = currentIndex - 1;
    if (index < 0)
    {
      if (repeatMode != RepeatMode.ALL_TRACKS) return false;
      index = items.size() - 1;
    }
    currentIndex = index;
    return true;
  }

  /** True when one of the track types names an entry to expand (a feed or a stream playlist). */
  public static boolean isExpandable(Context context, int trackTypesRes, int filesRes)
  {
    Resources res = context.getResources();
    String[] types = res.getStringArray(trackTypesRes);
    String[] files = res.getStringArray(filesRes);
    for (int i = 0; i < types.length; i++)
    {
      if (AudioItem.ItemType.parse(types[i], i < files.length ? files[i] : null).isExpandable()) return true;
    }
    return false;
  }

  /**
   * Builds a Playlist. In a screen: new PlaylistExpander(context), set name (the id, also the asset
   * folder) and the modes, withTracks(context, files, titles, descriptions, types), build(). In a
   * manager (worker thread): new PlaylistExpander(id, title), copy channel data,
   * expand(files, titles, descriptions, types) which fetches feeds and stream playlists, build().
   */
  public static class PlaylistExpander
  {
    /** The playlist id; also its asset folder unless folder is set. */
    public String name;
    public String title;
    public String folder;
    public String activityClassName;
    public String author;
    public String description;
    public String category;
    public String artist;
    public String album;
    public String artwork;
    public String link;
    public String summary;
    public String subtitle;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public int currentIndex = -1;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile boolean started;
    private boolean failed;

    public PlaylistExpander(Context context)
    {
    }

    public PlaylistExpander(String id, String title)
    {
      this.name = id;
      this.title = title;
      this.sourceType = SourceType.MANUAL;
    }

    /** Adds the tracks of the four parallel arrays as they are, without fetching. */
    public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
    {
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesRes);
      String[] titles = res.getStringArray(titlesRes);
      String[] descriptions = res.getStringArray(descriptionsRes);
      String[] types = res.getStringArray(typesRes);
      for (int i = 0; i < files.length; i++)
      {
        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
            AudioItem.ItemType.parse(at(types, i), files[i])));
      }
      return this;
    }

    /**
     * Adds the tracks of the four parallel arrays, replacing each feed by its episodes and each
     * stream playlist by its stream. Blocking (network); stops early when cancelled. When a feed or
     * stream playlist cannot be fetched or parsed, build() gives null.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      started = true;
      running = true;
      try
      {
        for (int i = 0; i < files.length && !cancelled; i++)
        {
          AudioItem.ItemType type = AudioItem.ItemType.parse(at(trackTypes, i), files[i]);
          if (type == AudioItem.ItemType.FEED)
          {
            try
            {
              readFeed(files[i]);
            }
            catch (IOException | XmlPullParserException e)
            {
              e.printStackTrace();
              failed = true;
            }
          }
          else if (type == AudioItem.ItemType.PLAYLIST)
          {
            try
            {
              String stream = readStreamPlaylist(files[i]);
              if (stream != null)
              {
                items.add(new AudioItem(stream, at(titles, i), at(descriptions, i), AudioItem.ItemType.LIVE_STREAM));
              }
            }
            catch (IOException e)
            {
              e.printStackTrace();
              failed = true;
            }
          }
          else
          {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
          }
        }
      }
      finally
      {
        running = false;
      }
      return this;
    }

    /** The playlist, or null when expand() could not read one of its feeds or stream playlists. */
    public Playlist build()
    {
      if (failed) return null;
      Playlist p = new Playlist();
      p.id = name;
      p.title = title;
      p.folder = (folder != null) ? folder : name;
      p.activityClassName = activityClassName;
      p.author = author;
      p.description = description;
      p.category = category;
      p.artist = artist;
      p.album = album;
      p.artwork = artwork;
      p.link = link;
      p.summary = summary;
      p.subtitle = subtitle;
      p.sourceType = sourceType;
      p.repeatMode = repeatMode;
      p.shuffleMode = shuffleMode;
      p.items.addAll(items);
      p.setCurrentIndex(currentIndex);
      return p;
    }

    public void cancel()
    {
      cancelled = true;
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    /** Created but expand() not yet begun. */
    public boolean isPending()
    {
      return !started && !cancelled;
    }

    public boolean isRunning()
    {
      return running;
    }

    private static String at(String[] a, int i)
    {
      return (a != null && i < a.length) ? a[i] : "";
    }

    private static String fetch(String url, String accept) throws IOException
    {
      HttpURLConnection connection = HttpUtils.openConnection(url, accept, null, 30000, 60000);
      try
      {
        return HttpUtils.readString(connection);
      }
      finally
      {
        connection.disconnect();
      }
    }

    /** .pls: the first FileN= entry; .m3u/.m3u8: the first line that is not a comment. */
    private String readStreamPlaylist(String url) throws IOException
    {
      String text = fetch(url, "*/*");
      for (String line : text.split("\\r?\\n"))
      {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) continue;
        if (line.matches("(?i)file\\d+=.*")) return line.substring(line.indexOf('=') + 1).trim();
        if (!line.contains("=")) return line;
      }
      return null;
    }

    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /** Parses an RSS 2.0 feed with iTunes tags: each item with an enclosure becomes an AudioItem. */
    void readFeed(String url) throws IOException, XmlPullParserException
    {
      String xml = fetch(url, "application/rss+xml, application/xml, text/xml");
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      parser.setInput(new java.io.StringReader(xml));

      String channelTitle = null;
      AudioItem item = null;
      String itemDescription = null;
      String itemSummary = null;
      boolean inImage = false;
      int event = parser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT && !cancelled)
      {
        if (event == XmlPullParser.START_TAG)
        {
          String tag = parser.getName();
          boolean itunes = ITUNES.equals(parser.getNamespace());
          if ("item".equals(tag) && !itunes)
          {
            item = new AudioItem(null, "", "", AudioItem.ItemType.REMOTE);
            itemDescription = null;
            itemSummary = null;
          }
          else if ("image".equals(tag) && itunes)
          {
            String href = parser.getAttributeValue(null, "href");
            if (item == null && artwork == null) artwork = href;
          }
          else if ("image".equals(tag))
          {
            inImage = true;
          }
          else if ("enclosure".equals(tag) && item != null)
          {
            item.uri = parser.getAttributeValue(null, "url");
          }
          else if ("category".equals(tag) && itunes && item == null && category == null)
          {
            category = parser.getAttributeValue(null, "text");
          }
          else if (item != null)
          {
            if (itunes)
            {
              if ("duration".equals(tag)) item.duration = parseDuration(parser.nextText());
              else if ("author".equals(tag)) item.artist = parser.nextText().trim();
              else if ("summary".equals(tag)) itemSummary = parser.nextText();
            }
            else
            {
              if ("title".equals(tag)) item.title = parser.nextText().trim();
              else if ("description".equals(tag)) itemDescription = parser.nextText();
              else if ("pubDate".equals(tag)) item.date = parser.nextText().trim();
            }
          }
          else if (inImage)
          {
            if ("url".equals(tag) && artwork == null) artwork = parser.nextText().trim();
          }
          else if (itunes)
          {
            if ("author".equals(tag) && author == null) author = parser.nextText().trim();
            else if ("summary".equals(tag) && summary == null) summary = plain(parser.nextText());
            else if ("subtitle".equals(tag) && subtitle == null) subtitle = plain(parser.nextText());
          }
          else
          {
            if ("title".equals(tag) && channelTitle == null) channelTitle = parser.nextText().trim();
            else if ("link".equals(tag) && link == null)
            {
              String text = parser.nextText().trim();
              if (!text.isEmpty()) link = text;
            }
            else if ("description".equals(tag) && description == null) description = plain(parser.nextText());
            else if ("category".equals(tag) && category == null) category = parser.nextText().trim();
          }
        }
        else if (event == XmlPullParser.END_TAG)
        {
          String tag = parser.getName();
          if ("image".equals(tag) && !ITUNES.equals(parser.getNamespace()))
          {
            inImage = false;
          }
          else if ("item".equals(tag) && item != null)
          {
            if (item.uri != null && item.uri.length() > 0)
            {
              item.description = plain(itemSummary != null ? itemSummary : itemDescription);
              item.album = channelTitle;
              item.type = AudioItem.ItemType.REMOTE;
              items.add(item);
            }
            item = null;
          }
        }
        event = parser.next();
      }
      if (title == null || title.isEmpty()) title = channelTitle;
      if (summary == null) summary = description;
    }

    /** "hh:mm:ss", "mm:ss" or plain seconds. */
    static int parseDuration(String text)
    {
      int seconds = 0;
      try
      {
        for (String part : text.trim().split(":"))
        {
          seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
      }
      catch (NumberFormatException e)
      {
        return 0;
      }
      return seconds;
    }

    private static String plain(String html)
    {
      return (html == null) ? "" : Jsoup.parse(html).text();
    }
  }

  /**
   * Reads and writes a Playlist as JSON in the app's private files (e.g. "Audio534954_playlist.json").
   * savedTime is the time of the save, read back by load for the managers' age check.
   */
  public static class PlaylistLoader
  {
    public enum CancelReason { NONE, CANCELLED }

    /** Set to CANCELLED (from any thread) to stop a running load. */
    public volatile CancelReason cancelReason = CancelReason.NONE;
    /** Millisecond time of the save; set by save and by load. */
    public long savedTime;

    private Playlist playlist;
    private volatile boolean running;
    private volatile boolean started;
    private volatile boolean failed;

    public PlaylistLoader()
    {
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /** Reads the file; a missing one throws FileNotFoundException. */
    public void load(Context context, String fileName) throws IOException
    {
      started = true;
      running = true;
      try (InputStream in = context.openFileInput(fileName))
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null && !isCancelled())
        {
          sb.append(line).append('\n');
        }
        if (isCancelled()) return;
        JSONObject json = new JSONObject(sb.toString());
        Playlist p = new Playlist();
        savedTime = json.getLong("savedTime");
        p.id = str(json, "id");
        p.title = str(json, "title");
        p.folder = str(json, "folder");
        p.activityClassName = str(json, "activityClassName");
        p.author = str(json, "author");
        p.description = str(json, "description");
        p.category = str(json, "category");
        p.artist = str(json, "artist");
        p.album = str(json, "album");
        p.artwork = str(json, "artwork");
        p.link = str(json, "link");
        p.summary = str(json, "summary");
        p.subtitle = str(json, "subtitle");
        p.sourceType = SourceType.valueOf(json.getString("sourceType"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length() && !isCancelled(); i++)
        {
          JSONObject o = array.getJSONObject(i);
          AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"),
              AudioItem.ItemType.valueOf(o.getString("type")));
          item.album = str(o, "album");
          item.artist = str(o, "artist");
          item.genre = str(o, "genre");
          item.year = str(o, "year");
          item.date = str(o, "date");
          item.duration = o.optInt("duration");
          p.items.add(item);
        }
        if (isCancelled()) return;
        p.setCurrentIndex(json.optInt("currentIndex", -1));
        playlist = p;
      }
      catch (JSONException | IllegalArgumentException e)
      {
        failed = true;
        throw new IOException("Bad playlist file " + fileName, e);
      }
      catch (IOException e)
      {
        if (!(e instanceof java.io.FileNotFoundException)) failed = true;
        throw e;
      }
      finally
      {
        running = false;
      }
    }

    /** The playlist read by load (or given to the constructor). */
    public Playlist toPlaylist(Context context)
    {
      return playlist;
    }

    /** Writes the playlist with the current time as savedTime. */
    public void save(Context context, String fileName) throws IOException
    {
      started = true;
      running = true;
      try
      {
        Playlist p = playlist;
        savedTime = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        json.put("savedTime", savedTime);
        json.put("id", p.id);
        json.put("title", p.title);
        json.put("folder", p.folder);
        json.put("activityClassName", p.activityClassName);
        json.put("author", p.author);
        json.put("description", p.description);
        json.put("category", p.category);
        json.put("artist", p.artist);
        json.put("album", p.album);
        json.put("artwork", p.artwork);
        json.put("link", p.link);
        json.put("summary", p.summary);
        json.put("subtitle", p.subtitle);
        json.put("sourceType", p.sourceType.name());
        json.put("repeatMode", p.repeatMode.name());
        json.put("shuffleMode", p.shuffleMode.name());
        json.put("currentIndex", p.currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : p.items)
        {
          JSONObject o = new JSONObject();
          o.put("uri", item.uri);
          o.put("title", item.title);
          o.put("description", item.description);
          o.put("type", item.type.name());
          o.put("album", item.album);
          o.put("artist", item.artist);
          o.put("genre", item.genre);
          o.put("year", item.year);
          o.put("date", item.date);
          o.put("duration", item.duration);
          array.put(o);
        }
        json.put("items", array);
        try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
        {
          out.write(json.toString());
        }
      }
      catch (JSONException e)
      {
        failed = true;
        throw new IOException(e);
      }
      finally
      {
        running = false;
      }
    }

    public boolean isCancelled()
    {
      return cancelReason == CancelReason.CANCELLED;
    }

    public boolean hasFailed()
    {
      return failed;
    }

    public boolean isPending()
    {
      return !started && !isCancelled();
    }

    public boolean isRunning()
    {
      return running;
    }

    private static String str(JSONObject o, String key)
    {
      return o.isNull(key) ? null : o.optString(key, null);
    }
  }
}

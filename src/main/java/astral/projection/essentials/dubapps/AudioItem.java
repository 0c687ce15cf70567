package astral.projection.essentials.dubapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an asset bundled with the app, a local file, a remote file, a live
 * stream, or (before expansion) a podcast feed or stream playlist. duration is in seconds.
 */
public class AudioItem implements Parcelable
{
  /**
   * What an item is. The track-type strings of the <screen>_track_types arrays are parsed here
   * (parse) and nowhere else.
   */
  public enum ItemType
  {
    /** "asset": a file under assets/<playlist folder>/ */
    ASSET,
    /** "resource": an android.resource:// uri */
    RESOURCE,
    /** "file": a file on the device (absolute path or file:// uri) */
    FILE,
    /** "url": a remote audio file */
    REMOTE,
    /** "stream": a live stream */
    LIVE_STREAM,
    /** "podcast": an RSS 2.0 feed, expanded into its episodes */
    FEED,
    /** "playlist": a .pls or .m3u stream playlist, expanded into its live stream */
    PLAYLIST;

    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }

    /** True for the types PlaylistExpander.expand replaces by what it fetches. */
    public boolean isExpandable()
    {
      return (this == FEED) || (this == PLAYLIST);
    }

    /**
     * Parses a track-type string; an unknown or empty one is guessed from the uri (http(s) is a
     * remote file, an absolute path or file: a local file, anything else an asset).
     */
    public static ItemType parse(String typeName, String uri)
    {
      String t = (typeName == null) ? "" : typeName.trim().toLowerCase(java.util.Locale.US);
      switch (t)
      {
        case "asset": return ASSET;
        case "resource": return RESOURCE;
        case "file": return FILE;
        case "url": return REMOTE;
        case "stream": return LIVE_STREAM;
        case "podcast": return FEED;
        case "playlist": return PLAYLIST;
        default:
          break;
      }
      if (uri != null)
      {
        String u = uri.toLowerCase(java.util.Locale.US);
        if (u.startsWith("http://") || u.startsWith("https://")) return REMOTE;
        if (u.startsWith("android.resource:")) return RESOURCE;
        if (u.startsWith("/") || u.startsWith("file:")) return FILE;
      }
      return ASSET;
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", ItemType.ASSET);

  public String uri;
  public String title;
  public String description;
  public String album;
  public String artist;
  public String genre;
  public String year;
  /** Publication date as given by the feed (RSS pubDate); DateParser.parse reads it. */
  public String date;
  /** Seconds; 0 when unknown. */
  public int duration;
  public ItemType type;

  public AudioItem(String uri, String title, String description, ItemType type)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = (type == null) ? ItemType.parse(null, uri) : type;
  }

  protected AudioItem(Parcel in)
  {
    uri = in.readString();
    title = in.readString();
    description = in.readString();
    album = in.readString();
    artist = in.readString();
    genre = in.readString();
    year = in.readString();
    date = in.readString();
    duration = in.readInt();
    type = ItemType.valueOf(in.readString());
  }

  /** The one item that stands for "no item"; compare with ==. */
  public static AudioItem empty()
  {
    return EMPTY;
  }

  /** Null-safe: both null, or the same track. */
  public static boolean same(AudioItem a, AudioItem b)
  {
    if (a == b) return true;
    if (a == null || b == null) return false;
    return a.matches(b);
  }

  /** Same track: same uri and type. */
  public boolean matches(AudioItem other)
  {
    return other != null && eq(uri, other.uri) && type == other.type;
  }

  public boolean isRemote()
  {
    if (uri == null) return false;
    String u = uri.toLowerCase(java.util.Locale.US);
    return u.startsWith("http://") || u.startsWith("https://");
  }

  public boolean isLocalFile()
  {
    return type == ItemType.FILE;
  }

  public boolean isAsset()
  {
    return type == ItemType.ASSET;
  }

  public boolean isResource()
  {
    return type == ItemType.RESOURCE;
  }

  public boolean isLiveStream()
  {
    return type == ItemType.LIVE_STREAM;
  }

  /** A remote file that can be saved to the cache (not a live stream). */
  public boolean isDownloadable()
  {
    return isRemote() && !isLiveStream() && !type.isExpandable();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof AudioItem)) return false;
    AudioItem a = (AudioItem) o;
    return eq(uri, a.uri) && eq(title, a.title) && eq(description, a.description) && eq(album, a.album)
        && eq(artist, a.artist) && eq(genre, a.genre) && eq(year, a.year) && eq(date, a.date)
        && duration == a.duration && type == a.type;
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(uri, title, type);
  }

  @Override
  public String toString()
  {
    return "AudioItem[" + type + " " + uri + " \"" + title + "\"]";
  }

  static boolean eq(String a, String b)
  {
    return (a == null || a.isEmpty()) ? (b == null || b.isEmpty()) : a.equals(b);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(uri);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(album);
    dest.writeString(artist);
    dest.writeString(genre);
    dest.writeString(year);
    dest.writeString(date);
    dest.writeInt(duration);
    dest.writeString(type.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}

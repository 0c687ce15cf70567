package astral.projection.essentials.dubapps;

/**
 * Live-stream server statistics as a SHOUTcast v1 server gives them in /7.html:
 * "&lt;body&gt;currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle&lt;/body&gt;".
 */
public class PlaybackResult
{
  private static final PlaybackResult EMPTY = new PlaybackResult();

  /** Non-zero when the stream is online. */
  public int status;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  /** kbit/s */
  public int bitrate;
  private String streamTitle = "";

  /** The result that stands for "no statistics"; compare with ==. */
  public static PlaybackResult empty()
  {
    return EMPTY;
  }

  /** The song title now on the stream; may contain commas. */
  public String getStreamTitle()
  {
    return streamTitle;
  }

  /** Parses a 7.html page; null when it is not one. */
  public static PlaybackResult parse(String html)
  {
    if (html == null) return null;
    String lower = html.toLowerCase(java.util.Locale.US);
    int start = lower.indexOf("<body>");
    int end = lower.indexOf("</body>");
    if (start < 0 || end < start) return null;
    String[] fields = html.substring(start + 6, end).trim().split(",", 7);
    if (fields.length < 7) return null;
    try
    {
      PlaybackResult r = new PlaybackResult();
      r.currentListeners = Integer.parseInt(fields[0].trim());
      r.status = Integer.parseInt(fields[1].trim());
      r.peakListeners = Integer.parseInt(fields[2].trim());
      r.maxListeners = Integer.parseInt(fields[3].trim());
      r.uniqueListeners = Integer.parseInt(fields[4].trim());
      r.bitrate = Integer.parseInt(fields[5].trim());
      r.streamTitle = fields[6].trim();
      return r;
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }
}

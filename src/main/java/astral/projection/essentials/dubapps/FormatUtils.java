package astral.projection.essentials.dubapps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Time and byte-size texts of the players and episode screens. */
public final class FormatUtils
{
  private FormatUtils()
  {
  }

  /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time counts as 0. */
  public static String formatMillis(int millis)
  {
    return formatSeconds(millis / 1000);
  }

  /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
  public static String formatSeconds(int seconds)
  {
    if (seconds < 0) seconds = 0;
    int h = seconds / 3600;
    int m = (seconds / 60) % 60;
    int s = seconds % 60;
    return (h > 0) ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
  }

  /** Bytes in progress-bar units (KiB), so that file sizes fit an int. */
  public static int toKilobytes(long bytes)
  {
    return (int) (bytes / 1024);
  }

  /** format (e.g. R.string.downloading_x_of_y_bytesize, "%1$s of %2$s") with both sizes as short texts. */
  public static CharSequence formatProgress(Context context, long done, long total, String format)
  {
    return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
  }

  /** format (e.g. R.string.downloading_x_bytesize, "%1$s") with the size as a short text. */
  public static CharSequence formatSize(Context context, long bytes, String format)
  {
    return String.format(format, Formatter.formatShortFileSize(context, bytes));
  }
}

package astral.projection.essentials.dubapps;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Screen facts for the grid layouts. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Grids adapt their column count on large screens (sw600dp and up). */
    public static boolean isAdaptiveLayout(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    /** The longest side of the display in pixels. */
    public static int getLongestSide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}

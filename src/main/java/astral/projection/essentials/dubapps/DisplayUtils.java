/*
 * Converts dp to whole pixels using the display density; 8 dp at density 2.0 gives 16 px.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}

package astral.projection.essentials.dubapps;

import android.content.Context;

/**
 * Stand-in for the analytics service's session state (the outside service would mark the app as
 * in the foreground or background). It only keeps the flag it is told.
 */
public final class SessionFlags {

    private static boolean active;

    private SessionFlags() {
    }

    public static void markForeground() {
        active = true;
    }

    public static void markBackground(Context context) {
        active = false;
    }

    /** True while an analytics session runs; the about screen then shows its analytics notice. */
    public static boolean isActive() {
        return active;
    }
}

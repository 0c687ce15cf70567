package astral.projection.essentials.dubapps;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the outside analytics service (sessions, screens and events would go to a remote
 * collector). Here nothing is sent and every call is a no-op; {@link #isEnabled} says no service is
 * configured. Other names the screens use for an event are pointed at {@link #trackEvent}.
 */
public final class Analytics {

    private Analytics() {
    }

    /** Safe to call repeatedly (the application and the settings screen both call it). */
    public static void init(Context context) {
    }

    public static boolean isEnabled(Context context) {
        return false;
    }

    public static void startSession(Context context) {
    }

    public static void stopSession(Context context) {
    }

    public static void onAppBackground(Context context) {
    }

    public static void trackScreenStart(Activity activity, String screenName) {
    }

    public static void trackScreenStop(Activity activity) {
    }

    /** Category, action, label (the label may be null). */
    public static void trackEvent(String category, String action, String label) {
    }

    public static void trackView(String viewName) {
    }
}

package astral.projection.essentials.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens an activity for a screen. The podcast lists hand an instance to the ad gate
 * (AdLoader.showInterstitial), which runs it once the ad is done; RSS screens
 * call start() directly.
 */
final class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    public void run() {
        start(activity, intent);
    }
}

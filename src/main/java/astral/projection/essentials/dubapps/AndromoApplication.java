/*
 * Tracks whether any activity is visible and drives session and analytics state from that, then
 * runs the app's one-time startup work. The lifecycle callbacks keep a count of started
 * activities. Only the changes from 0 to 1 and from 1 to 0 reach foregroundListener, which calls
 * setForegroundState. onCreate also records the first-launch date and bumps a launch counter in
 * the rating library's preference file. These writes happen before LateInit runs.
 */
package astral.projection.essentials.dubapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    /**
     * Static and assigned in onCreate after the callbacks are registered; the callbacks check for
     * null, so transitions before assignment are dropped rather than failing.
     */
    public static ForegroundListener foregroundListener;
    private static Resources resources;
    private static Context appContext;
    /**
     * Number of activities started but not yet stopped; 0 means no activity of this app is
     * visible.
     */
    public int activityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Session start and stop, and the background mark, use the static appContext, while
     * onAppBackground gets the passed context. appContext is therefore set in onCreate before the
     * listener that calls this is created.
     */
    static void setForegroundState(Context context, boolean inForeground) {

        //Is app in foreground?
        if (inForeground) {

            SessionFlags.markForeground();
            Analytics.startSession(appContext);

        } else {

            SessionFlags.markBackground(appContext);
            Analytics.stopSession(appContext);
            Analytics.onAppBackground(context);

        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Register lifecycle callbacks
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Moving between screens does not toggle the state. For example, A starts (count
                // 1, foreground true), then B starts before A stops (count 2), then A stops (back
                // to 1, no call).
                activityCount++;
                if (activityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                if (activityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        //Save resources and context
        resources = this.getResources();
        appContext = getApplicationContext();
        // The listener passes appContext, so both setForegroundState branches receive the
        // application context.
        foregroundListener = inForeground -> setForegroundState(appContext, inForeground);

        //Initialize Analytics
        Analytics.init(this);

        EarlyInit.run();

        //Initialize Ad Loader
        AdLoader.init(this);

        //Initialize rate library
        AppRate rateLibrary = AppRate.with(this);
        // Thresholds for when the rating prompt may appear: 3 install days, 0 launches and a 7-day
        // remind interval.
        rateLibrary.setInstallDays(3);
        rateLibrary.setLaunchTimes(0);
        rateLibrary.setRemindInterval(7);
        rateLibrary.setMessage(R.string.rate_popup_text);

        //Store the install date on first launch (AppRate's own preference file and keys)
        if (getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            // Runs only while the stored date is still 0, so the first launch's time is kept on
            // every later launch.
            SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        //Count this launch
        // Read, increment and write back run once per process start, so this counts process
        // creations, not activity openings.
        int launchTimes = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();

        // Runs last, after analytics, ads and the rating setup have been initialised.
        LateInit.run(this);
    }

    /**
     * Receives true when the first activity starts and false when the last started activity stops.
     */
    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

}

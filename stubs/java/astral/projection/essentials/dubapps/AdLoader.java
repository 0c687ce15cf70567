package astral.projection.essentials.dubapps;

import android.app.Activity;
import android.app.Application;
import android.view.View;

/**
 * Stand-in for the outside ad service (banners, interstitials). No ads are shown here: the load
 * calls leave the ad container as it is, and a screen to be opened after an interstitial is opened
 * at once. Other names used by the screens for these calls are pointed at the ones below.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void init(Application application) {
    }

    /** Loads a banner into the container; the stand-in shows none. */
    public static void loadAd(Activity activity, View container) {
    }

    public static void loadAd(Activity activity, View container, AdConfig.AdPosition position, boolean suppressAdmob) {
    }

    /** Would show an interstitial first; with no ad service the launcher runs at once. */
    public static void showInterstitial(Activity activity, Runnable launcher) {
        launcher.run();
    }

    public static void release(Activity activity) {
    }

    public static void resume() {
    }
}

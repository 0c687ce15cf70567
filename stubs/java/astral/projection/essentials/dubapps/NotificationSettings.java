package astral.projection.essentials.dubapps;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the push service's (OneSignal) notification settings; same job as
 * {@link PreferenceSetup#setUp}, to which it hands the fragment.
 */
public final class NotificationSettings {

    private NotificationSettings() {
    }

    public static void bind(PreferenceFragmentCompat fragment) {
        PreferenceSetup.setUp(fragment);
    }
}

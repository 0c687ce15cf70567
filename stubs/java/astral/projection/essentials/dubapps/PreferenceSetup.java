package astral.projection.essentials.dubapps;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the push service's (OneSignal) preference wiring. The notification preferences
 * loaded from xml/one_signal_preferences keep working as plain stored preferences; nothing is
 * sent to a push service.
 */
public final class PreferenceSetup {

    private PreferenceSetup() {
    }

    public static void setUp(PreferenceFragmentCompat fragment) {
    }
}

/*
 * Shows the podcast preferences from two XML resources and keeps each list preference's summary
 * set to its chosen entry. The play mode summary is filled in on resume. While resumed, the
 * fragment listens on the default shared preferences and updates the summary of any list
 * preference that changes; it unregisters on pause, so no callbacks arrive while it is not
 * resumed.
 */
package astral.projection.essentials.dubapps;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences
        .OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        addPreferencesFromResource(R.xml.one_signal_preferences);
        // Runs after both resources are added, so it sees the full preference screen.
        PreferenceSetup.setUp(this);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on playModePreference having been set in onCreatePreferences(), which runs before onResume.
        playModePreference.setSummary((java.lang.CharSequence) playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences,
            String key) {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so those changes and non-list preferences are skipped.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}

/*
 * Builds the settings screen from an XML preference resource. PreferenceSetup.setUp is then handed
 * the fragment, and it runs only after those preferences have been added.
 */
package astral.projection.essentials.dubapps;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        //Load preferences
        addPreferencesFromResource(R.xml.one_signal_preferences);

        //Set up preferences
        PreferenceSetup.setUp(this);
    }
}

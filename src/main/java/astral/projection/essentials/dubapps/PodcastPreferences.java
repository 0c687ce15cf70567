/*
 * Hosts the podcast settings screen. It inflates a layout, places a PodcastPreferencesFragment in
 * its content container and turns the toolbar into an action bar with up navigation. Screen
 * tracking starts in onStart and stops in onStop, where AdLoader.release is also called. The
 * static getDefaultPlayMode reads the play mode stored under the same key as the fragment's list
 * preference.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the preferences object is null or the key is unset.
     * PlayMode.valueOf throws if the stored string is not a constant name.
     */
    public static PlayMode getDefaultPlayMode(
            final Context context) {
        PlayMode defaultMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return ((prefs != null) ? PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name())) :
                defaultMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.init(this);
        setContentView(R.layout.podcast_preferences_layout);
        // replace() swaps out a fragment restored after recreation instead of stacking a second
        // copy.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new
                PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The up button closes this screen, and the item is still passed to super.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackScreenStart(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.release(this);
        Analytics.trackScreenStop(this);
    }
}

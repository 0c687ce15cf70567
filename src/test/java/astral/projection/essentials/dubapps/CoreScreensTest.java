/*
 * Robolectric tests of the dashboard's options menu and the screens it opens, plus the session
 * flag that follows the activity's foreground state. Each menu test clicks an item with
 * shadowOf(...).clickMenuItem and takes the intent the dashboard started. Where a screen is
 * checked, the test builds that screen's activity from the captured intent, so any extras the
 * dashboard put in reach it. The play-mode test covers the round trip from a ListPreference to
 * PodcastPreferences.getDefaultPlayMode.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

    @Test
    public void aboutItemOpensTheAboutScreenWithVersion() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.andromo_about);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The about activity is built from the intent the menu click produced, not from a bare
        // class, so it sees the same extras as on a device.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Astral Projection Essentials", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void settingsItemOpensTheGeneralSettings() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.andromo_settings);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        AndromoPreferencesActivity settings = Robolectric.buildActivity(AndromoPreferencesActivity.class, intent).setup().get();
        // The settings screen hosts its preferences in a fragment inside the podcast_pref_content
        // container. The test looks the fragment up there and casts it to reach the preferences.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        assertEquals("Receive notifications", fragment.findPreference("notifications_enabled").getTitle().toString());
    }

    @Test
    public void chosenPlayModeIsReadBackByGetDefaultPlayMode() {
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice is stored, the summary reads "Stream" and getDefaultPlayMode returns
        // STREAM, so the two defaults must stay in step.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(prefs));

        // setValue stores the choice in shared preferences. getDefaultPlayMode reads it back from
        // there, and the summary follows the new entry, "Download first".
        playMode.setValue("DOWNLOAD");
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
        assertEquals("Download first", playMode.getSummary().toString());
    }
    @Test
    public void shareItemSharesTheApp() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.andromo_share_app);
        // The started intent is a chooser, and the actual ACTION_SEND intent is wrapped inside it
        // under EXTRA_INTENT.
        Intent send = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the end of the shared text is checked: a store link whose id query is this app's
        // package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=astral.projection.essentials.dubapps"));
    }

    @Test
    public void foregroundChangesReachTheSession() {
        ActivityController<Dashboard_000> controller = Robolectric.buildActivity(Dashboard_000.class).setup();
        // After setup() has resumed the activity the session flag is set. Pausing and stopping
        // must clear it, which shows that lifecycle callbacks, not only creation, update
        // SessionFlags.
        assertTrue(SessionFlags.isActive());
        controller.pause().stop();
        assertFalse(SessionFlags.isActive());
    }
}

/*
 * Robolectric tests of the root dashboard activity, each building a fresh Dashboard_000 through
 * its full lifecycle with setup(). The tests check that the list shows the titles and class names
 * from the resource arrays and that tapping a row starts the class at that position. They also
 * cover the email entry's mailto intent, the toast for a class name that cannot be resolved, the
 * rating dialog after the stored install date is moved back, and the theme check in
 * AndromoActivity.ParentChecker.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreDashboardTest {

    /**
     * Rows only get view holders once the list has been measured and laid out, so this scrolls to
     * the position and lays the list out at 1080 by 1920 first. Without that,
     * findViewHolderForAdapterPosition would return null for the row.
     */
    private static RecyclerView.ViewHolder showEntry(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsTheArraysAndATapStartsTheClassAtThatPosition() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        assertEquals("Astral Projection Essentials", dashboard.getSupportActionBar().getTitle());
        // Each entry in the class-name array becomes one adapter row, so the row count must match
        // that array's length.
        assertEquals(classes.length, list.getAdapter().getItemCount());

        RecyclerView.ViewHolder holder = showEntry(list, 1);
        assertEquals(titles[1], ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
        // The click handler should start the activity named at the same index of the class array.
        // Row 1 is therefore expected to start classes[1], not the row's title.
        holder.itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(classes[1], started.getComponent().getClassName());
    }

    @Test
    public void emailEntryHandsAMailtoIntentToTheSystem() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        // AdSlotResolver.getIndex gives the adapter position of the row bound to Email30599, so
        // the test does not depend on where that entry sits in the list.
        int email = AdSlotResolver.getIndex(dashboard, Email30599.class.getName());
        showEntry(list, email).itemView.performClick();
        Intent sent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The '@' arrives percent-encoded in the data string, and the test asserts that encoded
        // form as it is.
        assertEquals("mailto:contact%40example.com", sent.getDataString());
        assertEquals("Hello", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unknownEntryClassShowsAToastAndStartsNothing() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The class name cannot be loaded. The helper must start nothing and instead show a toast
        // made from "Failed to open " followed by the label, here "Gone".
        IntentUtils.startActivity(dashboard, "astral.projection.essentials.dubapps.NoSuchScreen", "Gone");
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("Failed to open Gone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rootDashboardShowsTheRateDialogOnceInstallDaysHavePassed() throws Exception {
        // AppRate is a process singleton: it keeps the context of the first application the JVM made.
        Field field = AppRate.class.getDeclaredField("context");
        // The singleton's private context field is read so the test writes to the same preferences
        // file the rating check reads, not to a file of a later test application.
        field.setAccessible(true);
        SharedPreferences ratePrefs = ((Context) field.get(AppRate.with(RuntimeEnvironment.getApplication())))
                .getSharedPreferences("android_rate_pref_file", 0);
        // Defaults to 0 if no install date has been stored yet.
        long installed = ratePrefs.getLong("android_rate_install_date", 0);
        // Moves the install date back by four days (345,600,000 ms), which the test expects to be
        // enough for the next dashboard launch to show the dialog.
        ratePrefs.edit().putLong("android_rate_install_date", installed - 4L * 24 * 3600 * 1000).commit();
        try {
            Robolectric.buildActivity(Dashboard_000.class).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog != null && dialog.isShowing());
        } finally {
            // Restores the saved date even when the assertion fails, because the singleton's
            // preferences outlive this test and would back-date later ones.
            ratePrefs.edit().putLong("android_rate_install_date", installed).commit();
        }
    }

    @Test
    public void parentCheckerReadsTheThemeStyleFamily() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // A ContextThemeWrapper over AppTheme should reach the "material" family. The plain
        // AppCompat theme should not, which shows that the check follows the theme's style parents
        // and does not always return true.
        assertTrue(checker.isReachable(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), "material"));
        assertFalse(checker.isReachable(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat), "material"));
    }
}

/*
 * Boots the app under Robolectric in a 360 by 640 dp window with native graphics and picks a
 * screen from the start.args system property. It lets background work run through DeviceRig.pump,
 * then dumps the visible texts and a rendered image of the window. start chooses the intent,
 * launch builds and settles an activity, and report walks the view tree and writes the image. The
 * static device field must be set before settle is called.
 */
package astral.projection.essentials.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: Robolectric hosts the app as Android would, starting
 * AndromoApplication from the manifest (with the stand-in server, and the services the app starts run
 * as Android would by DeviceRig) and then the launcher activity, or the screen named by
 * -Dstart.args (a class name), or the dashboard entry at -Dstart.args (a position) by tapping it.
 * It prints the texts the screen shows and writes a PNG of its window under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /**
     * Static so the static helpers can pump it; assigned at the top of start() before any activity
     * is built.
     */
    private static DeviceRig device;

    @Test
    public void start() throws Exception {
        device = new DeviceRig();
        // A device grants the manifest's install-time permissions; Robolectric does not.
        shadowOf(device.app).grantPermissions(device.app.getPackageManager().getPackageInfo(device.app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A blank or absent property opens the dashboard, digits name a dashboard position, and
        // anything else names an activity class.
        String arg = System.getProperty("start.args", "").trim();
        Activity shown;
        if (!arg.isEmpty() && !arg.matches("\\d+")) {
            // A name without a dot is taken from the dashboard's package, so Dashboard_000 and its
            // fully qualified name both work.
            String name = arg.contains(".") ? arg : Dashboard_000.class.getPackage().getName() + "." + arg;
            shown = launch(new Intent().setClassName("astral.projection.essentials.dubapps", name));
        } else {
            // The dashboard is started with the MAIN action and LAUNCHER category, as the home
            // screen would start it.
            shown = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("astral.projection.essentials.dubapps", Dashboard_000.class.getName()));
            if (!arg.isEmpty()) {
                // The first RecyclerView found in a depth-first walk of the window is taken to be
                // the dashboard list.
                RecyclerView list = find(shown.getWindow().getDecorView(), RecyclerView.class);
                int position = Integer.parseInt(arg);
                // Scrolling and settling first lets the list bind a holder for the position; for a
                // position the list has no row for, the holder is null and the click throws.
                list.scrollToPosition(position);
                settle(shown);
                list.findViewHolderForAdapterPosition(position).itemView.performClick();
                settle(shown);
                Intent next = shadowOf(shown).getNextStartedActivity();
                System.out.println("tapped entry " + position + " -> " + next);
                // If the tap started nothing, or an intent with no component, the dashboard itself
                // is reported.
                if (next != null && next.getComponent() != null) {
                    shown = launch(next);
                }
            }
        }
        report(shown);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The class comes from the intent's component name, so only explicit intents can be
        // launched.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    private static void settle(Activity activity) throws InterruptedException {
        // Twenty rounds of pumping the rig with 100 ms sleeps, about two seconds, give work on
        // other threads time to finish and post back.
        for (int i = 0; i < 20; i++) {
            device.pump();
            Thread.sleep(100);
        }
    }

    private static void report(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        // Math.max(1, ...) keeps createBitmap from getting a zero size when the window has not
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        // Creates target/start/ if needed; the file is named after the activity's simple class
        // name and replaced on each run.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== picture: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Views that are invisible or gone are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof android.webkit.WebView) {
            // The host's WebView draws no page: say which page it holds.
            System.out.println("  [web page " + ((android.webkit.WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * Searches depth first, the root included, and returns the first match, or null when nothing
     * matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

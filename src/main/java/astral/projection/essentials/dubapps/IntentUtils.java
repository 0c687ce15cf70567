package astral.projection.essentials.dubapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents for links and app screens.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Opens the app screen an "andromo:" link names: andromo://&lt;ActivityClassName&gt;, e.g.
     * andromo://Custompage871527 opens Custompage871527. Returns false when no such screen starts.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.isEmpty()) {
            return false;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(),
                IntentUtils.class.getPackage().getName() + "." + name));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for an sms:/smsto: link (ACTION_SENDTO); other schemes get ACTION_VIEW. */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** Views the URL in a browser or other app; throws ActivityNotFoundException if none takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens a dashboard entry by its fully qualified class name: an Activity is started; any
     * other class (e.g. Email30599) is created and its runIntent(Context) called. When the class
     * cannot be loaded or run, a toast names the entry's title.
     */
    public static void startActivity(Context context, String className, String title) {
        try {
            Class<?> cls = Class.forName(className);
            if (Activity.class.isAssignableFrom(cls)) {
                Intent intent = new Intent(context, cls);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else {
                Object entry = cls.getDeclaredConstructor().newInstance();
                cls.getMethod("runIntent", Context.class).invoke(entry, context);
            }
        } catch (ReflectiveOperationException | ActivityNotFoundException e) {
            android.widget.Toast.makeText(context, context.getString(R.string.failed_to_open_url, title),
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}

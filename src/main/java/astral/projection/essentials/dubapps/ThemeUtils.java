package astral.projection.essentials.dubapps;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/** Theme lookups: an activity's manifest theme and the values of theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The color value of a theme attribute of the context's theme (0 if unset). */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /** The resource id a theme attribute of the context's theme refers to (0 if unset). */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The theme the manifest gives the activity class (the application's theme when it names
     * none); 0 when the class is not a declared activity, e.g. the Email30599 entry.
     */
    public static int getActivityTheme(Context context, String className) {
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The resource id an attribute refers to in the given theme (0 for no theme or no value). */
    public static int getThemeAttributeResourceId(int themeResId, int attr) {
        Context context = AndromoApplication.getAppContext();
        if (themeResId == 0 || context == null) {
            return 0;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(themeResId, new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context wrapped in a theme (e.g. the one R.attr.toolbar_theme names). */
    public static Context createThemedContext(Context context, int themeResId) {
        return new android.view.ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color (android:textColorPrimary). */
    public static int primaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text color (android:textColorSecondary), or the fallback if unset. */
    public static int secondaryTextColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }
}

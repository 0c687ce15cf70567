package astral.projection.essentials.dubapps;

import android.content.Context;

/** Looks a screen up among the dashboard entries (activity_000_classes / activity_000_titles). */
public final class AdSlotResolver {

    private AdSlotResolver() {
    }

    /** The dashboard position of the context's own class, -1 if it is not listed. */
    public static int resolve(Context context) {
        return getIndex(context, context.getClass().getName());
    }

    /** The dashboard position of a fully qualified class name, -1 if it is not listed. */
    public static int getIndex(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The dashboard title at a position, null when there is none. */
    public static String getName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : null;
    }
}

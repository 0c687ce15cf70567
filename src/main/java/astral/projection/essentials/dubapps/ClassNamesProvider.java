package astral.projection.essentials.dubapps;

import android.content.Context;

/** Gives the fully qualified class names of a dashboard's entries. */
public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}

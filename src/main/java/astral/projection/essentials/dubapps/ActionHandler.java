package astral.projection.essentials.dubapps;

import android.database.Cursor;

/** The actions a cursor-backed list hands to its screen: open an item, share an item. */
public final class ActionHandler {

    private ActionHandler() {
    }

    public interface ItemOpenListener {
        void openItem(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void shareItem(Cursor cursor, int position);
    }
}

/*
 * Looks up the root, image and title views of an inflated dashboard_item once, so callers reach
 * them through final fields instead of repeated findViewById calls.
 */
package astral.projection.essentials.dubapps.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import astral.projection.essentials.dubapps.R;

/** Views of layout/dashboard_item (written by hand: the data binding compiler is not used). */
public class DashboardItemBinding extends ViewDataBinding {

    public final View itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    protected DashboardItemBinding(View root) {
        super(root);
        // findViewById returns null for an id the layout lacks, and the field then stays null.
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent goes to LayoutInflater; with true, inflate returns the parent rather than
        // the item view, and the lookups then search from the parent.
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}

/*
 * Holds the root, thumbnail, title, date and share views of one inflated youtube_item, found once
 * at construction; YouTubeItemBindingUtils.bind fills them.
 */
package astral.projection.essentials.dubapps.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import astral.projection.essentials.dubapps.R;

/** Views of layout/youtube_item (written by hand: the data binding compiler is not used). */
public class YoutubeItemBinding extends ViewDataBinding {

    public final View itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;
    public final TextView itemDate;
    public final View itemShare;

    protected YoutubeItemBinding(View root) {
        super(root);
        // item_root and item_share are kept as plain View; any field is null when the layout lacks
        // its id, which is why YouTubeItemBindingUtils checks itemRoot and the image view before
        // use.
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
        itemDate = (TextView) root.findViewById(R.id.item_date);
        itemShare = root.findViewById(R.id.item_share);
    }

    public static YoutubeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Same inflate rule as DashboardItemBinding: with attachToParent true, the parent is the
        // root the fields are searched from.
        return new YoutubeItemBinding(inflater.inflate(R.layout.youtube_item, parent, attachToParent));
    }
}

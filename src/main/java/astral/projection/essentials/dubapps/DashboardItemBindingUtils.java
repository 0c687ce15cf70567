/*
 * Fills a dashboard row with its title and image, and sets the root's content description to the
 * title so that accessibility services read it.
 */
package astral.projection.essentials.dubapps;

import astral.projection.essentials.dubapps.databinding.DashboardItemBinding;

/** Puts a dashboard entry's title and image into its row. */
public class DashboardItemBindingUtils extends ItemBindingUtils {

    public DashboardItemBindingUtils() {
    }

    public void bind(DashboardItemBinding binding, String title, int imageResId) {
        bindText(binding.itemTitle, title);
        bindImage(binding.itemImage, imageResId);
        if (binding.itemRoot != null) {
            binding.itemRoot.setContentDescription(title);
        }
    }
}

/*
 * Callback for a tap on a dashboard row and its holder.
 */
package astral.projection.essentials.dubapps;

import android.view.View;

public interface OnDashboardItemClickListener {
    void onItemClick(View view, BindingViewHolder holder);
}

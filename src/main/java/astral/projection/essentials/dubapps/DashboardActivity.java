package astral.projection.essentials.dubapps;

import android.os.Bundle;
import android.widget.LinearLayout;

import hotchemi.android.rate.AppRate;

/**
 * Base of the dashboards: the grid of app screens. The root dashboard shows the "rate this app"
 * prompt once AppRate's conditions are met; dashboards that show ads load them into
 * R.id.contentAdLayout; the share action shares the app (AndromoActivity's common menu).
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean isRootDashboard();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    @Override
    protected abstract DashboardAdapter createAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0 && recyclerView != null) {
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        }
        if (getShowAdsOnDashboard()) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
        if (isRootDashboard() && savedInstanceState == null) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }
}

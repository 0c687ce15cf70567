/*
 * Configures the shared RSS list behaviour of RSSActivityBase for one dashboard screen. Each
 * override supplies a value the base class asks for, such as the layout, the feed URL from
 * resources, the list adapter, the detail activity and the analytics labels. Media support is off,
 * and both refresh hooks do nothing.
 */
package astral.projection.essentials.dubapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/** The RSS list screen on the dashboard: the stand-in feed, articles shown in the classic pager. */
public class Rss_1584917908_423528bc1c extends RSSActivityBase {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Rss_1584917908_423528bc1c_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before the base looks up its refresh item.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The activity passes itself as both the open and the share listener, so taps reach its
        // ItemOpenListener and ItemShareListener methods.
        return new RssListAdapter(this, this, this, getItemBindingUtils());
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Each call builds a new ItemBindingUtils; nothing is cached.
        return new ItemBindingUtils();
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.Rss_1584917908_423528bc1c_feed_url);
    }

    @Override
    protected boolean isMediaSupported() {
        return false;
    }

    @Override
    protected ItemAction getItemAction() {
        return ItemAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        // Up navigation returns to this same screen class.
        return new Intent(this, Rss_1584917908_423528bc1c.class);
    }

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.Rss_1584917908_423528bc1c_activity_title);
    }

    @Override
    protected void onRefreshStart() {
    }

    @Override
    protected void onRefreshEnd() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }
}

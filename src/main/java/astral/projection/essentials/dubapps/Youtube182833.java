/*
 * A list screen for one YouTube feed, built on YouTubeActivityBase. It supplies the feed URL and
 * title from string resources, plus fixed grid and decoration settings that the base class reads.
 * Pulling down at the top calls refresh() and pulling up at the bottom calls loadFeed(true, true).
 * The base class then calls onFeedLoadStarted and onFeedLoadFinished, which drive the two
 * spinners.
 */
package astral.projection.essentials.dubapps;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube182833 extends YouTubeActivityBase {
    /**
     * Created on the first getItemBindingUtils call and reused by every instance of this screen.
     */
    private static YouTubeItemBindingUtils itemBindingUtils;
    private SwipeRefreshLayout refreshLayout;
    private BottomSwipeRefreshLayout bottomRefreshLayout;
    /**
     * Built once in the static block; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentCheck;

    static {
        Youtube182833.parentCheck = new AndromoActivity.ParentChecker();
    }

    public Youtube182833() {
        super();
    }

    @Override
    protected final String getFeedUrl() {
        return this.getString(R.string.Youtube182833_youtube_feed_url);
    }

    /**
     * Always stops the top spinner. The bottom spinner is handled only if it is showing, which
     * means the load came from a bottom pull.
     */
    @Override
    protected final void onFeedLoadFinished() {
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
        }
        if (this.bottomRefreshLayout != null && this.bottomRefreshLayout.isRefreshing() && recyclerView != null) {
            // Scroll past the bottom refresh indicator once it closes
            this.recyclerView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    Youtube182833.this.bottomRefreshLayout.setRefreshing(false);
                    Youtube182833.this.recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube182833.this, 64.0F));
                }
            }, 350L);
        }
    }

    @Override
    protected final void onFeedLoadStarted() {
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The "16:9" string passed to the adapter is the item shape used for this feed.
        return new YouTubeAdapter(this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Youtube182833_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (Youtube182833.itemBindingUtils == null) {
            Youtube182833.itemBindingUtils = new YouTubeItemBindingUtils();
        }
        return Youtube182833.itemBindingUtils;
    }

    /**
     * Grid settings read by the base class: 4 columns, at least 4 spans, at most 4 in portrait and
     * 5 in landscape, minimum span size 180 and maximum 0.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style name.
        return Youtube182833.parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Views are looked up after super.onCreate, so the layout must already be set by then. A
     * missing view leaves its field null, and every use checks for that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Youtube182833_activity_title);
        this.refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    Youtube182833.this.refresh();
                }
            });
        }
        this.bottomRefreshLayout = (BottomSwipeRefreshLayout) this.findViewById(R.id.bottom_swipe_container);
        if (this.bottomRefreshLayout != null) {
            this.bottomRefreshLayout.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
                @Override
                public final void onBottomRefresh() {
                    // A bottom pull asks the base class for more of the feed. onFeedLoadFinished
                    // later closes this spinner.
                    Youtube182833.this.loadFeed(true, true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The screen's own items are inflated before the base class adds its own.
        this.getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        // Layout that onCreate searches for swipe_container and bottom_swipe_container.
        this.setContentView(R.layout.youtube_main);
    }
}

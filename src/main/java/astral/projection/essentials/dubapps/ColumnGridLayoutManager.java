package astral.projection.essentials.dubapps;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This {@link GridLayoutManager} subclass adapts its span count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount. computeSpanCount uses it as the base count.
     */
    protected int spanCount;
    /**
     * Weak, so the layout manager does not keep a detached RecyclerView reachable. Empty until
     * onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected final class GridSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GridSpanListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Run only once, then recompute the span count now that the width is known.
            View recycler = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            applyComputedSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int visibleColumnCount) {
        super(context, visibleColumnCount);
    }

    /**
     * Returns overrideSpanCount unchanged when the manager is detached, the view is unmeasured, or
     * the layout is not adaptive.
     */
    protected final int computeSpanCount(int overrideSpanCount) {
        // Try to find the RecyclerView we are registered with.
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return overrideSpanCount;
        }

        if (recycler.getWidth() == 0) {
            // RecyclerView is currently not measured - schedule a re-measurement when
            // global layout fires.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new GridSpanListener(recycler));
            return overrideSpanCount;
        }

        // Calculate new number of spans based on total width of recycler + width of columns
        // that look good at this grid size.
        Context context = recycler.getContext();
        int newSpanCount = overrideSpanCount;
        if (ScreenUtils.isAdaptiveLayout(context)) {
            int recyclerWidth = recycler.getWidth();
            int longestSide = ScreenUtils.getLongestSide(context);
            // overrideSpanCount must be at least 1 for this division.
            int idealChildWidth = longestSide / overrideSpanCount;
            int minValue = Integer.MAX_VALUE;
            int maxAttepts = 9;
            int previousResult = Integer.MAX_VALUE;
            // Tries overrideSpanCount up to overrideSpanCount + 8 spans and keeps the one whose
            // column width is closest to the ideal width, stopping once the gap grows. Example:
            // longestSide 1920 and base 4 give an ideal of 480. On a 2400 px view, 4 spans give
            // 600 (gap 120), 5 give 480 (gap 0), and 6 give 400 (gap 80, which stops the loop), so
            // the result is 5.
            for (int i = 0; i < maxAttepts; i++) {
                int trialNumber = overrideSpanCount + i;
                int newSpans = recyclerWidth / trialNumber;
                int result = Math.abs(newSpans - idealChildWidth);
                if (result < minValue) {
                    minValue = result;
                    newSpanCount = trialNumber;
                }
                else if (result > previousResult) {
                    break;
                }
                previousResult = result;
            }
        }
        else {
            recycler.getWidth();
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        recyclerRef = new WeakReference<>(recycler);
        // Use this opportunity to apply auto resizing.
        applyComputedSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so later computeSpanCount calls fall back to the base count.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded after the super call so every explicit span change becomes the next base.
        this.spanCount = spanCount;
    }

    private void applyComputedSpanCount(int computedSpanCount) {
        super.setSpanCount(computedSpanCount);
    }
}

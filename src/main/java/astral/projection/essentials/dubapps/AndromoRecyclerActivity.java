package astral.projection.essentials.dubapps;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the screens that show a grid of items (dashboard, YouTube and RSS lists). The layout
 * set by setContentView() holds the list as R.id.recycler; it gets a ColumnGridLayoutManager
 * with getLayoutColumns() columns (kept within the min/max spans), items spanning columns to keep
 * within the min/max span sizes (dp), a spacing decoration, and the adapter from createAdapter().
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    protected RecyclerView recyclerView;

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    /** 0 = no decoration, otherwise a spacing of getDecorationSize() dp around each item. */
    protected int getDecorationType() {
        return 0;
    }

    protected float getDecorationSize() {
        return 0;
    }

    protected int getLayoutStyle() {
        return 0;
    }

    protected boolean getLayoutMatchNaturalSpanSize() {
        return false;
    }

    protected int getLayoutMinSpans() {
        return 1;
    }

    protected int getLayoutColumns() {
        return 1;
    }

    /** 0 = no maximum. */
    protected int getLayoutMaxSpansPortrait() {
        return 0;
    }

    /** 0 = no maximum. */
    protected int getLayoutMaxSpansLandscape() {
        return 0;
    }

    protected float getLayoutMinSpanSize() {
        return 0;
    }

    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView == null) {
            return;
        }
        final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(this, getSpanCount());
        final int minSize = DisplayUtils.dpToPx(this, getLayoutMinSpanSize());
        final int maxSize = DisplayUtils.dpToPx(this, getLayoutMaxSpanSize());
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // As many columns as make the item at least minSize wide (and, unless 0, at most maxSize), up to all.
                float column = recyclerView.getWidth() / (float) grid.getSpanCount();
                if (column <= 0) {
                    return 1;
                }
                int spans = (int) Math.ceil(minSize / column);
                if (maxSize > 0) {
                    spans = Math.min(spans, (int) (maxSize / column));
                }
                return Math.max(1, Math.min(spans, grid.getSpanCount()));
            }
        });
        recyclerView.setLayoutManager(grid);
        if (getDecorationType() != 0 && getDecorationSize() > 0) {
            final int space = DisplayUtils.dpToPx(this, getDecorationSize());
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        recyclerView.setAdapter(createAdapter());
    }

    /** getLayoutColumns() kept between the minimum and the maximum for the orientation. */
    protected int getSpanCount() {
        int spans = Math.max(getLayoutColumns(), Math.max(1, getLayoutMinSpans()));
        int max = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return max > 0 ? Math.min(spans, max) : spans;
    }

    /** Hands the cursor to the list adapter when it is cursor-backed. */
    protected void swapCursor(Cursor cursor) {
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        if (adapter instanceof CursorSwapper) {
            ((CursorSwapper) adapter).swapCursor(cursor);
        }
    }

    /** A cursor-backed list adapter. */
    public interface CursorSwapper {
        void swapCursor(Cursor cursor);
    }
}

/*
 * ViewPager asks canScroll about the views under a horizontal drag. An ExtendedWebView answers
 * itself, so a web page keeps the drag until it reaches its edge.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A ViewPager that lets a page's web view scroll sideways before the pager swipes. */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            // dx is the finger's movement, so -dx is the direction the content would scroll.
            return ((ExtendedWebView) v).canScrollHorizontallyInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}

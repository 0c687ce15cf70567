/*
 * WebView that adds a check for whether horizontal scrolling is still possible in a given
 * direction.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

public ExtendedWebView(Context context) {
	super(context);
}

public ExtendedWebView(Context context, AttributeSet attrs) {
	super(context, attrs);
}

public final boolean canScrollHorizontallyInDirection(int direction) {
	int hScrollOffset = computeHorizontalScrollOffset();
	// Range is content width minus visible width, and zero means the content fits, so both
	// directions give false. With a range of 600, offset 599 already counts as the right edge.
	int hScrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
	
	if (hScrollRange == 0) {
		return false;
	} else {
		if (direction < 0)
			return hScrollOffset > 0;
		else
			return hScrollOffset < hScrollRange - 1;
	}
}

}

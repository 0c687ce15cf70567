/*
 * RecyclerView that releases its adapter when it is removed from a window, so the adapter and its
 * item views are not kept after detaching.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

public DetachingRecyclerView(Context context) {
	super(context);
}

public DetachingRecyclerView(Context context, AttributeSet attrs) {
	super(context, attrs);
}

public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
}

@Override
public void onDetachedFromWindow() {
	super.onDetachedFromWindow();
	// Passing true removes and recycles the current item views as the adapter is cleared.
	swapAdapter(null, true);
}

}

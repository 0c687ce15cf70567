/*
 * Configures and runs a root dashboard screen. The overridden getters give the base activity its
 * toolbar, ads, sharing, span and decoration settings, and createAdapter supplies the item
 * adapter. A tap on an item arrives through the holder overload of onItemClick. That method looks
 * up an activity class name and a title for the row in two parallel string-array resources and
 * starts the activity through IntentUtils. When shared-element transitions are on, it first gives
 * the tapped item's views per-item transition names and picks target names from the destination's
 * app-bar theme attribute. The binding helper is created lazily in a static field and shared by
 * all instances.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import astral.projection.essentials.dubapps.databinding.DashboardItemBinding;

public class Dashboard_000 extends DashboardActivity
					implements ClassNamesProvider, OnDashboardItemClickListener {

/**
 * Created on first use by getItemBindingUtils and then shared by every instance of this class.
 */
private static DashboardItemBindingUtils itemBindingUtils;
private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
private static final boolean rootDashboard = true;

private boolean initialized = true;
private boolean tracked = true;



public static Intent createIntent(Context context) {
	Intent intent = new Intent(context, Dashboard_000.class);
	// CLEAR_TOP makes a launch return to an existing copy of this dashboard in the task and
	// removes the activities above it, rather than stacking a new copy.
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	return intent;
}

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Dashboard_000_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
	return "Dashboard";
}

@Override
protected boolean getHandleCustomWindowColor() {
	return true;
}

@Override
protected int getBackgroundImageDrawableId() {
	return 0;
}

@Override
protected boolean getBackgroundImageEnabled() {
	return false;
}

@Override
protected int getDecorationType() {
	return 1;
}

@Override
protected float getDecorationSize() {
	return 4;
}

@Override
protected int getLayoutStyle() {
	return 0;
}

@Override
protected boolean getLayoutMatchNaturalSpanSize() {
	return true;
}

@Override
protected int getLayoutMinSpans() {
	return 4;
}

@Override
protected int getLayoutColumns() {
	return 4;
}

@Override
protected int getLayoutMaxSpansPortrait() {
	return 4;
}

@Override
protected int getLayoutMaxSpansLandscape() {
	// Landscape allows one more span than portrait (5 against 4); the minimum spans, the column
	// count and the portrait maximum are all 4.
	return 5;
}

@Override
protected float getLayoutMinSpanSize() {
	return 180;
}

@Override
protected float getLayoutMaxSpanSize() {
	return 0;
}

@Override
protected boolean isRootDashboard() {
	return rootDashboard;
}

@Override
protected boolean getShowAdsOnDashboard() {
	return true;
}

@Override
protected boolean isDetailActivity() {
	return false;
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected boolean isShareActionEnabled() {
	return true;
}

@Override
protected boolean isParentReachable() {
	// Because rootDashboard is true, the first operand is false and the theme check is never
	// evaluated, so this always returns false.
	return !isRootDashboard()
				&& themeHelper.isReachable(this, "material");
}

@Override
protected boolean isHiddenActivity() {
	return false;
}

@Override
protected void setContentView() {
	setContentView(R.layout.material_dashboard_vertical_main);
}

@Override
protected DashboardAdapter createAdapter() {
	return new DashboardAdapter(this, this, "3:1");
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Dashboard_000_activity_title);
}

private void unbindDrawables(View view) {
	if (view == null)
		return;
	
	if (view.getBackground() != null)
		view.getBackground().setCallback(null);
	
	if (view instanceof ViewGroup) {
		for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			unbindDrawables(((ViewGroup)view).getChildAt(i));
		((ViewGroup)view).removeAllViews();
	}
}

public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
	// Titles and class names are parallel arrays indexed by the same position; the guard below
	// checks only the class array, so the titles array needs at least as many entries.
	String[] titles = getResources().getStringArray(R.array.activity_000_titles);
	String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
	
	// Positions outside the class list are ignored rather than indexing outside the array.
	if (position < 0 || position >= classNames.length)
		return;
	
	if (sharedElementTransitionsEnabled) {
		View statusBarBGView = findViewById(android.R.id.statusBarBackground);
		View navigationBarView = findViewById(android.R.id.navigationBarBackground);
		View toolbar = toolbarView;

		DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
		if (itemBinding.itemRoot != null) {
			// The id suffix keeps the names unique per item: id 7 gives item_root_7, item_image_7
			// and item_title_7.
			ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + id);
		}

		ImageView imageView = null;
		if (itemBinding.itemImage != null) {
			imageView = itemBinding.itemImage;
			ViewCompat.setTransitionName(itemBinding.itemImage, "item_image_" + id);
		}

		TextView textView = null;
		if (itemBinding.itemTitle != null) {
			textView = itemBinding.itemTitle;
			ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + id);
		}

		// Reads the app_bar_layout attribute from the theme of the activity about to open, so the
		// transition targets match that activity's app bar.
		int parentAppBarLayout = ThemeUtils.getThemeAttributeResourceId(
				ThemeUtils.getActivityTheme(this, classNames[position]),
				R.attr.app_bar_layout);
		boolean hasImage = true;
		boolean hasCollapsingAppBarLayout = true;
		// Collapsing with image keeps both flags true; collapsing without image clears hasImage;
		// standard without image clears both; any other layout keeps hasImage but clears
		// hasCollapsingAppBarLayout.
		switch (parentAppBarLayout) {
			case R.layout.collapsing_app_bar_with_image:
				break;
			case R.layout.collapsing_app_bar_no_image:
				hasImage = false;
				break;
			case R.layout.standard_app_bar_no_image:
				hasImage = false;
				hasCollapsingAppBarLayout = false;
				break;
			default:
				hasCollapsingAppBarLayout = false;
				break;
		}

		List<Pair<View, String>> sharedElements = new ArrayList<>(8);
		if (imageView != null) {
			String imageTransitionName = "activity_image";
			// A solid-colour placeholder, or a destination without a header image, maps the item
			// image onto the app bar instead of onto an image.
			if (imageView.getDrawable() instanceof ColorDrawable || !hasImage)
				imageTransitionName = "app_bar_layout";
			sharedElements.add(Pair.create(imageView, imageTransitionName));
		}

		if (textView != null) {
			String collapsingToolbarTransitionName = "toolbar";
			// The title maps onto the collapsing toolbar only when the destination's app bar
			// collapses; otherwise it targets the plain toolbar.
			if (hasCollapsingAppBarLayout)
				collapsingToolbarTransitionName = "collapsing_toolbar";
			sharedElements.add(Pair.create(textView, collapsingToolbarTransitionName));
		}

		sharedElements.add(Pair.create(statusBarBGView, "android:status:background"));
		sharedElements.add(Pair.create(navigationBarView, "android:navigation:background"));
		sharedElements.add(Pair.create(toolbar, "toolbar"));

		sharedElements.toArray(new Pair[sharedElements.size()]);
		IntentUtils.startActivity(this, classNames[position], titles[position]);
	} else
		IntentUtils.startActivity(this, classNames[position], titles[position]);
	
	// Resets the shared page-tracking state after every launch, whichever branch ran.
	PageTracker.pageView = false;
	PageTracker.pageNumber = 0;
}

@Override
public void onItemClick(View view, BindingViewHolder holder) {
	// Delegates with the holder's adapter position and item id; the other overload drops a
	// negative position.
	onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
}

@Override
public String[] getClassNamesArray(Context context) {
	// Uses the passed context's resources, while getParentClassNamesArray below reads the same
	// array through this activity.
	return context.getResources().getStringArray(R.array.activity_000_classes);
}

@Override
public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * Binding Utilities
 */

@Override
public ItemBindingUtils getItemBindingUtils() {
	if (itemBindingUtils == null)
		itemBindingUtils = new DashboardItemBindingUtils();
	return itemBindingUtils;
}

public Class<DashboardItemBinding> getItemBindingClass() {
	return DashboardItemBinding.class;
}

public DashboardItemBinding getBinding(ViewDataBinding viewDataBinding) {
	return (DashboardItemBinding)viewDataBinding;
}

}

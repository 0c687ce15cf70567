package astral.projection.essentials.dubapps;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Base of every app screen: theme, content, toolbar with title and Up, analytics screen tracking
 * and the common options menu (share, about, settings).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Intent extra with a theme resource id the screen is to use instead of its manifest theme. */
    public static final String EXTRA_THEME_RESOURCE_ID = "ThemeResourceId";

    protected View toolbarView;
    protected Toolbar toolbar;
    protected boolean sharedElementTransitionsEnabled;

    /** Sets the screen's layout; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens whose Up leads to the dashboard. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isShareActionEnabled() {
        return false;
    }

    /** Called when ads may be loaded into the screen; subclasses load into R.id.contentAdLayout. */
    public void onDelayedAdLoad() {
    }

    /** Toolbar colors picked from the screen's art; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int themeResId = intent != null ? intent.getIntExtra(EXTRA_THEME_RESOURCE_ID, 0) : 0;
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        sharedElementTransitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        setContentView();

        if (isToolbarEnabled()) {
            setUpToolbar();
        }
    }

    /**
     * Uses the layout's R.id.toolbar, or puts the app bar named by the theme's app_bar_layout on
     * top of the content when the layout has none.
     */
    private void setUpToolbar() {
        View found = findViewById(R.id.toolbar);
        if (found == null) {
            int appBarLayout = ThemeUtils.getAttributeResourceId(this, R.attr.app_bar_layout);
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            if (appBarLayout == 0 || content == null || content.getChildCount() == 0) {
                return;
            }
            View screen = content.getChildAt(0);
            content.removeView(screen);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            getLayoutInflater().inflate(appBarLayout, column, true);
            column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            content.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            found = findViewById(R.id.toolbar);
        }
        if (!(found instanceof Toolbar)) {
            return;
        }
        toolbar = (Toolbar) found;
        toolbarView = toolbar;
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            boolean up = isParentReachable();
            ab.setDisplayHomeAsUpEnabled(up);
            ab.setHomeButtonEnabled(up);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setToolbarTitle(getString(titleResId));
    }

    protected void setToolbarTitle(CharSequence title) {
        setTitle(title);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        } else if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreenStart(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.trackScreenStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the common items. shareHandled: the caller put (or removed) its own share item, so the
     * app-share item is not added. A screen with its own preferences item gets no common settings item.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareHandled) {
        inflater.inflate(R.menu.andromo_common_options_menu, menu);
        if (menu.findItem(R.id.preferences) != null) menu.removeItem(R.id.andromo_settings);
        if (shareHandled || !isShareActionEnabled()) {
            menu.removeItem(R.id.andromo_share_app);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateUp();
            return true;
        } else if (id == R.id.andromo_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        } else if (id == R.id.andromo_settings) {
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
            return true;
        } else if (id == R.id.andromo_share_app) {
            shareApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A screen listed on the dashboard goes back to it; any other (detail) screen just closes. */
    protected void navigateUp() {
        if (Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
            startActivity(Dashboard_000.createIntent(this));
        }
        finish();
    }

    protected void shareApp() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name), getPackageName()));
        startActivity(Intent.createChooser(send, getString(R.string.options_menu_share)));
    }

    /**
     * Tells whether a screen's theme belongs to a style family ("material"), read from the
     * theme's theme_style attribute. Screens of that family offer Up to their parent.
     * The other names used by the screens for this check are pointed at {@link #isReachable}.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(Context context, String styleName) {
            TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.theme_style});
            try {
                String style = a.getString(0);
                return style != null && style.equalsIgnoreCase(styleName);
            } finally {
                a.recycle();
            }
        }
    }
}

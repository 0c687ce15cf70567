package astral.projection.essentials.dubapps;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If API 21+, color the status bar with the dark primary color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Without this flag the window does not draw the status bar background, so the color
            // set next would not show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        //Set main content layout of the Activity
        setContentView(R.layout.about_layout);

        //Find the toolbar and set it as the action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar still opens. Only an error is logged, and any action bar then
        // comes from the theme.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        //Set up the action bar
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns null when neither the toolbar nor the theme supplies one,
        // and all action bar setup is skipped then.
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        //Find the TextView for app version
        TextView textView = (TextView) findViewById(R.id.app_version);
        // Every lookup is null-checked, so a layout lacking any of these views still opens.
        if (textView != null)
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));

        //Find the TextView for developer
        textView = (TextView) findViewById(R.id.app_developer);
        if (textView != null) {
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Alex Example</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        //Find the TextView for build version
        textView = (TextView) findViewById(R.id.build_version);
        if (textView != null)
            textView.setText(getString(R.string.about_dialog_build_version, "5.2.0/2.0"));

        //Find the TextView for copyright year
        textView = (TextView) findViewById(R.id.copyright);
        if (textView != null)
            textView.setText(getString(R.string.about_dialog_copyright, "2020"));

        //Find the View for the Analytics notice
        View view = findViewById(R.id.analytics_notice);
        // GONE rather than INVISIBLE, so a hidden notice takes no space. It shows if analytics is
        // enabled or a session flag is active.
        if (view != null)
            view.setVisibility((Analytics.isEnabled(this) || SessionFlags.isActive()) ? View.VISIBLE : View.GONE);

        //Show the separator
        view = findViewById(R.id.about_separator);
        if (view != null)
            view.setVisibility(View.VISIBLE);

        //Hide the Andromo block
        view = findViewById(R.id.about_andromo);
        if (view != null)
            view.setVisibility(View.GONE);

        //Hide the ImageView for the Andromo Logo
        view = findViewById(R.id.andromo_logo);
        if (view != null)
            view.setVisibility(View.GONE);

        //Hide the TextView for Andromo banner
        view = findViewById(R.id.andromo_banner);
        if (view != null)
            view.setVisibility(View.GONE);

        //Find the TextView for custom text
        textView = (TextView) findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));
            String failedMsg = getString(R.string.failed_to_open_url);
            UrlMovementMethod.getInstance();
            // Links in the HTML custom text only react to taps once a movement method is set. It
            // is given the failed_to_open_url text.
            textView.setMovementMethod(UrlMovementMethod.create(failedMsg));
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen. Super's result is still returned for every item,
        // including home.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));

    }

    @Override
    public void onStart() {

        // Start is tracked here and stop in onStop, so each visible period is reported as one
        // pair.
        super.onStart();

        // Analytics tracker
        Analytics.trackScreenStart(this, "About App");

    }

    @Override
    public void onStop() {

        super.onStop();

        // Analytics tracker
        Analytics.trackScreenStop(this);

    }
}

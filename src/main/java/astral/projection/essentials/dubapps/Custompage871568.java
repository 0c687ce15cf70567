/*
 * Shows one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state, or a default URL from resources. onCreate configures the WebView and attaches
 * PageChromeClient, which grants database quota and answers geolocation prompts, and
 * PageViewClient, which routes clicked links by scheme, tracks loading and shows a connection
 * error dialog. The two clients share state with the activity: currentUrl is set when a page
 * starts and is reused by refresh, retry and error matching, and pageLoading and refreshMenuItem
 * keep the refresh indicator in step with loading. A pending geolocation request is held in
 * locationCallback and locationOrigin until onRequestPermissionsResult answers it with request
 * code 1. Lifecycle methods pause and resume the WebView and cookie sync, and they destroy the
 * view.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Most overrides below only supply fixed values (analytics title and type, parent class names,
 * toolbar and detail flags) that the base activity asks for.
 */
public class Custompage871568 extends AndromoActivity
{
    /**
     * A static field, so one checker is shared by every instance of this activity; it is read only
     * in isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Both permissions are requested together with request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Stays null until onCreateOptionsMenu runs, which is why startRefreshAnimation and
     * onPageFinished test it before use.
     */
    MenuItem refreshMenuItem;
    /**
     * Holds the last URL that started loading other than about:blank, so after an error page is
     * blanked it still names the failed page; null before the first page starts.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; showConnectionError uses it to skip its dialog while
     * the screen is not in front.
     */
    private boolean resumed;
    WebView webView;
    int initialMode = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUrlLoading sends SMS links and any unmatched non-web scheme out through
     * IntentFactory.toExternalUri; when false, SMS goes through openUri and other URLs load in the
     * WebView.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can still start the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to every geolocation
     * prompt; while false, each prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Non-null only while a geolocation prompt waits for a permission result;
     * onRequestPermissionsResult clears it together with locationOrigin.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it.
     * Lookup, access and invocation failures are ignored, and nothing happens once webView is null
     * after onDestroy or onRenderProcessGone.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show loading; onPageFinished collapses it again.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage871568_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the parent screen can be reached, passing the fixed key
        // "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reached for back only when onKeyDown has not already stepped back in the WebView history.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        String pageId;

        super.onCreate(bundle);

        setToolbarTitle(R.string.Custompage871568_activity_title);
        // Creates the CookieSyncManager singleton, which onResume, onPause and onPageFinished
        // later fetch with getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is switched on in the WebView only when the flag allows it; prompts are then
        // answered by PageChromeClient.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, built from its package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Android 5.0+ workaround to allow loading of "mixed" (http + https) content
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        // Plugin state is set only above API level 7.
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and MIME type go to an ACTION_VIEW
        // intent so another app opens them.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // No app handles the download directly, send the URL and allow the user to pick an app.
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starts empty, but the extra read below may replace it with null, so the next test checks
        // for both.
        pageId = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            pageId = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        if (pageId != null && !pageId.equals(""))
        {
            pageId = "file:///android_asset/Custompage871568" + pageId;
            webView.loadUrl(pageId);
        }
        else if (bundle != null)
        {
            webView.restoreState(bundle);
        }
        else
        {
            webView.loadUrl(getString(R.string.Custompage871568_webview_content));
        }

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this same call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can expand and collapse its action view later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Catches up with a load that began before the menu existed.
        if (pageLoading)
        {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy()
    {
        if (webView != null)
        {
            // The view is destroyed and the field nulled so later callbacks and lifecycle methods
            // see that no WebView is left.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // Back steps through WebView history first and leaves the activity only when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh)
        {
            if (webView != null)
            {
                // Loading currentUrl instead of calling reload means that after a failed page was
                // swapped for about:blank, refresh asks for the failed URL again.
                if (currentUrl != null)
                {
                    webView.loadUrl(currentUrl);
                }
                else
                {
                    webView.reload();
                }
            }
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pauses the WebView through reflection, matched by onResume in onResume.
        invokeWebViewMethod("onPause");

        // Stops cookie syncing while paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;
        // Only a result for code 1 with a pending callback and origin is handled here; every other
        // result goes to the base activity.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null)
        {
            granted = false;
            // Grants only if results are present and every one is granted. For example, [GRANTED,
            // DENIED] gives false, and an empty array gives false.
            if (grantResults.length > 0)
            {
                granted = false;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                    granted = true;
                }
            }

            // Passes false for retain, so the WebView asks again on the next prompt; the pending
            // pair is then cleared.
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resumes the WebView through reflection.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (webView != null)
        {
            // Writes the WebView history into the same bundle that onCreate passes to
            // restoreState.
            webView.saveState(bundle);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles browser-level requests from the page: database quota and geolocation permission.
     */
    final class PageChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String name, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so an estimated 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If both location permissions are already granted, the origin is allowed at once.
         * Otherwise the callback is stored and permission is requested, after a rationale dialog
         * when Android says one should be shown.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Geolocation is enabled
            if (geolocationEnabled)
            {
                // Check for existing permission
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871568.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871568.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Store callback and origin for later
                locationCallback = callback;
                // Stored so the answer can be given later from onRequestPermissionsResult or the
                // dialog listeners.
                locationOrigin = origin;

                // Request permission, explaining it first if needed
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871568.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage871568.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    String prompt = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int button)
                        {
                            // OK requests the permissions, and the result comes back through
                            // onRequestPermissionsResult. Cancel denies the stored callback at
                            // once but leaves the fields set.
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage871568.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    locationCallback.invoke(locationOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Dismissing the dialog without a button also denies the origin.
                            locationCallback.invoke(locationOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage871568.this);
                    alertBuilder.setMessage(prompt);
                    alertBuilder.setPositiveButton(android.R.string.ok, listener);
                    alertBuilder.setNegativeButton(android.R.string.cancel, listener);
                    alertBuilder.setOnCancelListener(cancelListener);
                    alertBuilder.create().show();
                }
                else
                {
                    // No rationale is needed, so the system permission dialog is shown right away.
                    ActivityCompat.requestPermissions(Custompage871568.this, locationPermissions, 1);
                }
            }
            else
            {
                // With geolocation turned off, every origin is denied and the choice is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides which URLs the WebView loads itself and which go to other apps, and it tracks page
     * start, finish and errors.
     */
    final class PageViewClient extends WebViewClient
    {
        /**
         * The last URL routed or recorded here; when about:blank is requested, this value decides
         * what to load or open instead.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the main page in currentUrl, so failed subresources
         * are ignored. The page is replaced with about:blank, and currentUrl keeps the failed URL
         * because onPageStarted skips about:blank, so Retry can load it again.
         */
        private void showConnectionError(WebView webView, String errorUrl)
        {
            if (currentUrl != null && currentUrl.equals(errorUrl))
            {
                webView.loadUrl("about:blank");

                // If the activity isn't resumed or is finishing, don't display the error message
                if (!resumed || isFinishing())
                    return;

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage871568.this);
                alertBuilder.setTitle("No Internet connection");
                alertBuilder.setMessage("Please check your connection and try again.");
                alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if (currentUrl != null)
                        {
                            // This webView is the parameter of showConnectionError, not the
                            // activity field.
                            webView.loadUrl(currentUrl);
                        }
                    }
                });
                alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                });
                alertBuilder.create().show();
            }
        }

        /**
         * Records the URI in lastUrl before trying, then starts the intent that IntentUtils
         * builds. Any exception shows a toast and returns false.
         */
        private boolean openUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception exception)
            {
                // Show a friendly message
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself. Checks run in order: app
         * links, tel, SMS (only when external handling is off), mailto, geo, market, vnd.youtube,
         * then the external catch-all or in-WebView handling.
         */
        private boolean handleUrlLoading(WebView webView, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean handled;

            if (UriUtils.isAppLink(uri))
            {
                if (!IntentUtils.openAppLink(Custompage871568.this, uri))
                {
                    Toast.makeText(Custompage871568.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                handled = true;
            }
            // Phone Number
            else if ("tel".equals(scheme))
            {
                // Opens the dialer with the number instead of placing a call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                handled = true;
            }
            // SMS
            else if (!externalSchemeHandling &&
                    ("sms".equals(scheme) ||
                            "smsto".equals(scheme)))
            {
                openUri(IntentFactory.prepareUri(uri, 5432), scheme);
                handled = true;
            }
            // Email
            else if ("mailto".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                handled = true;
            }
            // Map Location
            else if ("geo".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                handled = true;
            }
            // Market app link
            else if ("market".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                handled = true;
            }
            // YouTube link
            else if ("vnd.youtube".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                handled = true;
            }
            // Any other protocol is handed to another app
            else if (externalSchemeHandling)
            {
                Uri intentUri = null;
                String intentUrl = null;
                try
                {
                    // Web URIs still load in the WebView even when external handling is on.
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try
                    {
                        IntentUtils.openUrl(webView.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(Custompage871568.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                }
                catch (Exception e)
                {
                    String message;
                    if (UriUtils.isWebUri(uri))
                    {
                        message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                    }
                    else if (intentUri != null)
                    {
                        Toast.makeText(Custompage871568.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    }
                    else
                    {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }

                    Toast.makeText(Custompage871568.this.getApplicationContext(),
                            message,
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }
            else
            {
                // This exact asset URL is left to the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url))
                {
                    return false;
                }

                // A request for about:blank sends the user back to lastUrl instead. For example,
                // if lastUrl is "tel:555", the dial link is routed again; if lastUrl is a web
                // page, that page is loaded.
                if ("about:blank".equalsIgnoreCase(url))
                {
                    Uri uri1 = Uri.parse(lastUrl);

                    handled = false;
                    if (uri1 != null)
                    {
                        String scheme1 = uri1.getScheme();
                        // Check whether the last URL used a protocol handled outside the WebView
                        handled = "andromo".equals(scheme1)
                                || "tel".equals(scheme1)
                                || "mailto".equals(scheme1)
                                || "geo".equals(scheme1)
                                || "market".equals(scheme1)
                                || "vnd.youtube".equals(scheme1)
                                || "sms".equals(scheme1)
                                || "smsto".equals(scheme1);
                    }

                    if (handled)
                    {
                        // Recurses once; uri1 is never about:blank here because its scheme matched
                        // one of the listed schemes.
                        handleUrlLoading(webView, uri1);
                    }
                    else
                    {
                        webView.loadUrl(lastUrl);
                    }
                    // about:blank itself is always blocked, whichever path was taken.
                    handled = true;
                }
                else
                {
                    // Ordinary URLs are recorded and left for the WebView to load.
                    lastUrl = url;
                    handled = false;
                }
            }

            return handled;
        }

        /**
         * Sets lastUrl before the attempt, so a later about:blank replay sees the URI even when no
         * app opened it. A message id of 0 suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int messageResourceId)
        {
            lastUrl = uri.toString();

            try
            {
                startActivity(new Intent(action, uri));
                return true;
            }
            catch (Exception ex)
            {
                if (messageResourceId != 0)
                {
                    Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView webView, String url)
        {
            pageLoading = false;

            if (refreshMenuItem != null)
            {
                // Ends the refresh animation started in onPageStarted.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Writes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
            {
                // Clearing history on the blank placeholder leaves nothing to go back to, so back
                // leaves the activity instead of returning to the failed page.
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap)
        {
            // about:blank is skipped so that currentUrl keeps naming the real page for refresh,
            // retry and error matching.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }

            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            // Used on older API levels; only the failing URL is needed.
            showConnectionError(webView, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError)
        {
            webResourceError.getErrorCode();

            // Called for every failed resource, not only the main page; showConnectionError
            // filters by comparing the URL with currentUrl.
            showConnectionError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Works on the activity's webView field, not the parameter. It detaches the view from
            // its parent, destroys it and nulls the field, and the null checks elsewhere then skip
            // WebView work.
            if (webView != null)
            {
                if (webView.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }
            // Returning true tells the WebView that the app has handled the lost renderer.
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url)
        {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * The request-based overload used from API 24; it goes through the same routing as the
         * string overload.
         */
        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
        {
            return handleUrlLoading(webView, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            // A null or empty URL is never parsed; it is blocked and still stored in lastUrl.
            if (url != null && !url.equals(""))
            {
                return handleUrlLoading(webView, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}

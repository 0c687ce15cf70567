/*
 * Shows one page in an activity's WebView, loaded from an asset path named by an extra of the
 * launching intent, from restored saved state, or from a string resource. A WebViewClient subclass
 * decides for each link whether the WebView loads it or an external app opens it. It records the
 * last handled URL in lastUrl, so the about:blank placeholder shown after a connection error can
 * replay it. A WebChromeClient subclass answers geolocation prompts, keeping the WebView's
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers request code 1.
 * The lifecycle methods pause and resume the WebView and cookie syncing, save its history and
 * destroy it, while pageLoading and refreshMenuItem keep the toolbar refresh item expanded during
 * loads.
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
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;
import java.util.Arrays;

public class Custompage871565 extends AndromoActivity {

    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    int savedIndex = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * URL of the most recent page whose load started, excluding the about:blank placeholder; used
     * to match main-page errors, and for Retry and the refresh item.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; showConnectionError only builds its dialog while this is
     * true, so no dialog is shown for an activity that is not in the foreground.
     */
    private boolean resumed;
    private int unusedCode = -1;
    /**
     * Left false here, so sms and smsto links go to launchExternalIntent, and the catch-all
     * external branch in handleUrl never runs.
     */
    private boolean handleCustomSchemes = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can still show the refresh item as expanded.
     */
    private boolean pageLoading = false;
    /**
     * False here, so onCreate leaves WebView geolocation off and CustomChromeClient denies each
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, holds a geolocation prompt that is waiting for the runtime
     * permission answer; both are null when no prompt is pending.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing method or a failed call is swallowed, and the call does nothing once
     * webView has been released, for example after onRenderProcessGone.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Class webViewClass = WebView.class;
                Method method = webViewClass.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) { /* do nothing */ } catch (IllegalAccessException e) { /* do nothing */ } catch (InvocationTargetException e) { /* do nothing */ }
        }
    }

    final class CustomChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants twice the estimated size, whatever the current quota: an estimate of 5
            // MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third argument of each invoke call is false, so the answer is not retained and
            // the page is asked again on its next request.
            if (geolocationEnabled) {
                final boolean hasFineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871565.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                final boolean hasCoarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871565.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Both permissions must already be granted; holding only coarse location still
                // leads to a new request.
                if (hasFineLocation && hasCoarseLocation) {
                    // We already have permission, just return success
                    callback.invoke(origin, true, false);
                    return;
                }

                // We do not have permission, so store the callback details so we can provide a response
                // after we receive or reject a new permission request
                geoCallback = callback;
                geoOrigin = origin;

                final boolean showFineLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage871565.this, Manifest.permission.ACCESS_FINE_LOCATION);
                final boolean showCoarseLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage871565.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // A rationale dialog appears when the system says either permission needs an
                // explanation; otherwise the request goes straight to the system.
                if (showFineLocationRationale || showCoarseLocationRationale) {

                    final String requestMessage = getString(R.string.location_permission_request);

                    // Display a dialog asking for permission
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The positive button starts request code 1, which
                            // onRequestPermissionsResult answers; the negative button denies the
                            // stored prompt at once.
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage871565.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Back or a touch outside cancels the dialog, and cancelling counts as a
                    // denial so the page does not wait for an answer.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Custompage871565.this)
                            .setMessage(requestMessage)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener).create().show();

                } else {
                    // Same request code 1 as the dialog path, so onRequestPermissionsResult
                    // resolves both paths the same way.
                    ActivityCompat.requestPermissions(Custompage871565.this, locationPermissions, 1);
                }
            } else {
                // Geolocation is switched off for this page, so every prompt is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes every navigation through handleUrl, and turns load errors for the main page into the
     * about:blank placeholder plus a Retry/Cancel dialog.
     */
    final class CustomWebViewClient extends WebViewClient {

        /**
         * Last URL that was handled, whether loaded in the WebView or handed to another app; the
         * about:blank branch of handleUrl replays it.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL equals pageUrl, so failures of subresources such as
         * images are ignored.
         */
        private void showConnectionError(WebView view, String url) {

            // If this is the failed connection for the main page URL, then display the alert
            if (pageUrl != null && pageUrl.equals(url)) {

                // Handle this with a temporary page.
                // This stops repeated cancel/retry alerts if the page refreshes or the device rotates.
                view.loadUrl("about:blank");

                // Display a connect dialog
                if (resumed && !isFinishing()) {
                    // The Retry and Cancel texts here are fixed strings, not string resources.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871565.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry loads pageUrl, which onPageStarted kept pointing at the real
                            // page rather than at about:blank.
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank replay can reach it later.
         * If startActivity throws anything, it returns false and shows failMsgId unless that is 0.
         * Callers ignore the result.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int failMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception failed) {
                if (failMsgId != 0) {
                    Toast.makeText(getApplicationContext(), failMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * The intent comes from IntentUtils.createIntent for the URI and scheme; any exception
         * shows the fixed "no app found" toast and returns false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returns the shouldOverrideUrlLoading value: true means this method handled the URI and
         * the WebView must not load it, false lets the WebView load it. The checks run in a fixed
         * order, so with handleCustomSchemes on, an sms link skips launchExternalIntent and falls
         * to the catch-all branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            int failMsgId;

            // Handle internal app links
            if (UriUtils.isAppLink(uri)) {

                if (!IntentUtils.openAppLink(Custompage871565.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Handle calling a number
            if ("tel".equals(scheme)) {
                failMsgId = R.string.dialer_not_available;
                // The URI passes through UriUtils.toDialUri and then IntentFactory.prepareUri;
                // ACTION_DIAL only opens the dialer and does not place the call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), failMsgId);
                return true;
            }

            // Handle sending SMS
            if (!handleCustomSchemes) {
                String[] smsSchemes = {"sms", "smsto"};
                if (Arrays.asList(smsSchemes).contains(scheme)) {
                    launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
            }

            // Handle sending email
            if ("mailto".equals(scheme)) {
                // The mailto, geo, market and vnd.youtube branches share one pattern and differ
                // only in message id and prepareUri argument; each returns true whether or not an
                // app was found.
                failMsgId = R.string.no_email_clients_configured;
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), failMsgId);
                return true;
            }

            // Handle map locations
            if ("geo".equals(scheme)) {
                failMsgId = R.string.no_app_found_to_open_map_location;
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), failMsgId);
                return true;
            }

            // Handle market links
            if ("market".equals(scheme)) {
                failMsgId = R.string.no_app_found_to_open_market_link;
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), failMsgId);
                return true;
            }

            // Handle youtube links
            if ("vnd.youtube".equals(scheme)) {
                failMsgId = R.string.no_app_found_to_open_url;
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), failMsgId);
                return true;
            }

            // Open all other URLs externally when enabled
            if (handleCustomSchemes) {

                String fallbackUrl = null;
                Uri uriFallback = null;

                try {

                    // Let the WebView load these URIs itself
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    // Convert to the fallback URI
                    uriFallback = IntentFactory.toExternalUri(uri);
                    fallbackUrl = uriFallback.toString();

                    // Attempt to open the fallback externally
                    try {
                        // ActivityNotFoundException is caught here and still returns true; any
                        // other exception from conversion or opening jumps to the outer catch.
                        IntentUtils.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;

                } catch (Exception e2) {

                    // An exception occurred, continue with standard fallback handling
                }

                // Reached only after an exception. A non-null uriFallback means the conversion
                // succeeded but opening it threw. Every path returns true, so the WebView never
                // tries the URI itself.
                if (UriUtils.isWebUri(uri)) {

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;

                } else if (uriFallback != null) {

                    // The fallback URI failed to open, so display a Toast saying so
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uriFallback)), Toast.LENGTH_SHORT).show();
                    lastUrl = fallbackUrl;
                } else {

                    // We have no fallback, so show a Toast with the original URI
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }

                return true;
            }

            // Handle the internal assets file URI
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // Handle the temporary about:blank page
            if ("about:blank".equalsIgnoreCase(urlString)) {

                // Re-handle or reload the previous URL
                Uri uriLast = Uri.parse(lastUrl);
                boolean externalLink = false;
                if (uriLast != null) {
                    String lastScheme = uriLast.getScheme();
                    // These are the schemes routed to other apps earlier in this method, plus one
                    // more.
                    String[] specialSchemes = {"andromo", "tel", "mailto", "geo", "market", "vnd.youtube", "sms", "smsto"};
                    if (Arrays.asList(specialSchemes).contains(lastScheme)) {
                        externalLink = true;
                    }
                }

                // Did this last URL come from an external source?
                if (externalLink) {

                    // Last URL was manually handled, so process the same Uri again
                    handleUrl(view, uriLast);
                } else {
                    // Last URL was an HTML link, so simply reload it
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Handle regular URLs
            lastUrl = urlString;
            // An ordinary link: remember it and let the WebView load it.
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String urlFull) {

            // Collapsing the refresh item ends the expanded state set by updateRefreshIcon in
            // onPageStarted.
            pageLoading = false;

            // Update the toolbar
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Flush the cookies to disk
            CookieSyncManager.getInstance().sync();

            // Clear history if this is a temporary page
            if (urlFull.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String urlFull, Bitmap favicon) {

            // The placeholder is excluded so pageUrl keeps the real page for Retry, refresh and
            // error matching.
            if (!urlFull.equals("about:blank")) {
                pageUrl = urlFull;
            }

            // Update the toolbar
            pageLoading = true;
            updateRefreshIcon();
        }

        /**
         * Both error callbacks, the URL-string form and the request-based form, end in
         * showConnectionError.
         */
        @Override
        public void onReceivedError(WebView view, int code, String desc, String urlFull) {
            // Web browsing error
            showConnectionError(view, urlFull);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Request-based variant of the error callback
            error.getErrorCode();
            // Only the request URL is used to decide whether the main page failed.
            String uriFull = request.getUrl().toString();
            showConnectionError(view, uriFull);
        }

        /**
         * Returning true tells the system the app dealt with the crashed renderer. webView is set
         * to null, so the lifecycle, menu and key methods skip it through their null checks, and
         * nothing reloads the page afterwards.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // Release the WebView so that the crashed render process does not take the app down
            if (webView != null) {
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based and URL-string overloads both feed handleUrl, so link handling is the
         * same across API levels.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlFull) {
            // A null or empty URL is blocked, returning true, and stored as lastUrl.
            if (urlFull != null && !"".equals(urlFull)) {
                Uri uri = Uri.parse(urlFull);
                return handleUrl(view, uri);
            } else {
                lastUrl = urlFull;
                return true;
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again, and it does nothing before the menu exists.
     */
    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871565_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Return true if the parent activity can be reached from this activity
        return parentChecker.isReachable(this, "" + "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only delegates; onKeyDown has already taken back-key presses while the WebView has
        // history.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Create the content
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Custompage871565_activity_title);

        // Initialise objects
        CookieSyncManager.createInstance(this);

        // Find the WebView
        webView = (WebView) findViewById(R.id.webView1);

        // Set the Chrome client
        webView.setWebChromeClient(new CustomChromeClient());

        // Enable geolocation
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Set the custom web client
        webView.setWebViewClient(new CustomWebViewClient());

        // Enable JavaScript etc
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed content runs in compatibility mode and the WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Allow mixed content and accept third-party cookies on Lollipop and higher
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // *** ZOOM SETTINGS ***
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Set a listener for file downloads
        webView.setDownloadListener(new DownloadListener() {
            // Downloads open a VIEW intent for the URL and MIME type; if no activity handles it,
            // IntentUtils.openUrl gets the raw URL instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // The default URL
        String url = "";

        // If there was a specific page requested then update the URL
        Intent intentCurrent = getIntent();
        // The page name comes from a string extra of the launching intent; it is null when the
        // extra is absent.
        if (intentCurrent != null) {
            // Get the requested page
            url = intentCurrent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        // If there was a file specified, load it from the assets directory
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/" + "Custompage871565" + url;
            webView.loadUrl(url);
        } else {
            // Otherwise load the default content
            if (savedInstanceState != null) {
                // Restore the previous WebView state
                webView.restoreState(savedInstanceState);
            } else {
                // Create a fresh WebView with the default content
                url = getString(R.string.Custompage871565_webview_content);
                // The default page URL comes from a string resource.
                webView.loadUrl(url);
            }
        }

        // Load the ads, if applicable
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after a load has already started, so pageLoading is checked to
        // expand the item late.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        // Load ads after a short delay
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the null check skips it if
        // onRenderProcessGone already released it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Handle a back click anywhere in the browsing history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // Perform the default Android back action if the page cannot go back
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Refresh loads pageUrl rather than calling reload, so after an error it fetches the real
        // page instead of the about:blank placeholder; reload is used only when no page has
        // started.
        if (itemId == R.id.refresh) {
            // Refresh the main page manually
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls WebView.onPause by name through reflection, stops cookie syncing, and clears
        // resumed so no error dialog is shown while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Permissions requested under request code 1 from both paths in CustomChromeClient.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If the requested permissions were granted, allow geolocation for the pending page, otherwise deny
                if (geoCallback != null && geoOrigin != null) {
                    boolean permissionGranted = true;
                    // Every result must be granted, and an empty array counts as a denial:
                    // {GRANTED, DENIED} gives false.
                    if (grantResults.length > 0) {
                        for (int permissionCheck : grantResults) {
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }
                    } else {
                        permissionGranted = false;
                    }
                    // The callback is answered once and then cleared, so a later result cannot
                    // answer it again.
                    geoCallback.invoke(geoOrigin, permissionGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView through reflection, restarts cookie syncing and
        // allows error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the web browser history if there is a WebView loaded
        if (webView != null) {
            // The saved state is used in onCreate only when no page extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout whose R.id.webView1 and R.id.contentAdLayout views onCreate looks
        // up.
        setContentView(R.layout.webview_main);
    }
}

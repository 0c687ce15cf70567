/*
 * Shows web content in a WebView inside a toolbar activity and routes links with app schemes such
 * as tel, sms, mailto, geo, market, vnd.youtube and app links to other apps through intents.
 * onCreate configures the WebView, installs a chrome client for storage quota and geolocation
 * prompts and a view client for load events, errors and URL routing, then loads an asset path from
 * the launch intent, saved state, or a default URL from resources. The activity and its inner
 * clients share state through fields such as currentPageUrl, isLoading, isResumed and the pending
 * geolocation callback and origin. The pending pair is set when a prompt needs a runtime
 * permission and is consumed in onRequestPermissionsResult, while lifecycle methods forward pause
 * and resume to the WebView and start or stop cookie syncing.
 */
package astral.projection.essentials.dubapps;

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
 * Hosts one WebView page configured entirely in onCreate; the other callbacks guard only against
 * webView having been nulled by onDestroy or onRenderProcessGone.
 */
public class Custompage871557 extends AndromoActivity {

    /**
     * Passed to requestPermissions for location; onRequestPermissionsResult matches on it to
     * answer the pending geolocation prompt, and any other code goes to the superclass.
     */
    private static final int REQUEST_CODE_FOR_LOCATION = 1;

    /**
     * Both location permissions are requested together, and the page is told yes only if every
     * entry in the result is granted.
     */
    private static final String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshMenuItem;
    int defaultState = -1;
    private int unusedRequestCode = -1;
    /**
     * URL of the last page load started, other than about:blank. Refresh reloads it, and
     * handleLoadError compares failing URLs against it to tell a main-page failure from others.
     */
    private String currentPageUrl;
    /**
     * False here, so sms and smsto links go to openExternalUri and the branch that hands
     * unrecognised schemes to other apps is never taken.
     */
    private boolean customSchemeEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the loading state.
     */
    private boolean isLoading = false;
    /**
     * True between onResume and onPause; the error dialog is built only while it is true, so
     * nothing is shown for an activity in the background.
     */
    private boolean isResumed;
    /**
     * False here, so geolocation is not switched on in the settings and every page prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom and overview settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held together with pendingLocationOrigin while a permission request or rationale dialog is
     * outstanding; onRequestPermissionsResult answers the page and clears both.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, so a name the running
     * platform lacks is skipped silently; does nothing once webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView == null) {
            return;
        }

        try {
            java.lang.reflect.Method m = WebView.class.getMethod(name);
            m.invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException x) {
            // Ignored if the method is unavailable
        }
    }

    /**
     * Expands the refresh item's action view to mark a load in progress, and onPageFinished
     * collapses it again. Does nothing before the options menu exists.
     */
    protected final void refreshMenuItemIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871557_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Custompage871557_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onResume, onPause and the page
        // callbacks, which rely on the instance existing.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Clients and settings are all set before the first loadUrl below, so the first page
        // already uses them.
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points database storage at the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie acceptance exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom is on, the on-screen zoom buttons stay hidden, and
        // pages load zoomed out to fit a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL is offered to any app that views that
        // MIME type, falling back to IntentUtils.openUrl when no app matches.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Stays as the default when there is no intent, sending the branch below to saved state or
        // the default page.
        String loadUrl = "";

        Intent intent = getIntent();
        if (intent != null) {
            loadUrl = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        if (loadUrl != null && !loadUrl.equals("")) {
            String urlStr = "file:///android_asset/Custompage871557" + loadUrl;
            webView.loadUrl(urlStr);
        } else if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Custompage871557_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad request is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page client can expand or collapse it; if a load began before the menu
        // existed, isLoading makes up for the onPageStarted call that found no item.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (isLoading)
            refreshMenuItemIcon();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        // Destroyed before superclass teardown and the field nulled, so later callbacks that check
        // webView see it gone.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is none does the activity handle
        // it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads currentPageUrl rather than the view's own URL, so after a failed load
        // was swapped for about:blank it returns to the failed page; reload() is used only before
        // any page has started.
        if (id == R.id.refresh) {
            if (webView != null) {
                if (currentPageUrl != null) {
                    webView.loadUrl(currentPageUrl);
                } else {
                    webView.reload();
                }
            }

            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing; isResumed goes false so a load error now shows no
        // dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a pending geolocation prompt; other request codes, or a result with nothing
        // pending, go to the superclass.
        if (requestCode == REQUEST_CODE_FOR_LOCATION && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean allowed = false;

            // An empty result counts as denied; otherwise every entry must be granted, so
            // {GRANTED, DENIED} gives false.
            if (grantResults.length > 0) {
                allowed = true;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            // The third argument false keeps the answer from being retained beyond the current
            // page; clearing the pair stops a later result from answering the same prompt again.
            pendingLocationCallback.invoke(pendingLocationOrigin, allowed, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing and marks the activity as in the
        // foreground.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history into the same bundle that onCreate hands to restoreState when no
        // asset extra is given.
        if (webView != null)
            webView.saveState(outState);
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
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles web storage quota requests and geolocation prompts from the page.
     */
    final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted at twice the page's estimate, so an estimate of 1000
            // bytes yields a quota of 2000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both location permissions are already held, the origin is allowed at once
                // and nothing is stored.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871557.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                 && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871557.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We already have permission, so handle as normal
                    callback.invoke(origin, true, false);

                } else {
                    // Stored so onRequestPermissionsResult or the rationale dialog can answer the
                    // page later.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // The system request goes out directly unless the platform says a rationale
                    // should be shown for either permission; then an explanation dialog comes
                    // first and OK makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871557.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871557.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage871557.this, locationPermissions, REQUEST_CODE_FOR_LOCATION);
                    } else {
                        String rationaleStr = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel denies the origin; OK requests the permissions, with the
                                // answer arriving in onRequestPermissionsResult.
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage871557.this, locationPermissions, REQUEST_CODE_FOR_LOCATION);
                                    break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or outside touch also denies the origin.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage871557.this).setMessage(rationaleStr).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // With geolocation off, the page is always refused.
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Tracks load state for the refresh item, turns main-page load failures into a retry dialog,
     * and routes URLs by scheme through handleUrlOverride.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL routed or opened externally; when the WebView is later sent to about:blank,
         * handleUrlOverride uses it to return to or re-run that link.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
            // Do nothing
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears loading state, collapses the refresh action view and flushes cookies to
            // storage.
            isLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();

            // about:blank is loaded after a main-page error; clearing history leaves nothing
            // behind it, so canGoBack is false and Back falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentPageUrl keeps the failed page, which Retry and
            // refresh then reload.
            if (!url.equals("about:blank"))
                currentPageUrl = url;
            isLoading = true;
            refreshMenuItemIcon();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks go to handleLoadError, which ignores failures whose URL differs
            // from currentPageUrl, such as subresources.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String url = request.getUrl().toString();
            handleLoadError(view, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A WebView whose renderer is gone cannot be reused, so it is detached and destroyed;
            // returning true reports the crash as handled so the app process is not killed, and
            // the null field is what other methods check.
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

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Non-empty URLs are routed by scheme; an empty one is recorded and the load is
            // cancelled by returning true.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));

            } else {
                lastUrl = url;
            }

            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer-API variant; the URL already arrives as a Uri and goes straight to the router.
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        private void handleLoadError(WebView view, String failingUrl) {
            // Final copy captured by the Retry listener.
            final WebView v = view;

            // Only a failure of the main page is handled: the view is blanked and, while the
            // activity is resumed and not finishing, a dialog offers Retry, which reloads
            // currentPageUrl.
            if (currentPageUrl != null && currentPageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (isResumed && !Custompage871557.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871557.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentPageUrl != null)
                                v.loadUrl(currentPageUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the URL was dealt with here and false to let the WebView load it.
         * Checks run in order: app links, fixed schemes, the custom-scheme branch, the webkit
         * asset URL, then about:blank; most handled branches record lastUrl.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Check for URLs that take you to another activity instead of this one
            if (UriUtils.isAppLink(uri)) {
                // A failed app-link open shows a toast with the URI's display form; either way the
                // WebView does not load it.
                if (!IntentUtils.openAppLink(Custompage871557.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links go to the dialer after conversion to a dial URI, with a message
                // resource shown if no dialer exists.
                startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!customSchemeEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto take this path only when customSchemeEnabled is false; otherwise
                // they reach the custom-scheme branch below.
                openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each start a view intent with their own
                // not-found message.
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (customSchemeEnabled) {
                // If they've enabled 'open unrecognized URLs in other apps' then try to open it.

                String urlStr = null;
                Uri fixedUri = null;
                try {
                    // Web URLs stay in the WebView even here; other schemes are converted and
                    // opened in an external app.
                    if (UriUtils.isWebUri(uri)) {
                        // Let the WebView load it itself
                        lastUrl = url;
                        return false;
                    }

                    fixedUri = IntentFactory.toExternalUri(uri);
                    urlStr = fixedUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), urlStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlStr;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (fixedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                }

                return true;

            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Return to the last URL, handling it again if it used an app scheme
                String scheme2 = null;

                // If the last URL used one of the listed app schemes it is routed again, so the
                // external app opens again; otherwise the WebView loads that URL instead of the
                // blank page.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    scheme2 = lastUri.getScheme();
                }

                if ("andromo".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2)) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Anything else, such as http links while customSchemeEnabled is false, is recorded
            // and left to the WebView.
            lastUrl = url;
            return false;
        }

        // Opens the URI in another app, showing a message if that fails.
        private boolean openExternalUri(Uri uri, String scheme) {
            // lastUrl is set before the attempt, so the link is recorded even when no app opens
            // it; returns false after the toast on failure.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        // Starts the intent, showing the given message if there is no app to handle the link.
        private boolean startIntentForUri(String action, Uri uri, int notFoundStringId) {
            // lastUrl is recorded before the attempt; on failure a zero message id suppresses the
            // toast and false is returned.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (notFoundStringId != 0)
                    Toast.makeText(getApplicationContext(), notFoundStringId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }
}

/*
 * Hosts one WebView screen that loads bundled asset HTML, a saved state or a configured URL, and
 * sends links with special schemes to other apps through intents. PageWebViewClient records the
 * last real page in lastPageUrl, which drives both the retry dialog on load errors and the refresh
 * menu action. The loading flag and refreshItem are shared with the options menu, so the refresh
 * item can show progress even when the menu is created mid-load. PageChromeClient answers web
 * geolocation prompts by parking the WebView callback in activity fields until
 * onRequestPermissionsResult (request code 1) delivers the user's choice. Lifecycle methods
 * forward pause and resume to the WebView through reflection, start and stop cookie syncing, and
 * set the resumed flag that gates dialogs.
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
import java.lang.reflect.Method;

public class Custompage871552 extends AndromoActivity {
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * allows geolocation only if every entry comes back granted.
     */
    private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one checker is shared by every instance; it is used only by isParentReachable.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the most recent page start other than about:blank; the retry dialog compares failures
     * against it and the refresh action reloads it.
     */
    private String lastPageUrl;
    /**
     * True between onResume and onPause; showRetryDialog does nothing while it is false.
     */
    private boolean resumed;
    int counter = -1;
    private int requestCode = -1;
    /**
     * When true, non-web URIs are handed to other apps in handleUrlOverride, and sms/smsto links
     * go through that branch instead of their own.
     */
    private boolean externalLinksMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item if the menu is inflated while a page is still loading.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer and its origin, held while the permission dialog is open; both
     * null means no request is outstanding.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    final class PageChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size whatever the current quota, e.g. a 5 MB estimate
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // App not configured for geolocation, deny all permissions
                callback.invoke(origin, false, false);
                return;
            }

            // With both permissions already held, the origin is allowed at once; the last argument
            // false means the WebView does not retain the decision.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871552.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871552.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Save callback and origin in activity to be called back later once permission dialog is closed
            geolocationCallback = callback;
            geolocationOrigin = origin;

            // A rationale is due when the user has denied before; OK then issues the request,
            // while Cancel or dismissing the dialog denies the origin at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871552.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Custompage871552.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage871552.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geolocationCallback.invoke(geolocationOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog locationDlg =
                    new android.support.v7.app.AlertDialog.Builder(Custompage871552.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogListener)
                        .setNegativeButton(android.R.string.cancel, dialogListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                locationDlg.show();
            } else {
                // No rationale needed, so the system dialog is shown directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Custompage871552.this, locationPermissions, 1);
            }
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL that handleUrlOverride or the intent helpers dealt with, separate from
         * lastPageUrl; it is what an about:blank request falls back to.
         */
        String lastUrl = "";

        /**
         * Shows the "No Internet connection" dialog for a failed main page, blanking the view
         * first so the error page is not shown again behind the dialog.
         */
        private void showRetryDialog(final WebView view, String failedUrl) {
            // Only failures of the page tracked in lastPageUrl count; a failing image or script
            // URL differs from it and is ignored.
            if (lastPageUrl == null || !lastPageUrl.equals(failedUrl)) {
                return;
            }

            // Load an about:blank page, so that the currently failed page will not
            // be re-shown when the dialog is dismissed
            view.loadUrl("about:blank");

            // If we are called back when the activity is not in an active state, we
            // should not show the dialog
            if (!resumed) {
                return;
            }

    		/*
             * If the activity is about to be closed (whether due to an error
             * or the user explicitly closing the activity) we should not
    		 * show a dialog.
    		 */
            if (isFinishing()) {
                return;
            }

            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage871552.this);
            alertBuilder.setTitle("No Internet connection");
            alertBuilder.setMessage("Please check your connection and try again.");
            alertBuilder.setPositiveButton("Retry",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Because onPageStarted skips about:blank, lastPageUrl still holds the
                            // failed page here, not the blank page loaded above.
                            if (lastPageUrl != null) {
                                view.loadUrl(lastPageUrl);
                            }
                        }
                    });

            alertBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            android.support.v7.app.AlertDialog alert = alertBuilder.create();
            alert.show();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Legacy error callback; it goes through the same URL check, so only main-page
            // failures raise the dialog.
            showRetryDialog(view, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true means the WebView loads nothing.
            if (url == null || url.equals("")) {
                // Ignore null or empty URLs
                lastUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so retry and refresh go back to the real page, not the blank
            // placeholder loaded on errors.
            if (!url.equals("about:blank")) {
                lastPageUrl = url;
            }
            loading = true;
            // Expands the refresh item's action view for the length of the load; onPageFinished
            // collapses it.
            refreshMenuItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // If we've just got to an "about:blank" page, then were are
            // loading a failed url. At this stage, we need to clear the
            // web history so that this failed url is not restored in this
            // web-view's state.
            if (url.equals("about:blank")) {
                // There may be about:blank pages stored in the web-view
                // history stack. So we clear it.
                view.clearHistory();
            }
        }

        /**
         * Records the URI in lastUrl before trying, so even a failed launch updates it; any
         * exception shows the given message (skipped when it is 0) and returns false, though
         * callers return true either way.
         */
        private boolean startIntentForUri(String action, Uri uri, int failMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception x) {
                if (failMessageRes != 0) {
                    Toast.makeText(getApplicationContext(),failMessageRes,Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Builds the intent through IntentUtils for the given scheme; any failure shows the
         * generic no-app toast.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri,scheme);
                startActivity(intent);
            } catch (Exception x) {
                Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url,Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true tells the framework the app handled the renderer loss; webView is nulled,
         * and the null checks in onKeyDown, onOptionsItemSelected, invokeWebViewMethod,
         * onSaveInstanceState and onDestroy then skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone, so destroy the WebView object.
            if (webView != null) {
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer error callback; it takes the failing URL from the request and follows the same
            // main-page-only retry path.
            showRetryDialog(view, request.getUrl().toString());
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer loading callback; it passes the request's Uri straight to the shared handler.
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Handles a URL before the web view loads it.
         *
         * @return true if the URL was handled here and must not be loaded in the web view.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Checks run in a fixed order: app links, then the fixed schemes (tel, sms/smsto
            // unless in external mode, mailto, geo, market, vnd.youtube), then external mode, then
            // in-view loading.
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are always consumed, even when opening them fails and only a toast is
            // shown.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871552.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // tel links open the dialer with the converted number rather than loading in the view,
            // e.g. a tel: link becomes a DIAL intent and the method returns true.
            if ("tel".equals(scheme)) {
                startIntentForUri("android.intent.action.DIAL",
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalLinksMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Handled here only outside external mode; with external mode on, sms links reach
                // the external branch below.
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                openExternalUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentForUri("android.intent.action.VIEW",
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentForUri("android.intent.action.VIEW",
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentForUri("android.intent.action.VIEW",
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentForUri("android.intent.action.VIEW",
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinksMode) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    // App URIs are loaded in the web view itself
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    // The URL could not be opened, so show the error
                    if (UriUtils.isWebUri(uri)) {
                        // The failure message shows the formatted original for web URIs, the
                        // converted URI if conversion got that far, or else the raw original;
                        // every branch returns true.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else {
                // This asset directory URL loads in the view as is and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // An about:blank request re-resolves lastUrl: if its scheme is in the list
                    // below it is dispatched again, e.g. a mailto: link reopens the mail app,
                    // otherwise an http page is loaded again.
                    boolean resolveUrl = false;
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        scheme = lastUri.getScheme();
                        resolveUrl = ("andromo".equals(scheme) ||
                                "tel".equals(scheme) ||
                                "mailto".equals(scheme) ||
                                "geo".equals(scheme) ||
                                "market".equals(scheme) ||
                                "vnd.youtube".equals(scheme) ||
                                "sms".equals(scheme) ||
                                "smsto".equals(scheme));
                    }
                    if (resolveUrl) {
                        handleUrlOverride(view,lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Ordinary pages load in the view and become the new lastUrl.
                    lastUrl  = url;
                    return false;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the WebView and picks the first page: an intent navigation page wins, then saved
     * state, then the configured content string.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Custompage871552_activity_title);

        // The sync manager must exist before getInstance is called in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl, so the first page already goes through
        // their callbacks.
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content compatibility mode and third-party cookies are set only on Lollipop and
        // later, where these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // zoomEnabled drives all four zoom and viewport settings below; the on-screen zoom buttons
        // stay hidden even when zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that views the MIME type; if none exists the URL is
        // opened directly.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No application handles the mime-type, so open the URL directly
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Read the navigation page from the launching intent, if any
        String navigationPage = "";

        Intent argumentSet = getIntent();
        if (argumentSet != null) {
            // The extra may be absent and yield null; the check below treats null like an empty
            // string.
            navigationPage =  argumentSet.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String htmlUrl = "file:///android_asset/Custompage871552" + navigationPage;
            webView.loadUrl(htmlUrl);
        } else {
            if (savedInstanceState != null) {
                // Restores history and page only when no navigation page was passed in.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage871552_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE,false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Cached so the page callbacks can expand and collapse the refresh item's action view.
        refreshItem = menu.findItem(R.id.refresh);
        // If a load began before the menu existed, the progress state is applied now.
        if (loading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same container as in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE,false);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super and nulled so later callbacks skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the default behaviour runs only when there is no
        // history or no view.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Refresh prefers lastPageUrl, so after an error (view showing about:blank) it loads
            // the real page again; reload() is used only if no page was recorded.
            case R.id.refresh:
                if (webView != null) {
                    if (lastPageUrl != null) {
                        webView.loadUrl(lastPageUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection; cookie syncing stops and retry dialogs are
        // suppressed until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the geolocation request code is handled here; anything else goes to the base class.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // With no parked callback there is nothing to answer.
        if (geolocationCallback == null || geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Allowed only if every result is granted, e.g. [GRANTED, DENIED] gives false, and an
        // empty array (interaction cancelled) also gives false.
        boolean authorized = true;
        if (grantResults.length > 0) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    authorized = false;
                    break;
                }
            }
        } else {
            authorized = false;
        }
        geolocationCallback.invoke(geolocationOrigin, authorized, false);
        // Cleared after answering so a later result cannot invoke the same callback twice.
        geolocationCallback = null;
        geolocationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history to the bundle that onCreate restores when no navigation
            // page is given.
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

    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup or call failures
     * are ignored, and nothing happens when the view is gone.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            Method m = WebView.class.getMethod(methodName);
            if (m != null) {
                m.invoke(webView);
            }
        } catch (NoSuchMethodException x) {
            // Ignore. Method does not exist in WebView class
        } catch (IllegalAccessException x) {
            // Ignore
        } catch (InvocationTargetException x) {
            // Ignore
        }
    }

    protected final void refreshMenuItem()
    {
        // Expands the refresh item's action view if the menu has been created; before that,
        // onCreateOptionsMenu applies it instead.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported together with the activity title.
        return "Custom Page";
    }

    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return themeChecker.isReachable(this,"material");
    }

    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}

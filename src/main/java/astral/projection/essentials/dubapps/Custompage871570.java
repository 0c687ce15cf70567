/*
 * Hosts one WebView that shows either a bundled asset page named by an intent extra or a
 * configured start URL, and ties that view to the activity lifecycle. onCreate sets up the view
 * and attaches two inner clients: a chrome client that answers page location requests and grows
 * storage quotas, and a URL client that either keeps a link in the view or hands it to another
 * app, by scheme. The URL client writes currentUrl and pageLoading, which the refresh menu item
 * and the error dialog read. A location request waits in pendingLocationCallback and
 * pendingLocationOrigin until onRequestPermissionsResult answers it. After onDestroy or a renderer
 * crash, webView is null, so later callbacks check it first.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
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

@SuppressLint({"SetJavaScriptEnabled"})
public class Custompage871570 extends AndromoActivity {
    private static final String THEME_CLASS = "material";

    // Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult matches
    // on it to tell location results from any the superclass handles.
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Permissions required for a web page to access location features.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    // Shared by every instance, and used only to answer isParentReachable for the theme class name
    // below.
    private static ParentChecker themeChecker = new ParentChecker();

    WebView webView;

    MenuItem refreshMenuItem;

    int lastRequestCode = -1;

    // Last non-blank URL whose load started, set in onPageStarted; refresh reloads it, and
    // reportLoadError compares failing URLs against it.
    private String currentUrl;

    private int pendingCode = -1;

    // When true, routeUrl keeps web URIs in the view and sends other schemes out through an
    // external URI; when false, sms and smsto get their own branch and unknown schemes load in the
    // view.
    private boolean externalLinksHandled = false;

    // Set while a page loads, so a menu built mid-load still shows the refresh item expanded.
    private boolean pageLoading = false;

    private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

    // Holds a location prompt while the system permission dialog is open; set together with
    // pendingLocationOrigin and cleared after onRequestPermissionsResult answers it.
    private GeolocationPermissions.Callback pendingLocationCallback = null;

    private String pendingLocationOrigin = null;

    // True between onResume and onPause; the error dialog is shown only while this is true.
    private boolean resumed;

    /**
     * Invokes the specified method on the {@link WebView} instance, if it exists.
     * Does nothing if the method does not exist,
     * or if the reference to the {@link WebView} instance is not valid.
     *
     * @param methodName The name of the method to invoke.
     */

    private void invokeWebViewMethod(String methodName) {
        // Calls the method by reflection with no arguments, so a missing or failing method is
        // ignored and does not crash the lifecycle callback.
        try {
            if (webView != null) {
                WebView.class.getMethod(methodName).invoke(webView);
            }
        } catch (NoSuchMethodException e) {
            // No such method within the WebView class
        } catch (IllegalAccessException e) {
            // Method is not accessible
        } catch (InvocationTargetException e) {
            // Exception when the method is called
        }
    }

    /**
     * Returns whether the path of the given URL stays inside the asset folder.
     */
    private static boolean isWithinAssetFolder(String url) {
        // A URI with no path, such as an opaque one, counts as outside the folder.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        // Counts directory depth segment by segment; backslashes are treated as slashes, and empty
        // and "." segments are skipped.
        int depth = 0;
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                depth--;
                // Any ".." that would step out of the top directory rejects the URL. For example,
                // "/android_asset/Custompage871570/../a" goes to depths 1, 2, 1, 2 and passes,
                // while "/android_asset/Custompage871570/../../x" drops to 0 and fails.
                if (depth < 1) {
                    return false;
                }
            } else {
                depth++;
            }
        }
        return true;
    }

    // Expands the refresh item's action view while a page loads; onPageFinished collapses it
    // again.
    protected final void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871570_activity_title);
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
        return themeChecker.isReachable(this, THEME_CLASS);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Custompage871570_activity_title);
        // Must run before onResume and onPause, which fetch the sync manager instance to start and
        // stop cookie syncing.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new GeolocationChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlLoadingClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Stores WebView databases in the app's private databases directory, built from the
        // package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings exist only from API 21, so older versions
        // keep their defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The single zoomEnabled flag drives pinch zoom, overview mode and wide viewport together;
        // the on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are not saved by the view; each one is offered to another app as a VIEW intent
        // carrying the URL and its MIME type.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage871570.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app handles that MIME type, the URL is opened by IntentUtils instead.
                    IntentUtils.openUrl(Custompage871570.this.webView.getContext(), url);
                }
            }
        });
        String pageName = "";
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            pageName = receivedIntent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        // A missing or empty page extra means the default content; saved state is restored only in
        // that case, so a named asset page always loads fresh.
        if (pageName == null || pageName.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage871570_webview_content));
            }
        } else {
            // The page name is appended straight after the folder name, so it must begin with a
            // slash to name a file inside that folder, for example "/about.html".
            String assetUrl = "file:///android_asset/Custompage871570" + pageName;
            // A name that climbs out of the asset folder through ".." falls back to the default
            // content URL.
            if (isWithinAssetFolder(assetUrl)) {
                this.webView.loadUrl(assetUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage871570_webview_content));
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // onCreateOptionsMenu can run after a load has already started, so the loading state is
        // applied here as well.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; only when there is none does the activity
        // handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Reloads the last started URL rather than the view's current one, so after an error
            // swapped in about:blank, refresh goes back to the page that failed.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's work while the activity is hidden; onResume below reverses it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // Only a location request with a prompt still waiting is answered here; all other results
        // go to the superclass.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && Custompage871570.this.pendingLocationCallback != null && Custompage871570.this.pendingLocationOrigin != null) {
            // Location is granted only if every requested permission was granted
            if (grantResults.length > 0) {
                // An empty result array, which happens when the request is interrupted, leaves
                // granted false, so the page is denied.
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The final false asks WebView not to remember the decision, so the origin is asked
            // again next time.
            Custompage871570.this.pendingLocationCallback.invoke(Custompage871570.this.pendingLocationOrigin, granted, false);
            // Cleared after answering so a later result for the same code cannot invoke a finished
            // callback.
            Custompage871570.this.pendingLocationCallback = null;
            Custompage871570.this.pendingLocationOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Saves back and forward history for onCreate to restore when no page extra is given.
            this.webView.saveState(outState);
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
        setContentView(R.layout.webview_main);
    }

    final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // Grants twice the estimated size, for example 10 MB for an estimated 5 MB, so the
            // database can grow before the next quota request.
            updater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Custompage871570.this.geolocationEnabled) {
                // Both fine and coarse location must already be granted for the origin to be
                // allowed without a system dialog.
                if (ContextCompat.checkSelfPermission(Custompage871570.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage871570.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any dialog opens, because the answer comes later in
                // onRequestPermissionsResult or in the dialog listeners.
                Custompage871570.this.pendingLocationCallback = callback;
                Custompage871570.this.pendingLocationOrigin = origin;

                // With no rationale to show, the system dialog is requested directly; otherwise a
                // message dialog explains first, and OK leads to the same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871570.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871570.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Custompage871570.this, Custompage871570.locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    return;
                }

                final String message = Custompage871570.this.getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage871570.this, Custompage871570.locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                                // Cancel denies the origin at once without asking the system.
                                Custompage871570.this.pendingLocationCallback.invoke(Custompage871570.this.pendingLocationOrigin, false, false);
                                return;
                            default:
                                return;
                        }
                    }
                };
                (new AlertDialog.Builder(Custompage871570.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or an outside touch also counts as a
                        // denial.
                        Custompage871570.this.pendingLocationCallback.invoke(Custompage871570.this.pendingLocationOrigin, false, false);
                    }
                }).create().show();

                return;
            }
            // Reached when geolocation is turned off for this page, so every location request is
            // refused.
            callback.invoke(origin, false, false);
        }
    }

    // Routes link taps by scheme and tracks load progress and errors; lastUrl is shared across
    // these callbacks.
    final class UrlLoadingClient extends WebViewClient {
        /**
         * Last URL this client routed or loaded; an about:blank navigation uses it to return to
         * the earlier target.
         */
        String lastUrl = "";

        private void reportLoadError(final WebView view, String errorUrl) {
            // Errors for other URLs, such as sub-resources, are ignored, so only a failure of the
            // page itself replaces the view.
            if (Custompage871570.this.currentUrl != null && Custompage871570.this.currentUrl.equals(errorUrl)) {
                // Blanks the error page. onPageStarted skips about:blank, so currentUrl keeps the
                // failed URL for Retry and refresh, and onPageFinished clears history so back
                // cannot land on the blank page.
                view.loadUrl("about:blank");
                // The dialog needs a visible, non-finishing activity to attach to, so nothing is
                // shown while paused or closing.
                if (Custompage871570.this.resumed && !Custompage871570.this.isFinishing()) {
                    AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(Custompage871570.this);
                    dialogbuilder.setTitle("No Internet connection");
                    dialogbuilder.setMessage("Please check your connection and try again.");
                    dialogbuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Retry reloads whatever currentUrl holds when tapped, normally the
                            // URL that failed.
                            if (Custompage871570.this.currentUrl != null) {
                                view.loadUrl(Custompage871570.this.currentUrl);
                            }
                        }
                    });
                    dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogbuilder.create().show();
                }
            }
        }

        private boolean openExternalUri(Uri uri, String transport) {
            // Recorded before the attempt, so lastUrl changes even if no app is found.
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, transport);
                Custompage871570.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any failure, including a missing handler, ends with a toast and false instead of
                // an exception.
                Toast.makeText(Custompage871570.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Decides whether a URL is loaded in the WebView (returns false) or handed to another app (returns true).
         */
        private boolean routeUrl(final WebView view, Uri uri) {
            // The checks run in order and the first match wins: app links, tel, then sms and smsto
            // unless externalLinksHandled is set, then mailto, geo, market and vnd.youtube, then
            // the remaining rules.
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // An app link is always consumed; the toast only reports when no app opened it.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871570.this, uri)) {
                    Toast.makeText(Custompage871570.this.getApplicationContext(), Custompage871570.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Phone links open the dialer rather than calling, with a toast if no dialer
                // exists.
                startIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage871570.this.externalLinksHandled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else {
                if ("mailto".equals(scheme)) {
                    startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Custompage871570.this.externalLinksHandled) {
                    Uri externalUri = null;
                    String externalUrl = null;
                    try {
                        // Web URIs return false so the WebView loads them itself.
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = uriString;
                            return false;
                        }

                        externalUri = IntentFactory.toExternalUri(uri);

                        externalUrl = externalUri.toString();

                        try {
                            IntentUtils.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(Custompage871570.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(Custompage871570.this.getApplicationContext(), Custompage871570.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        } else if (externalUri != null) {
                            Toast.makeText(Custompage871570.this.getApplicationContext(), Custompage871570.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                            return true;
                        } else {
                            Toast.makeText(Custompage871570.this.getApplicationContext(), Custompage871570.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = uriString;
                        return true;
                    }
                } else {
                    Uri lastUri;
                    boolean isRegisteredScheme;
                    // This exact asset URL is always loaded in the view.
                    if ("file:///android_asset/webkit/".equals(uriString)) {
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(uriString)) {
                        lastUri = Uri.parse(this.lastUrl);
                        if (lastUri != null) {
                            scheme = lastUri.getScheme();
                            if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                                isRegisteredScheme = true;
                            } else {
                                isRegisteredScheme = false;
                            }
                        } else {
                            isRegisteredScheme = false;
                        }
                        if (isRegisteredScheme) {
                            routeUrl(view, lastUri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    } else {
                        // Any other URL stays in the view and becomes the new lastUrl.
                        this.lastUrl = uriString;
                        return false;
                    }
                }
            }
        }

        /**
         * Sends an implicit intent for the action and URI; on any failure it shows the given
         * message, where a zero ID means no toast, and returns false.
         */
        private boolean startIntentWithFallback(String action, Uri intentUri, int errorMessageResId) {
            this.lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent(action, intentUri);
                Custompage871570.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(Custompage871570.this.getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Resets the loading flag and collapses the refresh item that onPageStarted expanded.
            Custompage871570.this.pageLoading = false;
            if (Custompage871570.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage871570.this.refreshMenuItem);
            }

            // Pushes cookies set during this load to storage now instead of waiting for the next
            // sync.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is left out so currentUrl keeps the page that failed.
            if (!url.equals("about:blank")) {
                Custompage871570.this.currentUrl = url;
            }
            Custompage871570.this.pageLoading = true;
            Custompage871570.this.updateRefreshItem();
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            reportLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            reportLoadError(view, request.getUrl().toString());
        }

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After a renderer crash the view cannot be reused, so it is detached and destroyed,
            // and webView is set to null; later callbacks check for null before using it.
            if (Custompage871570.this.webView != null) {
                if (Custompage871570.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871570.this.webView.getParent()).removeView(Custompage871570.this.webView);
                }
                Custompage871570.this.webView.destroy();
                Custompage871570.this.webView = null;
            }
            // Returning true tells the system the crash was handled, so the app process is not
            // killed with the renderer.
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // Newer API path; it shares routing with the string overload below, where true means
            // the URL was handled outside the view.
            return routeUrl(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return routeUrl(view, Uri.parse(url));
        }
    }
}

/*
 * Shows one web page inside an activity and sends links that the page cannot handle itself to
 * other apps. onCreate configures the WebView and picks what to load: a validated asset page named
 * by the intent extra, otherwise the saved state, otherwise the configured URL. PageWebViewClient
 * decides for each navigation whether the view loads it or an external activity opens it. It also
 * tracks the main page in the shared pageUrl field so refresh and the error dialog can reload it.
 * PageChromeClient holds a pending geolocation callback in shared fields until
 * onRequestPermissionsResult answers it with request code 1.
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
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Activity around a single WebView. Its lifecycle callbacks pass pause and resume on to the view
 * and to cookie syncing, and both inner clients read and write its fields to track the current
 * page and any pending location request.
 */
public class Custompage871541 extends AndromoActivity {

    /**
     * Assigned in onCreate and set back to null in onDestroy or after the render process dies, so
     * code that runs later checks it for null first.
     */
    WebView webView;
    /**
     * Stays null until the options menu is built, so a load that starts earlier is shown later by
     * onCreateOptionsMenu through the loading flag.
     */
    MenuItem refreshItem;

    /**
     * Last URL other than about:blank that started loading. Refresh reloads it, and
     * showErrorDialog compares failing URLs against it.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; the connection error dialog is only shown while it is
     * true.
     */
    private boolean resumed;
    int unusedCounter = -1;
    private int unusedCode = -1;
    /**
     * When false, sms and smsto links skip the scheme checks and go straight to launchExternalUri.
     * It also gates the generic external-scheme branch in handleUrl.
     */
    private boolean handleOtherSchemes = false;
    /**
     * True from onPageStarted to onPageFinished, so a refresh item created mid-load can still show
     * the loading indicator.
     */
    private boolean loading = false;
    /**
     * Only assigned here, so geolocation stays off in the settings and every location prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, kept together with geoOrigin while the runtime permission
     * request is open; both are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        Class clazz = WebView.class;
        try {
            // getMethod finds only public methods, inherited ones included; an unknown name ends
            // in the empty NoSuchMethodException catch.
            Method method = clazz.getMethod(name);
            // The lookup happens before the null check, so after the view has been destroyed the
            // call is simply skipped.
            if (webView != null) {
                method.invoke(webView);
            }
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e2) {
        } catch (InvocationTargetException e3) {
        }
    }

    // Builds the asset URL for a navigation page, or returns null if it would leave the asset folder.
    private static String resolveAssetPage(String page) {
        String url = "file:///android_asset/Custompage871541".concat(page);
        try {
            // normalize() resolves "." and "name/.." pairs first, so the prefix and segment checks
            // see the resolved path; a string that does not parse as a URI returns null through
            // the catch.
            String path = new URI(url).normalize().getPath();
            if (path == null || !path.startsWith("/android_asset/")) {
                return null;
            }
            // Any ".." left after normalizing, which can only happen when it cannot be resolved,
            // rejects the page.
            for (String segment : path.split("/")) {
                if ("..".equals(segment)) {
                    return null;
                }
            }
            return url;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; it does nothing
     * before the menu exists.
     */
    protected final void showLoadingState() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871541_activity_title);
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
        // Reachability is decided by the shared static checker using a fixed key string.
        return parentChecker.isReachable(this, "material");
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
        setToolbarTitle(R.string.Custompage871541_activity_title);
        // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished, which throw if no instance was created.
        CookieSyncManager.createInstance(this);
        // The layout set in setContentView() has to contain webView1; otherwise this is null and
        // the next line fails.
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's private data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting exist only from API 21, which is
        // why they are behind this check.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Built-in zoom is enabled but the on-screen buttons are hidden on the next line, so pinch
        // zoom works without controls.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to any activity that can view the URL with its MIME type; if none
        // exists, the URL goes to IntentUtils.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage871541.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Custompage871541.this.webView.getContext(), url);
                }
            }
        });
        Intent startIntent = getIntent();
        String navigationPage = "";
        if (startIntent != null) {
            // A missing extra gives null, and both null and "" skip the asset lookup below.
            navigationPage = startIntent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        String assetUrl = (navigationPage == null || navigationPage.equals("")) ? null : resolveAssetPage(navigationPage);
        if (assetUrl == null) {
            // Saved history is restored only when no valid navigation page was given; a valid page
            // always wins over the saved state.
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage871541_webview_content));
            }
        } else {
            this.webView.loadUrl(assetUrl);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stays null if the inflated menu has no refresh item, and every later use checks for
        // that.
        this.refreshItem = menu.findItem(R.id.refresh);
        // Catches up with a load that started before the menu existed.
        if (this.loading) {
            showLoadingState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is requested again into the same container when the base class signals a delayed
        // load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {
            // The field is nulled after destroy so the null checks elsewhere skip the dead view.
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history. Only with no history, or no view, does the
        // default back handling run.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Loading pageUrl rather than calling reload() requests the failed page again even
            // after showErrorDialog replaced it with about:blank; reload() is used only before any
            // page has started.
            if (this.pageUrl != null) {
                this.webView.loadUrl(this.pageUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing is paused together with the view and restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback and origin is answered here; everything else
        // goes to the base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as when the request is interrupted, counts as denied. Any entry
        // other than 0 (PERMISSION_GRANTED) also denies, so {0, -1} gives false.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (int i : grantResults) {
                if (i != 0) {
                    allGranted = false;
                    break;
                }
            }
        }
        // The third argument false means the WebView does not remember the decision, so the page
        // is asked again next time.
        this.geoCallback.invoke(this.geoOrigin, allGranted, false);
        // Clearing both fields stops a later, unrelated result with code 1 from answering this
        // request again.
        this.geoCallback = null;
        this.geoOrigin = null;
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
            // Stores the back/forward list in the bundle, which onCreate restores when no
            // navigation page is given.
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

    /**
     * Answers storage-quota and geolocation prompts from pages in the WebView.
     */
    final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example, an estimate of 5 MB gives a
            // 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Custompage871541.this.geolocationEnabled) {
                // Access is granted without asking only when both fine and coarse location are
                // already granted.
                if (ContextCompat.checkSelfPermission(Custompage871541.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage871541.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Saved before any request is made, so onRequestPermissionsResult or the
                    // dialog below can answer it later.
                    Custompage871541.this.geoCallback = callback;
                    Custompage871541.this.geoOrigin = origin;
                    // The explanation dialog is shown only when the system says a rationale is due
                    // for either permission; otherwise the permissions are requested directly at
                    // 359.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871541.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871541.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String string = Custompage871541.this.getString(R.string.location_permission_request);
                        // The OK listener receives BUTTON_POSITIVE and so starts the permission
                        // request.
                        new AlertDialog.Builder(Custompage871541.this).setMessage(string).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Both buttons share the same switch.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage871541.this.geoCallback.invoke(Custompage871541.this.geoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871541.this, Custompage871541.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage871541.this.geoCallback.invoke(Custompage871541.this.geoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871541.this, Custompage871541.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button also denies the
                                // request.
                                Custompage871541.this.geoCallback.invoke(Custompage871541.this.geoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        // Request code 1 is the value that onRequestPermissionsResult checks for.
                        ActivityCompat.requestPermissions(Custompage871541.this, Custompage871541.locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or an external app opens it, and
     * reports failed loads of the main page.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL this client recorded or launched; a later about:blank navigation uses it to
         * reopen or relaunch it.
         */
        String lastUrl;

        private void showErrorDialog(final WebView view, String failingUrl) {
            // Only a failure of the main page, pageUrl, is reported; failures of any other URL
            // passed in are ignored.
            if (Custompage871541.this.pageUrl != null && Custompage871541.this.pageUrl.equals(failingUrl)) {
                // Blanking the view hides the WebView's error page. onPageStarted skips
                // about:blank, so pageUrl keeps the failed URL for Retry and refresh.
                view.loadUrl("about:blank");
                // The dialog is skipped when the activity is in the background or closing.
                if (Custompage871541.this.resumed && !Custompage871541.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871541.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Custompage871541.this.pageUrl != null) {
                                view.loadUrl(Custompage871541.this.pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        private boolean launchExternalUri(Uri targetUri, String scheme) {
            // Recorded before launching so that an about:blank navigation afterwards can find it.
            this.lastUrl = targetUri.toString();
            try {
                Custompage871541.this.startActivity(IntentUtils.createIntent(targetUri, scheme));
                return true;
            } catch (Exception launchError) {
                Toast.makeText(Custompage871541.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL has been dealt with here and the WebView must not load it, and
         * false to let the view load it. The checks run in order: app links, tel, the sms gate,
         * the fixed app schemes, the generic external branch, and then about:blank recovery.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            int appScheme = 0;
            String scheme = uri.getScheme();
            String strUri = uri.toString();
            Uri handledUri;
            // An app link counts as handled even when it fails to open; the failure only produces
            // a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871541.this, uri)) {
                    Toast.makeText(Custompage871541.this.getApplicationContext(), Custompage871541.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is opened with ACTION_DIAL, which shows the dialer without placing
                // the call.
                launchAction("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (Custompage871541.this.handleOtherSchemes || (!"sms".equals(scheme) && !"smsto".equals(scheme))) {
                if ("mailto".equals(scheme)) {
                    // launchAction's result is ignored, so each fixed app scheme reports handled
                    // even when no app opened it.
                    launchAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else {
                    if (Custompage871541.this.handleOtherSchemes) {
                        String toastText;
                        handledUri = null;
                        try {
                            // Web URIs stay in the WebView and are recorded as the last URL.
                            if (UriUtils.isWebUri(uri)) {
                                this.lastUrl = strUri;
                                return false;
                            }
                            // Other schemes are converted and opened externally; a missing app
                            // only produces a toast, and the link is still handled.
                            handledUri = IntentFactory.toExternalUri(uri);
                            strUri = handledUri.toString();
                            try {
                                IntentUtils.openUrl(view.getContext(), strUri);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Custompage871541.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            this.lastUrl = strUri;
                            return true;
                        } catch (Exception e2) {
                            // The toast text depends on where the failure happened: once the
                            // conversion has succeeded, the converted URI is shown and the method
                            // returns at once.
                            if (UriUtils.isWebUri(uri)) {
                                toastText = Custompage871541.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))});
                            } else if (handledUri != null) {
                                Toast.makeText(Custompage871541.this.getApplicationContext(), Custompage871541.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(handledUri)}), Toast.LENGTH_SHORT).show();
                                this.lastUrl = strUri;
                                return true;
                            } else {
                                toastText = Custompage871541.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)});
                            }
                            Toast.makeText(Custompage871541.this.getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                            this.lastUrl = strUri;
                            return true;
                        }
                    }
                    if ("file:///android_asset/webkit/".equals(strUri)) {
                        return false;
                    }
                    // A blank page replaces the last URL: reopen it, or hand app schemes back to this method.
                    if ("about:blank".equalsIgnoreCase(strUri)) {
                        uri = Uri.parse(this.lastUrl);
                        if (uri != null) {
                            scheme = uri.getScheme();
                            // sms and smsto set appScheme, so they join the listed schemes and go
                            // back through handleUrl to be launched again; any other last URL is
                            // reloaded in the view.
                            if (!("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme))) {
                                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                                    appScheme = 1;
                                }
                                if (appScheme == 0) {
                                    view.loadUrl(this.lastUrl);
                                    return true;
                                }
                            }
                            handleUrl(view, uri);
                            return true;
                        }
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                    // Any other URL is recorded and left for the WebView to load.
                    this.lastUrl = strUri;
                    return false;
                }
            } else {
                launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
        }

        /**
         * Passing 0 as errorMessage suppresses the toast when no activity can handle the intent.
         */
        private boolean launchAction(String action, Uri targetUri, int errorMessage) {
            this.lastUrl = targetUri.toString();
            try {
                Custompage871541.this.startActivity(new Intent(action, targetUri));
                return true;
            } catch (Exception launchError) {
                if (errorMessage != 0) {
                    Toast.makeText(Custompage871541.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload takes its URL from the request and shares the same routing.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and reported as handled, so the view does not
            // navigate.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that pageUrl keeps the real page after showErrorDialog
            // blanks the view.
            if (!url.equals("about:blank")) {
                Custompage871541.this.pageUrl = url;
            }
            // The flag lets a menu created during this load show the indicator too.
            Custompage871541.this.loading = true;
            Custompage871541.this.showLoadingState();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Custompage871541.this.loading = false;
            if (Custompage871541.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage871541.this.refreshItem);
            }
            // Cookies are flushed to storage after every finished load.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history on the blank page means the back key cannot return to the
                // failed page or to anything before it.
                view.clearHistory();
            }
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Errors are reported for any request URL, and showErrorDialog keeps only those that
            // match pageUrl.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            // After the renderer dies, the view is detached from its parent and destroyed, and the
            // field is nulled so later calls skip it; returning true reports the crash as handled
            // so the app process is not killed.
            if (Custompage871541.this.webView != null) {
                if (Custompage871541.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871541.this.webView.getParent()).removeView(Custompage871541.this.webView);
                }
                Custompage871541.this.webView.destroy();
                Custompage871541.this.webView = null;
            }
            return true;
        }
    }

    /**
     * Both permissions are requested together wherever a location request is made.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by every instance to answer isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
}

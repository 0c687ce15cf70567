/*
 * Shows one configured web page in a WebView inside a toolbar activity with an ad slot and a
 * refresh menu item, and hands non-web links to other apps. onCreate sets up the WebView with a
 * PageWebViewClient and a PageChromeClient. It then loads an asset page named by the launching
 * intent, the saved WebView state, or a URL from a string resource. The client callbacks write
 * back into shared activity fields: currentUrl and isLoading drive refresh, retry and the loading
 * indicator, while geolocationCallback and geolocationOrigin carry a pending location prompt
 * across the runtime permission request. onDestroy or a lost render process destroys the WebView
 * and nulls the field, which is why most methods check it for null.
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

public class Custompage871550 extends AndromoActivity {

    int lastPosition = -1;
    private int lastIndex = -1;
    /**
     * When true, handleUri sends SMS links and every unmatched non-web scheme through the generic
     * external-URI path instead of the dedicated SMS handler; it starts false.
     */
    private boolean handleCustomSchemes = false;
    /**
     * Last non-blank URL reported by onPageStarted. Refresh and the Retry button reload it, and
     * handleLoadError compares failures against it so that only the main page's failure, not a
     * subresource's, blanks the view.
     */
    private String currentUrl;
    WebView webView;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it because
     * the menu can be built after a load has already begun.
     */
    private boolean isLoading = false;
    /**
     * Gates both the WebView geolocation setting and PageChromeClient's prompt handling; while it
     * is false, every origin that asks for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings applied together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending WebView geolocation answer, kept while the runtime permission request is in flight
     * together with its origin; onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * Fine and coarse location are always requested together with request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * True between onResume and onPause; handleLoadError only builds its retry dialog while it is
     * true.
     */
    private boolean isActive;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshMenuItem;

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String methodName) {
        // The method is looked up by name with no parameters on each call. A missing method or an
        // exception thrown inside it is swallowed, so onPause and onResume carry on either way.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the loading indicator; onPageFinished
     * collapses it again. Before the menu exists this does nothing, and onCreateOptionsMenu
     * repeats the call if a load is still running.
     */
    protected final void showRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871550_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Custompage871550_activity_title);
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // fetch it with getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are inner classes that read and write this activity's fields, so they are
        // attached before any URL is loaded below.
        this.webView.setWebChromeClient(new PageChromeClient((byte) 0));
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient((byte) 0));
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's private data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From API 21, compatibility mode lets HTTPS pages load some HTTP content, and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoom enabled, pinch zoom works but no on-screen zoom buttons appear, because
        // display controls are switched off on the next line.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Each download is offered to an app that can view the URL with its MIME type. If none
        // exists, IntentUtils.openUrl is tried with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage871550.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Custompage871550.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        // getStringExtra yields null when the extra is absent, so both null and empty mean no page
        // was requested.
        if (page == null || page.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage871550_webview_content));
            }
        } else {
            page = "file:///android_asset/Custompage871550".concat(String.valueOf(page));
            this.webView.loadUrl(page);
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is captured here because showRefreshAnimation and onPageFinished drive
        // it later.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.isLoading) {
            showRefreshAnimation();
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
        // Nulling the field after destroy lets later lifecycle calls, the reflective helper and
        // refresh skip the dead WebView.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first walks the WebView's history. Only when there is no history, or the WebView is
        // gone, does the key fall through to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        // currentUrl is preferred over reload because after a load error the WebView shows
        // about:blank, which reload would just repeat. onPageStarted never stores about:blank, so
        // currentUrl still holds the failed page.
        if (this.webView != null) {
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
        // The WebView is paused by reflection, and cookie syncing stops until onResume starts it
        // again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isActive = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // base class.
        if (requestCode == 1 && this.geolocationCallback != null && this.geolocationOrigin != null) {
            boolean granted = false;
            // Access is granted only when the result array is non-empty and every entry is
            // PERMISSION_GRANTED. An empty array, as from an interrupted request, counts as a
            // denial.
            if (grantResults.length > 0) {
                int length = grantResults.length;
                boolean allGranted = true;
                int index = 0;
                // Example: {GRANTED, DENIED} breaks at index 1 and granted stays false, while
                // {GRANTED, GRANTED} runs past the end and sets granted to true.
                while (true) {
                    if (index >= length) {
                        granted = allGranted;
                        break;
                    } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    } else {
                        index++;
                    }
                }
            }
            // The false retain flag means the WebView does not remember the answer and will ask
            // again next time. The fields are cleared so the same callback is not answered twice.
            this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
            this.geolocationCallback = null;
            this.geolocationOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isActive = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // saveState stores the back/forward list, which onCreate restores when no page extra
            // is given.
            this.webView.saveState(bundle);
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
        // The layout supplies the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    final class PageWebViewClient extends WebViewClient {

        /**
         * The URL this client last let load or handed to another app. When a page navigates to
         * about:blank, handleUri replays it.
         */
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        PageWebViewClient(byte unusedMarker) {
            this();
        }

        // Routes special schemes to other apps; returns true when the WebView should not load the URL itself.
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are checked first, opened in-app, and always consumed; a failure only
            // shows a toast.
            boolean isAndromoUri = UriUtils.isAppLink(uri);
            int i = 0;
            if (isAndromoUri) {
                if (!IntentUtils.openAppLink(Custompage871550.this, uri)) {
                    Toast.makeText(Custompage871550.this.getApplicationContext(), Custompage871550.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            // tel links become dial URIs opened with ACTION_DIAL, which opens the dialer without
            // placing a call. Every scheme branch here ends at the final return true, so the
            // WebView never loads these URLs even when no app is found.
            if ("tel".equals(scheme)) {
                openWithAction("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!Custompage871550.this.handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openSms(IntentFactory.prepareUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                openWithAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                openWithAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                openWithAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                openWithAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else {
                // Web URIs load in the WebView. Any other URI is converted with
                // IntentFactory.toExternalUri and opened elsewhere, and the URL is consumed
                // whether or not an app was found.
                if (Custompage871550.this.handleCustomSchemes) {
                    Uri resolvedUri = null;
                    String resolvedUrl = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        resolvedUri = IntentFactory.toExternalUri(uri);
                        resolvedUrl = resolvedUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), resolvedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Custompage871550.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = resolvedUrl;
                        return true;
                    } catch (Exception e) {
                        // Which toast is shown depends on how far the attempt got: a non-null
                        // resolvedUri means the conversion succeeded and a later step threw.
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(Custompage871550.this.getApplicationContext(), Custompage871550.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        } else if (resolvedUri != null) {
                            Toast.makeText(Custompage871550.this.getApplicationContext(), Custompage871550.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(resolvedUri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = resolvedUrl;
                            return true;
                        } else {
                            Toast.makeText(Custompage871550.this.getApplicationContext(), Custompage871550.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = url;
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    // This asset URL loads in the WebView without updating lastUrl.
                    return false;
                } else {
                    // A navigation to about:blank never loads. If the previous URL had one of the
                    // special schemes, it is dispatched again, for example a geo link reopened in
                    // a map app. Otherwise the previous URL is reloaded in the WebView.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        Uri previousUri = Uri.parse(this.lastUrl);
                        if (previousUri != null) {
                            String previousScheme = previousUri.getScheme();
                            if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                                // i is used only as a flag that the previous scheme is a special
                                // one.
                                i = 1;
                            }
                        }
                        if (i != 0) {
                            handleUri(view, previousUri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // Ordinary URLs are recorded and left for the WebView to load.
                    this.lastUrl = url;
                    return false;
                }
            }
            return true;
        }

        private boolean openWithAction(String action, Uri uri, int errorMessage) {
            // The URL is recorded before starting the activity so that a following about:blank can
            // replay it. handleUri does not use the boolean result.
            this.lastUrl = uri.toString();
            try {
                Custompage871550.this.startActivity(new Intent(action, uri));
            } catch (Exception e) {
                // A zero resource id means no toast is shown on failure.
                if (errorMessage != 0) {
                    Toast.makeText(Custompage871550.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        private boolean openSms(Uri uri, String scheme) {
            // IntentUtils.createIntent builds the intent from both the URI and its scheme, since
            // sms and smsto both arrive here.
            this.lastUrl = uri.toString();
            try {
                Custompage871550.this.startActivity(IntentUtils.createIntent(uri, scheme));
            } catch (Exception e) {
                Toast.makeText(Custompage871550.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading indicator and flushes cookies to storage. When the blank error page
            // finishes, clearHistory empties the back/forward list, so canGoBack in onKeyDown is
            // false and Back leaves the activity.
            Custompage871550.this.isLoading = false;
            if (Custompage871550.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage871550.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored, so currentUrl keeps the page that failed, which refresh
            // and Retry reload.
            if (!url.equals("about:blank")) {
                Custompage871550.this.currentUrl = url;
            }
            Custompage871550.this.isLoading = true;
            Custompage871550.this.showRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback for load errors; the shared handler decides from the URL whether the
            // main page failed.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // This callback also fires for subresources, which handleLoadError filters out by
            // comparing the URL with currentUrl.
            handleLoadError(view, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail renderProcessGoneDetail) {
            // The crashed WebView is detached from its parent and destroyed. Returning true tells
            // the system the app has dealt with the renderer loss, so the app process is not
            // killed.
            if (Custompage871550.this.webView != null) {
                if (Custompage871550.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871550.this.webView.getParent()).removeView(Custompage871550.this.webView);
                }
                Custompage871550.this.webView.destroy();
                Custompage871550.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
            // Requests from API 24 on take the same route as the string variant below.
            return handleUri(view, webResourceRequest.getUrl());
        }

        // Replaces a failed main page with a blank one and offers a retry dialog.
        private void handleLoadError(final WebView view, String failedUrl) {
            // Only a failure of the page being shown counts. For example, a failed image has a
            // different URL, so nothing happens. A matching failure replaces the page with
            // about:blank.
            if (Custompage871550.this.currentUrl != null && Custompage871550.this.currentUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is in the background or closing.
                if (Custompage871550.this.isActive && !Custompage871550.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871550.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Retry reads currentUrl when clicked, not when the dialog was built.
                            if (Custompage871550.this.currentUrl != null) {
                                view.loadUrl(Custompage871550.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and is stored as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUri(view, Uri.parse(url));
        }
    }

    final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        PageChromeClient(byte unusedMarker) {
            this();
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, it grows to twice the page's estimated size; for
            // example, an estimate of 5 MB sets a quota of 10 MB.
            long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            boolean hasPermissions;
            if (Custompage871550.this.geolocationEnabled) {
                // An immediate grant needs both permissions already held.
                if (ContextCompat.checkSelfPermission(Custompage871550.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage871550.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = true;
                } else {
                    hasPermissions = false;
                }
                if (hasPermissions) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The callback and origin are stored before asking, so the dialog buttons or
                // onRequestPermissionsResult can answer later.
                Custompage871550.this.geolocationCallback = callback;
                Custompage871550.this.geolocationOrigin = origin;
                // An explanation dialog comes first only when the system says a rationale should
                // be shown; otherwise the permission request starts straight away.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871550.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871550.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Custompage871550.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The positive button starts the system request, the negative one
                            // denies the origin.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage871550.this.geolocationCallback.invoke(Custompage871550.this.geolocationOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage871550.this, Custompage871550.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without pressing a button denies the origin, just like
                    // the negative button.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Custompage871550.this.geolocationCallback.invoke(Custompage871550.this.geolocationOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Custompage871550.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    return;
                }
                // No rationale is needed here, so the system permission request is started
                // directly with request code 1.
                ActivityCompat.requestPermissions(Custompage871550.this, Custompage871550.locationPermissions, 1);
                return;
            }
            // With geolocation disabled, the request is denied at once and nothing is kept.
            callback.invoke(origin, false, false);
        }
    }
}

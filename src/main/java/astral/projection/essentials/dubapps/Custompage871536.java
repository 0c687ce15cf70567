/*
 * Shows one web page inside a WebView, choosing the start page from a navigation-page intent
 * extra, saved state or a string resource, and routes link clicks through handleUrl. Web addresses
 * load inline. Dial, mail, map, store, video and text-message links, plus app links, are handed to
 * other apps through intents. The two inner clients share the activity's state: onPageStarted and
 * onPageFinished drive currentUrl, pageLoading and the refresh spinner, and handleLoadError reads
 * currentUrl and resumed. Geolocation prompts are bridged to runtime permissions by parking the
 * WebView callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers request code 1.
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

@SuppressWarnings("deprecation")
public class Custompage871536 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions;

    static {
        locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION };
        // One checker is shared by every instance of the activity; isParentReachable is its only
        // user here.
        checker = new ParentChecker();
    }

    int unusedCounter = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every spinner call checks it first.
     */
    MenuItem refreshItem;

    /**
     * URL of the last page that started loading, never about:blank. Refresh and the Retry button
     * reload it, and handleLoadError compares it with the failing URL.
     */
    private String currentUrl;
    WebView webView;
    /**
     * True only between onResume and onPause; the no-connection dialog is shown only while this is
     * true.
     */
    private boolean resumed;

    private int pendingRequestCode = -1;

    /**
     * When false, unknown schemes load inside the WebView and sms/smsto go to openWithIntent. When
     * true, only web URIs load inline and every other URI is sent outside.
     */
    private boolean handleSchemesExternally = false;

    private boolean pageLoading = false;

    /**
     * When false, geolocation stays off in the settings and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    private static ParentChecker checker;
    /**
     * Filled while a permission request or rationale dialog is open. Because the result arrives
     * later on a different callback, onRequestPermissionsResult reads it back and clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, if it exists.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included. A missing method
                // or a failing call is ignored, so the lifecycle forwarding becomes a no-op.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view acts as the loading spinner; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage871536_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return checker.isReachable(this, "material");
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
        this.setToolbarTitle(R.string.Custompage871536_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new CustomWebChromeClient());
        // With the flag off, onGeolocationPermissionsShowPrompt also denies without asking.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new CustomWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory comes from the package name; for example, package a.b gives
        // /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases" + "/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, the literal mode value 2 is applied and third-party cookies are
        // accepted for this WebView only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int mixedContentCompatibilityMode = 2;
            this.webView.getSettings().setMixedContentMode(mixedContentCompatibilityMode);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads open a VIEW intent carrying both URL and MIME type. If no app takes that type,
        // IntentUtils.openUrl retries with the URL alone.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage871536.this.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // navigationPage stays empty when there is no intent, and getStringExtra may return null;
        // both cases fall to the saved-state or default-URL branch.
        String navigationPage = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        // A saved state is restored only when no navigation page is given. Otherwise the extra
        // wins, even after a rotation.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(this.getString(R.string.Custompage871536_webview_content));
            }
        } else {
            String assetFile = String.format("file:///android_asset/Custompage871536%s", navigationPage);
            this.webView.loadUrl(assetFile);
        }

        LinearLayout contentAreaAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAreaAdLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // A page can start loading before the menu exists. pageLoading covers that case by
        // starting the spinner as soon as the item is found.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAreaAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAreaAdLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        if(this.webView!=null) {
            // Nulling the field makes the null checks in onKeyDown, onOptionsItemSelected,
            // onSaveInstanceState and onRenderProcessGone skip the destroyed view.
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is
        // nothing to go back to.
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
            // After a load error the WebView shows about:blank, so reload() would only reload the
            // blank page. currentUrl still holds the failed address, so it is loaded instead. The
            // item is reported handled even without a WebView.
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
        invokeWebViewMethod("onPause");
        // Pauses cookie syncing and clears resumed, so no error dialog is attempted while the
        // activity is in the background.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // Only request code 1 with a parked geo callback is handled here; anything else goes to
        // the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // Access is granted only if the array is non-empty and every entry is granted. For
            // example, [GRANTED, DENIED] leaves granted false, and an empty array also denies.
            if (grantResults.length > 0) {
                already_determined:
                {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            break already_determined;
                        }
                    }
                    granted = true;
                }
            }
            // The answer is passed with retain false, and both parked fields are cleared so a
            // later result cannot reuse them.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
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
            // Saved history is restored in onCreate only when no navigation page extra is present.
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
        // The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
        // look up by id.
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Handles two kinds of prompt: storage-quota requests and location requests.
     */
    final class CustomWebChromeClient extends WebChromeClient {
        CustomWebChromeClient() {
            super();
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request gets twice the page's estimate, so an estimate of 5 MB grants 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Custompage871536.this.geolocationEnabled) {
                // Both permissions already held allows the origin at once, with retain false, so
                // the page is asked again next time.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871536.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871536.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Permission already granted.
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are parked before asking, because the answer arrives
                    // later in onRequestPermissionsResult.
                    Custompage871536.this.pendingGeoCallback = callback;
                    Custompage871536.this.pendingGeoOrigin = origin;
                    // If neither permission needs a rationale, the request goes straight out.
                    // Otherwise a dialog explains it first, and only OK leads to the real request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871536.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871536.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Custompage871536.this, locationPermissions, 1);
                    } else {
                        String message = Custompage871536.this.getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871536.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny the origin
                                        // through the parked callback.
                                        Custompage871536.this.pendingGeoCallback.invoke(Custompage871536.this.pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Custompage871536.this.pendingGeoCallback.invoke(Custompage871536.this.pendingGeoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Custompage871536.this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(onCancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * lastUrl remembers the most recent URL that was routed or handed to another app. handleUrl
     * uses it to recover when about:blank is loaded.
     */
    final class CustomWebViewClient extends WebViewClient {
        String lastUrl;

        CustomWebViewClient() {
            super();
            this.lastUrl = "";
        }

        /**
         * Only the main page's failure is handled: resources with a different URL leave currentUrl
         * unequal and are ignored. The page is then replaced with about:blank, which onPageStarted
         * does not record, so currentUrl keeps the failed address for Retry.
         */
        private void handleLoadError(WebView webView, String failingUrl) {
            if (Custompage871536.this.currentUrl != null && Custompage871536.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                // Showing a dialog for an activity that is paused or finishing is avoided by
                // checking both first.
                if (Custompage871536.this.resumed && !Custompage871536.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871536.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Custompage871536.this.currentUrl != null) {
                                webView.loadUrl(Custompage871536.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private boolean openWithIntent(Uri intentUri, String type) {
            boolean result = false;
            // lastUrl is recorded before the attempt, so it changes even when no app can open the
            // URI. Any exception shows a toast and returns false.
            this.lastUrl = intentUri.toString();

            try {
                Intent intent = IntentUtils.createIntent(intentUri, type);
                Custompage871536.this.startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(Custompage871536.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Returns true when the WebView must not load the URI, because it was handed off or
         * answered otherwise. Returns false to let the WebView load it itself.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            boolean result = true;

            String uriScheme = uri.getScheme();
            String uriString = uri.toString();

            // App links are checked before any scheme. A failure shows a toast, and the link
            // counts as handled either way.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871536.this, uri)) {
                    Toast.makeText(Custompage871536.this.getApplicationContext(), Custompage871536.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(uriScheme)) {
                this.launchIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (Custompage871536.this.handleSchemesExternally || (!"sms".equals(uriScheme) && !"smsto".equals(uriScheme))) {
                if ("mailto".equals(uriScheme)) {
                    this.launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                } else if ("geo".equals(uriScheme)) {
                    this.launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                } else if ("market".equals(uriScheme)) {
                    this.launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                } else if ("vnd.youtube".equals(uriScheme)) {
                    this.launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                } else if (!Custompage871536.this.handleSchemesExternally) {
                    // This exact asset URL returns false, so the WebView loads it.
                    if ("file:///android_asset/webkit/".equals(uriString)) {
                        result = false;
                    } else if ("about:blank".equalsIgnoreCase(uriString)) {
                        boolean handled = false;
                        Uri lastLastUrl = Uri.parse(this.lastUrl);
                        if (lastLastUrl != null) {
                            String allUrlScheme = lastLastUrl.getScheme();
                            if ("andromo".equals(allUrlScheme)
                                    || "tel".equals(allUrlScheme)
                                    || "mailto".equals(allUrlScheme)
                                    || "geo".equals(allUrlScheme)
                                    || "market".equals(allUrlScheme)
                                    || "vnd.youtube".equals(allUrlScheme)
                                    || "sms".equals(allUrlScheme)
                                    || "smsto".equals(allUrlScheme)) {
                                handled = true;
                            }
                        }
                        if (handled) {
                            this.handleUrl(webView, lastLastUrl);
                        } else {
                            webView.loadUrl(this.lastUrl);
                        }
                    } else {
                        // Every other URI is remembered and left for the WebView to load.
                        this.lastUrl = uriString;
                        result = false;
                    }
                } else {
                    // In external mode, web URIs still load inline. Other URIs are converted and
                    // opened by another app, and a missing app only shows a toast while the link
                    // still counts as handled.
                    String errorMessage = null;
                    String intentUrl = null;
                    Uri intentUri = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = uriString;
                            return false;
                        } else {
                            intentUri = IntentFactory.toExternalUri(uri);
                            intentUrl = intentUri.toString();
                            try {
                                IntentUtils.openUrl(webView.getContext(), intentUrl);
                                result = true;
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Custompage871536.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                result = true;
                            }
                            this.lastUrl = intentUrl;
                        }
                    } catch (Exception e) {
                        if (UriUtils.isWebUri(uri)) {
                            errorMessage = Custompage871536.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                            Toast.makeText(Custompage871536.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            this.lastUrl = uriString;
                        } else if (intentUri != null) {
                            errorMessage = Custompage871536.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri));
                            Toast.makeText(Custompage871536.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            this.lastUrl = intentUrl;
                        } else {
                            errorMessage = Custompage871536.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                            Toast.makeText(Custompage871536.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            this.lastUrl = uriString;
                        }

                        result = true;
                    }
                }
            } else {
                this.openWithIntent(IntentFactory.prepareUri(uri, 5432), uriScheme);
            }

            return result;
        }

        /**
         * Records the already-converted URI as lastUrl. A failure shows errorResId only when it is
         * non-zero, and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int errorResId) {
            boolean result = false;
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Custompage871536.this.startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(Custompage871536.this.getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        public final void onLoadResource(WebView view, String url) {

        }

        public final void onPageFinished(WebView view, String url) {
            Custompage871536.this.pageLoading = false;
            if (Custompage871536.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage871536.this.refreshItem);
            }

            // Cookies are flushed after every finished page, not only on pause.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page keeps Back from returning to it or to the
            // failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never stored, so Refresh and Retry target the page that failed.
            if (!url.equals("about:blank")) {
                Custompage871536.this.currentUrl = url;
            }
            Custompage871536.this.pageLoading = true;
            Custompage871536.this.startRefreshAnimation();
        }

        /**
         * The older string overload and the request-based overload both end in handleLoadError,
         * whose URL check filters out resource failures.
         */
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            this.handleLoadError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            this.handleLoadError(webView, request.getUrl().toString());
        }

        /**
         * The crashed view is removed from its parent and destroyed, and the field is nulled so
         * later callbacks skip it. Returning true reports that the app handled the loss.
         */
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            if(Custompage871536.this.webView!=null) {
                if(Custompage871536.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871536.this.webView.getParent()).removeView(Custompage871536.this.webView);
                }
                Custompage871536.this.webView.destroy();
                Custompage871536.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads share the routing in handleUrl.
            return this.handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and consumed, so nothing loads.
            if (url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            }

            this.lastUrl = url;
            return true;
        }
    }
}

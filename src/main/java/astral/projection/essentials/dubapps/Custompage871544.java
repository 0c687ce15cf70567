/*
 * Hosts one full-screen WebView page that loads a bundled asset named by the launching intent, a
 * saved state, or a configured start URL, and keeps the WebView, cookie syncing and refresh menu
 * item in step with the activity lifecycle. The inner PageViewClient sends every navigation
 * through handleUrl, which hands special schemes to other apps and lets ordinary pages load in
 * place, recording lastUrl as it goes. Page start and finish toggle the shared loading flag and
 * the refresh item's expanded state, while a main-page load error swaps in about:blank and offers
 * a retry dialog. ChromeClient answers geolocation prompts, parking the callback in shared fields
 * until the runtime permission result arrives. After the render process dies webView becomes null,
 * so later handlers that touch it check for null first.
 */
package astral.projection.essentials.dubapps;

import android.annotation.TargetApi;
import android.app.Activity;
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

public class Custompage871544 extends AndromoActivity {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult so that only the
     * location request is answered here.
     */
    private static final int LOCATION_PERMISSION_CODE = 1;
    /**
     * A page gets location only when both entries are granted; ChromeClient checks index 0 and
     * index 1 separately.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static ParentChecker helper = new ParentChecker();

    WebView webView;
    int defaultIndex = -1;
    /**
     * Last non-blank URL reported by onPageStarted; refresh and retry load it, and showRetryDialog
     * compares failing URLs against it. Null until the first page starts.
     */
    private String pageUrl;
    /**
     * True only between onResume and onPause, so showRetryDialog can skip its dialog while the
     * activity is in the background.
     */
    private boolean resumed;
    private int unusedIndex = -1;
    MenuItem refreshItem;
    /**
     * When true, handleUrl skips its sms branch and routes every remaining non-web link out of the
     * app through the external block.
     */
    private boolean externalIntentsEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; lets onCreateOptionsMenu show the
     * indicator if the page started before the menu existed.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether ChromeClient ever grants
     * a location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Hold a location prompt from ChromeClient until the permission result arrives;
     * onRequestPermissionsResult ignores results while either is null and clears both after
     * answering.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading state; onPageFinished collapses
     * it. The item is null until onCreateOptionsMenu runs.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871544_activity_title);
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
        return helper.isReachable(this, "material");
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
        setToolbarTitle(R.string.Custompage871544_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            WebSettings settings = webView.getSettings();
            settings.setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLightTouchEnabled(true);
        settings.setDatabaseEnabled(true);
        // Stores web databases under this app's own data directory, built from the package name.
        settings.setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        settings.setDomStorageEnabled(true);

        // From API 21, compatibility mode lets secure pages load some insecure content, and
        // third-party cookies are accepted for this WebView only.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom works when enabled, but the on-screen zoom buttons stay hidden either way.
        settings.setBuiltInZoomControls(zoomEnabled);
        settings.setDisplayZoomControls(false);

        // This will allow pinch zoom
        settings.setSupportZoom(zoomEnabled);
        settings.setLoadWithOverviewMode(zoomEnabled);
        settings.setUseWideViewPort(zoomEnabled);

        // For handling downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/Custompage871544" + pageName;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage871544_webview_content));
        }

        // The layout must contain contentAdLayout; onDelayedAdLoad repeats this same load later.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(astral.projection.essentials.dubapps.R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(astral.projection.essentials.dubapps.R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(astral.projection.essentials.dubapps.R.id.refresh);
        // The page may already be loading before the menu is built, so the indicator is restored
        // here from the loading flag.
        if (this.loading) {
            this.showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(astral.projection.essentials.dubapps.R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        // Destroyed and nulled here so any late callback sees no WebView; onRenderProcessGone may
        // already have done this.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks WebView history first; the activity handles it only when there is no
        // history or the WebView is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Prefers pageUrl because after an error the WebView shows about:blank, and reload()
            // would reload only that blank page.
            case astral.projection.essentials.dubapps.R.id.refresh:
                if (this.webView != null) {
                    if (pageUrl != null) {
                        this.webView.loadUrl(this.pageUrl);
                    } else {
                        this.webView.reload();
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing before marking the activity as no longer
        // resumed.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or arriving with no pending location prompt, go to the
        // superclass untouched.
        if (requestCode != LOCATION_PERMISSION_CODE || pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Approved only if the array is non-empty and every entry is granted; {GRANTED, DENIED}
        // stops at index 1 as denied, and an empty array from an interrupted request also counts
        // as denied.
        boolean approved = true;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    approved = false;
                    break;
                }
            }
        } else {
            approved = false;
        }

        // The last argument false means the answer is not remembered, so the WebView will prompt
        // again next time; both pending fields are then cleared.
        pendingLocationCallback.invoke(pendingLocationOrigin, approved, false);
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Marked resumed only after the WebView and cookie syncing have restarted.
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No WebView state is saved after the render process is gone and webView is null.
        if (webView != null) {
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
        // The layout must provide webView1 and contentAdLayout, which onCreate looks up.
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Answers WebView requests for more web database storage and for location access on behalf of
     * this activity.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {}

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page expects, whatever the current quota; an estimate of 3
            // MB yields a 6 MB quota.
            long newSize = estimatedSize * 2L;
            quotaUpdater.updateQuota(newSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            final Activity activity = Custompage871544.this;
            // With geolocation disabled the origin is denied at once and nothing is stored.
            if (Custompage871544.this.geolocationEnabled) {
                int result = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871544.this, Custompage871544.locationPermissions[0]);
                int result2 = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Custompage871544.locationPermissions[1]);
                // Both permissions already held: allow without remembering, and skip any request.
                if (result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking so onRequestPermissionsResult or the dialog listeners
                    // can answer the page later.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // With no rationale wanted for either permission, the system request goes out
                    // directly; otherwise a rationale dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Custompage871544.locationPermissions[1])) {
                        ActivityCompat.requestPermissions(activity, locationPermissions, LOCATION_PERMISSION_CODE);
                    } else {
                        String rationale = activity.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The negative button denies the origin without asking the
                                    // system.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        return;
                                    }
                                    // The positive button goes on to the system request; the
                                    // answer arrives in onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(activity, locationPermissions, LOCATION_PERMISSION_CODE);
                                        return;
                                    }
                                    default:
                                }
                            }
                        };
                        // Dismissing the dialog by back key or outside tap denies the origin just
                        // like the negative button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        // Both buttons share one listener that tells them apart by the which
                        // argument.
                        new android.support.v7.app.AlertDialog.Builder(activity).setMessage(rationale).setPositiveButton(android.R.string.ok, permissionListener).setNegativeButton(android.R.string.cancel, permissionListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes every navigation through handleUrl, tracks page start and finish for the refresh
     * indicator, and turns main-page errors into a retry dialog.
     */
    final class PageViewClient extends WebViewClient {
        /**
         * Most recent URL handled or sent out; starts empty and is replayed by the about:blank
         * branch of handleUrl.
         */
        String lastUrl = "";

        private PageViewClient() {}

        private void showRetryDialog(WebView view, String failingUrl) {
            // Only failures of the main page count; a subresource whose URL differs from pageUrl
            // is ignored.
            if (pageUrl == null || !pageUrl.equals(failingUrl)) {
                return;
            }

            // Replaces the error page with a blank one; onPageStarted skips about:blank so pageUrl
            // still names the failed page, and onPageFinished clears history.
            view.loadUrl("about:blank");
            // Avoids showing a dialog on an activity that is paused or finishing.
            if (!resumed || isFinishing()) {
                return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871544.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (pageUrl != null) {
                        // Reads pageUrl at click time, so Retry loads whatever main page last
                        // started.
                        view.loadUrl(pageUrl);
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

        /**
         * Records lastUrl before trying, so a later about:blank can replay it; returns true only
         * if startActivity succeeded, and any exception, including one from createIntent, shows a
         * toast instead.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            Intent intent;
            this.lastUrl = uri.toString();

            try {
                intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load in
         * place. Checks run in a fixed order and the first match wins.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // App links are tried before any scheme check; the URL is consumed even when opening
            // fails.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871544.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;

            }

            // Phone links are rewritten by toDialUri and opened with the dial action, so nothing
            // is called without the user.
            if ("tel".equals(scheme)) {
                launchIntentOrToast("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are handled here only while external intents are off; otherwise they
            // reach the external block below.
            if (!Custompage871544.this.externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5432);
                launchExternalIntent(targetUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentOrToast("android.intent.action.VIEW", targetUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentOrToast("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentOrToast("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentOrToast("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // When enabled, web URIs load in place, and every other remaining URI is converted and
            // opened outside the app.
            if (Custompage871544.this.externalIntentsEnabled) {
                String fixedUrl = null;
                Uri out = null;
                boolean converted = false;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    out = IntentFactory.toExternalUri(uri);
                    fixedUrl = out.toString();
                    converted = true;
                } catch (Exception ex) {}
                // An ActivityNotFoundException only shows a toast and still consumes the URL; any
                // other exception falls through to the failure toasts below.
                if (converted) {
                    try {
                        try {
                            IntentUtils.openUrl(view.getContext(), fixedUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = fixedUrl;
                        return true;
                    } catch (Exception ex) {}
                }

                // Opening the link outside the app failed
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (out != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(out)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = fixedUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Even after a failure the URL is consumed so the WebView does not try to load it.
                this.lastUrl = urlString;
                return true;
            }

            // This exact asset URL is allowed to load in place.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // On about:blank, go back to the last URL, handling special schemes again
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // Replays lastUrl: "tel:123" goes through handleUrl again and reopens the dialer,
                // while an ordinary page URL is loaded directly.
                Uri previousUri = Uri.parse(this.lastUrl);
                boolean specialScheme = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        specialScheme = true;
                    }
                }
                if (specialScheme) {
                    this.handleUrl(view, previousUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }

            // Anything unmatched is recorded and left for the WebView to load.
            this.lastUrl = urlString;
            return false;
        }

        /**
         * Like launchExternalIntent but builds a plain intent from the action; a failureStringId
         * of 0 suppresses the toast.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int failureStringId) {
            Intent intent;
            this.lastUrl = uri.toString();
            try {
                intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (failureStringId != 0) {
                    Toast.makeText(getApplicationContext(), failureStringId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh item, then pushes cookies to
            // storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank error page means the back key cannot step onto it
            // or the pages before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank never replaces pageUrl, so refresh and retry keep pointing at the real
            // page.
            if (!url.equals("about:blank")) {
                Custompage871544.this.pageUrl = url;
            }

            loading = true;
            Custompage871544.this.showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback passes the failing URL straight to the same retry logic.
            this.showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(value=24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Subresource failures also arrive here; the pageUrl comparison in showRetryDialog
            // filters them out.
            this.showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Detaches and destroys the dead WebView and nulls the field; returning true reports
            // the crash as handled so the app process keeps running.
            if (Custompage871544.this.webView != null) {
                if (Custompage871544.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871544.this.webView.getParent()).removeView(Custompage871544.this.webView);
                }
                Custompage871544.this.webView.destroy();
                Custompage871544.this.webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(value=24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload shares handleUrl with the string overload below.
            Uri uri = request.getUrl();
            return this.handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and recorded as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return this.handleUrl(view, uri);
        }
    }

}

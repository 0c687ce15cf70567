/*
 * Shows one page in a WebView and decides, link by link, whether a URL loads in the view or goes
 * out to another app as an Intent, based on its scheme. onCreate configures the view, attaches
 * PageViewClient and PageChromeClient, and picks the first page from an intent extra, saved state
 * or a string resource. PageViewClient keeps initialUrl, lastLoadedUrl and loading up to date, and
 * the refresh item, the menu spinner and the retry dialog read them. The resumed flag, set in
 * onResume and cleared in onPause, decides whether the error dialog may appear. A WebView
 * geolocation prompt is parked in geoCallback and geoOrigin until the runtime permission request
 * returns to onRequestPermissionsResult.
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

public class Custompage871559 extends AndromoActivity {

    /**
     * One static instance shared by every instance of this activity; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentChecker utils = new AndromoActivity.ParentChecker();

    WebView webView;
    MenuItem refreshItem;

    /**
     * Last URL other than about:blank whose load started. Refresh and the Retry button reload it,
     * and handleLoadError compares failing URLs against it.
     */
    private String initialUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;

    int savedIndex = -1;
    private int lastId = -1;
    /**
     * When false, sms and smsto links go through launchExternalIntent. When true, they and every
     * other unmatched non-web URI take the external branch of handleUrlOverride instead.
     */
    private boolean externalHandling = false;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created in the middle of a
     * load can restart the spinner.
     */
    private boolean loading = false;

    // Geolocation-integration related variables
    private boolean geolocationEnabled = false;
    /**
     * Both permissions are requested together under PERMISSION_REQUEST_LOCATION.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Pending WebView answer, kept until the permission result or the rationale dialog settles it.
     */
    private GeolocationPermissions.Callback geoCallback = null; // Used when we need to ask user for permission
    private String geoOrigin = null;
    private final static int PERMISSION_REQUEST_LOCATION = 1;

    // Zoom-integration related variables
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name and calls it; any reflection failure is
     * swallowed. Does nothing when webView is null, for example after the render process died.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Use reflection since some methods may not exist on older implementations
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Turns on spinner item.
     */
    protected final void showLoadingIndicator() {
        // refreshItem stays null until onCreateOptionsMenu runs, so calls made before that do
        // nothing.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Tracks page loads for the activity, turns failed main-page loads into an about:blank page
     * plus a retry dialog, and sends special-scheme links to other apps instead of loading them.
     */
    final class PageViewClient extends WebViewClient {
        /**
         * URL most recently handed to the WebView or to an external app; used to recover when
         * navigation lands on about:blank.
         */
        String lastLoadedUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            // Turn off spinner item.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Sync cookies
            CookieSyncManager.getInstance().sync();
            // about:blank is loaded by handleLoadError after a failure. Clearing history here
            // leaves no entry behind it, so the back key in onKeyDown falls through to the
            // activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps initialUrl pointing at the real page, so refresh and
            // Retry reload that page instead of the blank placeholder.
            if (!url.equals("about:blank")) {
                initialUrl = url;
            }

            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads end up in handleLoadError, which ignores any URL
            // other than initialUrl.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer callback also fires for sub-resources; the URL comparison in
            // handleLoadError filters those out.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // We won't continue to use this WebView; destroy it and clear the reference.
            if (webView != null) {
                // A dead render process makes this WebView unusable, so it is detached and
                // destroyed. Returning true reports the crash as handled. Later code checks
                // webView for null before using it.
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

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads feed handleUrlOverride. Returning true stops
            // the WebView from loading the URL; false lets it load.
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed without any navigation.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        /**
         * Checks run in a fixed order: app links, then tel, sms or smsto (only when
         * externalHandling is false), mailto, geo, market, vnd.youtube, then the externalHandling
         * branch, the webkit asset URL and about:blank. Anything left loads in the WebView. Moving
         * a branch changes which handler wins for a URI.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed, whether or not an app opened them; a failure only
            // shows a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871559.this, uri)) {
                    // Intent couldn't be processed
                    Toast.makeText(Custompage871559.this.getApplicationContext(), getString(R.string.failed_to_open_url, (Object)UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastLoadedUrl = uri.toString();
                return true;
            }

            // Handle various special scheme URIs, ignore 'webkit' URIs
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383)
                        , R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling) {
                // In this mode, web URIs stay in the WebView. Every other URI is converted with
                // IntentFactory.toExternalUri and opened outside.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException anfe) {
                        Toast.makeText(Custompage871559.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = externalUrl;
                    return true;
                }
                catch (Exception e) {
                    String message;
                    if (UriUtils.isWebUri(uri)) {
                        message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                    }
                    else if (externalUri != null) {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri));
                        Toast.makeText(Custompage871559.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = externalUrl;
                        return true;
                    }
                    else {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }
                    Toast.makeText(Custompage871559.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                    return true;
                }
            }
            // Leave internal webkit asset URLs to the WebView
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // about:blank is loaded locally after a failed load
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri cur = Uri.parse(lastLoadedUrl);
                boolean shouldOverride = false;
                if (cur != null) {
                    if ("andromo".equals(cur.getScheme()) ||
                            "tel".equals(cur.getScheme()) ||
                            "mailto".equals(cur.getScheme()) ||
                            "geo".equals(cur.getScheme()) ||
                            "market".equals(cur.getScheme()) ||
                            "vnd.youtube".equals(cur.getScheme()) ||
                            "sms".equals(cur.getScheme()) ||
                            "smsto".equals(cur.getScheme())) {
                        shouldOverride = true;
                    }
                }
                if (shouldOverride) {
                    // The nested call's result is discarded; this branch always ends at the final
                    // return true.
                    handleUrlOverride(view, cur);
                }
                else {
                    // Just return to whatever page it was before
                    view.loadUrl(lastLoadedUrl);
                }
            }
            else {
                // Let the WebView load any other URL
                lastLoadedUrl = url;
                return false;
            }

            return true;
        }

        /**
         * Records the URI before trying, so lastLoadedUrl changes even when no app can take it.
         * Any exception, not only ActivityNotFoundException, is caught, and an errorMessageResId
         * of 0 suppresses the toast. The return value says whether startActivity succeeded.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageResId) {
            lastLoadedUrl = uri.toString();
            boolean worked = false;

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                worked = true;
            }
            catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(Custompage871559.this.getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
            }

            return worked;
        }

        /**
         * IntentUtils.createIntent builds the Intent from the URI and scheme. A failure always
         * shows the generic "no app found" toast and returns false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            boolean worked = false;

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                worked = true;
            }
            catch (Exception e) {
                Toast.makeText(Custompage871559.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return worked;
        }

        private void handleLoadError(WebView view, String url) {
            if (initialUrl != null && initialUrl.equals(url)) {
                // No Internet connection will leave about:blank which is bad, so reset
                view.loadUrl("about:blank");

                // Only show dialog box if Activity is resumed (can't display while paused!)
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871559.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (initialUrl != null) {
                                // initialUrl is read when Retry is clicked, not when the dialog is
                                // built.
                                view.loadUrl(initialUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    };

    /**
     * Grows web database quotas on demand and bridges WebView geolocation prompts to Android
     * runtime permissions.
     */
    final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Double quota size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is refused, and the third argument false means
            // the choice is not remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            }
            else {
                // Access is granted only when both fine and coarse location are held.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871559.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871559.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted.
                    callback.invoke(origin, true, false);
                }
                else {
                    // Permission has not yet been granted or is denied.
                    // If "Never ask again" has been checked, then the permission
                    // will be denied and the shouldShowRequestPermissionRationale
                    // methods will both return false.
                    // Store pending callback and origin to call again later
                    geoCallback = callback;
                    // Stored before any request so that onRequestPermissionsResult or the dialog
                    // listeners can answer it later. Only one prompt is held at a time; a newer
                    // one replaces it.
                    geoOrigin = origin;

                    // When neither rationale is wanted, the permissions are requested straight
                    // away. If the user chose "never ask again", the system denies at once and
                    // onRequestPermissionsResult refuses the origin.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871559.this, "android.permission.ACCESS_FINE_LOCATION") &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871559.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        // Permission has not yet been granted
                        ActivityCompat.requestPermissions(Custompage871559.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
                    }
                    else {
                        // Permission is denied. Prompt the user to allow it.
                        String message = getString(R.string.location_permission_request);
                        // OK asks the system for the permissions. Cancel, like dismissing the
                        // dialog below, refuses the origin for this request only.
                        DialogInterface.OnClickListener permListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871559.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false); // Deny this time
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false); // Deny this time
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871559.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, permListener)
                                .setNegativeButton(android.R.string.cancel, permListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            }
        }
    }

    /**
     * The clients are attached before the first loadUrl, so the very first load already updates
     * initialUrl and the spinner.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setToolbarTitle(R.string.Custompage871559_activity_title);

        // Must run before the getInstance calls in onResume, onPause and onPageFinished.
        CookieSyncManager.createInstance(this);

        // Init WebView
        webView = (WebView) findViewById(R.id.webView1);

        // Use custom chrome client
        PageChromeClient pcc = new PageChromeClient();
        webView.setWebChromeClient(pcc);

        // Enable geolocation support as needed
        if (geolocationEnabled) {
            // Setup builtin WebView client to handle permission for geolocation granting
            WebSettings settings = webView.getSettings();
            // The WebView geolocation setting is switched on only when geolocationEnabled is set.
            settings.setGeolocationEnabled(true);
        }

        // Use custom view client
        PageViewClient pvc = new PageViewClient();
        webView.setWebViewClient(pvc);

        // Enable JavaScript support for user content
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets script call window.open without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Use light touch mode for user content
        webView.getSettings().setLightTouchEnabled(true);

        // Use DOM storage
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web database files inside the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop onward, mixed HTTP and HTTPS content is handled in compatibility mode,
            // and third-party cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Set per-Webview cookie handling
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins as needed
        if (android.os.Build.VERSION.SDK_INT > 7) {
            // The check against SDK level 7 gates the plugin setting.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Support zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Emulate fixed screen width for zoom
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle downloads
        webView.setDownloadListener(new DownloadListener() {
            // Downloads go to an app registered for the URL and MIME type; if none exists, the URL
            // is handed to IntentUtils.openUrl.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Open external apps
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    // No app can handle this type, so fall back to opening the URL
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load site by Intent page or full URL, or load default page
        String startPage = "";
        // Start page priority: intent extra first, then saved WebView state, then the default
        // content string.
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        String contentString;
        if (startPage != null && !startPage.equals("")) {
            contentString = "file:///android_asset/Custompage871559" + startPage;

            webView.loadUrl(contentString);
        }
        else if (icicle != null) {
            // Restore saved state
            webView.restoreState(icicle);
        }
        else {
            contentString = getString(R.string.Custompage871559_webview_content);
            webView.loadUrl(contentString);
        }

        // Set up content banner
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content banner into contentAdLayout with no fixed ad position.
        AdLoader.loadAd(this, ll, AdConfig.AdPosition.NONE, false);
    }

    /**
     * Init menu options.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Needed for later
        refreshItem = menu.findItem(R.id.refresh);

        // A page may have started loading before the menu existed; this restarts the spinner for
        // it.
        if (loading) {
            // No harm in spinning again, even if it's already active...
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Repeats the banner load from onCreate once the delayed ad load fires.
        AdLoader.loadAd(this, ll, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        // Nulling the field makes the guarded uses in onKeyDown, refresh and onSaveInstanceState
        // skip the view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Convenience method to decide if parent link is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability decision to the shared utils instance.
        return utils.isReachable(this, "material");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle back-button by going back in the WebView history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all interactive options here
        switch (item.getItemId()) {
            // Preferring initialUrl over reload means a refresh after a failed load fetches the
            // real page, not the about:blank placeholder.
            case R.id.refresh:
                if (webView != null) {
                    // Reload to original URL
                    if (initialUrl != null) {
                        webView.loadUrl(initialUrl);
                    }
                    else {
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

        // Pauses WebView processing through reflection, so a missing method is tolerated.
        invokeWebViewMethod("onPause");

        // Paired with startSync in onResume.
        CookieSyncManager.getInstance().stopSync();
        // Cleared so a load error while paused does not try to show a dialog.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Other request codes, or a result with no pending prompt, go to the superclass.
        if (requestCode != PERMISSION_REQUEST_LOCATION || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If request is cancelled, the result arrays are empty.
        boolean ok = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ok = false;
                break;
            }
        }
        geoCallback.invoke(geoOrigin, ok, false);

        // Clearing the pending pair stops a later result from answering a finished prompt.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes WebView processing through reflection, mirroring onPause.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        // From here on, handleLoadError may show its dialog again.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // This saved state is what onCreate restores when it gets a bundle and no start-page
            // extra.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout in which onCreate looks up webView1 and contentAdLayout.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics, next to the title resource above.
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}

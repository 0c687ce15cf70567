/*
 * Shows one web page in a WebView inside a toolbar activity. The page comes from an asset path
 * given by an intent extra, from saved state, or from a URL in string resources. onCreate
 * configures the WebView and installs two clients: ChromeClient handles storage quota and
 * geolocation prompts, and NavigationClient decides for each navigation whether the WebView loads
 * the URL or hands it to another app. The clients share the activity's fields: NavigationClient
 * records currentUrl and pageLoading as pages start and finish, and the refresh menu item and the
 * connection error dialog read them back. Lifecycle callbacks pause and resume the WebView and
 * cookie syncing, save its state, and destroy it on exit.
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
import android.support.v4.view.MenuItemCompat;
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

public class Custompage871567 extends AndromoActivity {
    /**
     * Static, so every instance shares it; isParentReachable passes it this activity and the
     * string "material".
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * Assigned in onCreate and set to null by onDestroy or onRenderProcessGone, which is why later
     * callers check it for null first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs; its action view is expanded while a page loads
     * and collapsed when loading finishes.
     */
    MenuItem refreshItem;
    int pageState = -1;
    /**
     * The last URL other than about:blank reported by onPageStarted; refresh and Retry reload it,
     * and connection errors are shown only for this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while this is
     * true.
     */
    private boolean resumed;
    private int pendingRequestCode = -1;
    /**
     * While false, sms and smsto links go through openWithIntent, and schemes with no branch of
     * their own fall to the asset, about:blank and default branches of handleUrlLoading.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created in the middle of a
     * load can show the indicator at once.
     */
    private boolean pageLoading = false;
    /**
     * As initialized to false, onCreate leaves WebView geolocation off and ChromeClient denies
     * every geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * The callback and origin of a pending geolocation prompt, kept while a permission request or
     * rationale dialog is open; onRequestPermissionsResult answers the callback and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String name) {
        // A null webView, as after onDestroy or a render process crash, turns the call into a
        // no-op.
        if (webView == null) {
            return;
        }
        try {
            // getMethod finds only public methods with no parameters; if no method matches the
            // name, the NoSuchMethodException is swallowed like the invocation errors.
            Method m = WebView.class.getMethod(name);
            m.invoke(webView);
        }
        catch (NoSuchMethodException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the same string resource that onCreate sets as the toolbar title.
        return getString(R.string.Custompage871567_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The back key never reaches this while the page can go back, because onKeyDown consumes
        // it to step through WebView history.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Custompage871567_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, giving
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath(
                "/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Both flags are fixed to true, so the API level checks below alone decide whether the two
        // settings are applied.
        boolean enableMixedContent = true;
        boolean enableThirdPartyCookies = true;

        if (enableMixedContent && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some insecure subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (enableThirdPartyCookies && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when pinch zoom is enabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                // Downloads are handed to another app by URL and MIME type; if none accepts them,
                // the URL is opened through IntentUtils instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException e) {
                    // This fallback passes only the URL, so the MIME type is not sent.
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // The extra names a path under this page's asset folder; a null or empty extra is
        // normalized to "" so the check below has one case.
        String url = "";
        {
            Intent intent = getIntent();
            if (intent != null) {
                url = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
            }
            if (url == null || url.equals("")) {
                url = "";
            }
        }

        if (url.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Custompage871567_webview_content));
            }
        }
        else {
            url = "file:///android_asset/Custompage871567" + url;
            webView.loadUrl(url);
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call with the same arguments.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // A load that began before the menu existed would otherwise show no indicator until the
        // next page start.
        if (pageLoading) {
            showLoading();
        }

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
        if (webView != null) {
            // After destroy the WebView can't be used, so the field is nulled and the null checks
            // elsewhere skip later calls.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through WebView history first; only with no history left does the key go
            // to the activity.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            // Loading currentUrl instead of calling reload matters after an error: the WebView
            // then shows about:blank, but currentUrl still holds the page that failed.
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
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

        // The WebView is paused and cookie syncing stops here; onResume reverses both.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 with a pending callback marks this result as the answer to a geolocation
        // prompt; any other result goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // granted ends true only if the array is non-empty and every entry is
            // PERMISSION_GRANTED. For example, {GRANTED, DENIED} breaks at the second entry with
            // false, and an empty array leaves it false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                    granted = true;
                }
            }

            // The third argument, false, tells the WebView not to remember this decision for the
            // origin.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saving the WebView's own state lets onCreate restore its history when no navigation
            // extra is present.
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
     * Called from onPageStarted and onCreateOptionsMenu; before the menu exists it does nothing,
     * and pageLoading brings the indicator up once the menu is created.
     */
    protected final void showLoading() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * An inner class, so it can read geolocationEnabled and store the pending callback and origin
     * in the activity's fields.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size without regard to current or total usage; for
            // example, an estimate of 5 MB yields a 10 MB quota.
            long size = estimatedSize * 2;

            quotaUpdater.updateQuota(size);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The origin is allowed at once only when both fine and coarse location are
                // already granted.
                boolean allow = ContextCompat.checkSelfPermission(Custompage871567.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage871567.this,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (allow) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // The callback is stored before any request, so onRequestPermissionsResult can
                    // answer it later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If neither permission needs a rationale, the system request goes out
                    // directly; otherwise a dialog explains first, and its OK button sends the
                    // same request.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(Custompage871567.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage871567.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))) {

                        ActivityCompat.requestPermissions(Custompage871567.this, locationPermissions, 1);

                        return;
                    }

                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage871567.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, and closing the dialog through the cancel listener, deny
                                // the origin without asking for permissions.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(Custompage871567.this);

                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
            }
            else {
                // With geolocation turned off, every origin is refused without checking
                // permissions.
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Decides through handleUrlLoading which navigations stay in the WebView, and reports page
     * start, finish and errors back to the activity's fields. lastUrl holds the most recent URL it
     * handled, so a navigation to about:blank can return to it.
     */
    final class NavigationClient extends WebViewClient {
        String lastUrl = "";

        private void showConnectionError(final WebView view, final String url) {
            // Errors for subresources or other URLs are ignored. Only a failure of currentUrl
            // blanks the page and, if the activity is resumed and not finishing, offers a Retry
            // that reloads currentUrl.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed) {
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871567.this);

                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        }

        private boolean openWithIntent(Uri uri, String scheme) {
            // lastUrl is recorded before the attempt, so about:blank can reopen it; any exception
            // from building or starting the intent shows a toast and returns false.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT)
                        .show();

                return false;
            }
            return true;
        }

        /**
         * Returns true when the navigation is handled here, by another app or a toast, and false
         * when the WebView should load the URL itself. Branches are tested in order, so app links
         * and tel take priority over externalSchemesEnabled, and sms and smsto take their own
         * branch only while that flag is false.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871567.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The URI is converted with UriUtils.toDialUri and prepared by IntentFactory
                // before ACTION_DIAL is sent; a failure shows the dialer message.
                launchIntent(
                        Intent.ACTION_DIAL,
                                IntentFactory.prepareUri(
                                        UriUtils.toDialUri(uri),
                                        5432),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            else if ("mailto".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(
                                uri,
                                5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(
                                uri,
                                5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(
                                uri,
                                5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(
                                uri,
                                5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalSchemesEnabled) {
                // With the flag on, web URIs load in place and any other URI becomes an external
                // URI opened through IntentUtils; if no app is found, only a toast is shown.
                Uri uriIntent = null;
                String intentUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    else {
                        uriIntent = IntentFactory.toExternalUri(uri);
                        intentUrl = uriIntent.toString();
                    }

                    try {
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    lastUrl = intentUrl;
                    return true;
                }
                catch (Exception e) {
                }

                // Reached only when something in the try above threw other than
                // ActivityNotFoundException; the toast shows the converted URI if conversion got
                // that far, otherwise the original one.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT)
                            .show();

                    lastUrl = url;
                    return true;
                }
                else if (uriIntent != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uriIntent)),
                            Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = intentUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = url;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Going back to about:blank re-opens the last URL, handing external schemes off again.
                Uri lastUri = Uri.parse(lastUrl);
                // Example: after a tel link sets lastUrl to a tel URI, about:blank passes that URI
                // back through handleUrlLoading and the dialer opens again; an http lastUrl is
                // reloaded with loadUrl instead.
                boolean openLastUrl = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    openLastUrl = "andromo".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme);
                }
                if (openLastUrl) {
                    handleUrlLoading(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                // Any other URL, including ordinary web links while externalSchemesEnabled is
                // false, loads in the WebView and is remembered.
                lastUrl = url;
                return false;
            }
        }

        private boolean launchIntent(String action, Uri uri, int failedMessageId) {
            // Like openWithIntent but builds a plain intent from the action; a message id of zero
            // suppresses the toast, and callers here ignore the result.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (failedMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failedMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed after every finished page, so they persist without waiting for
            // the sync timer.
            CookieSyncManager.getInstance().sync();

            // showConnectionError loads about:blank; clearing history there removes the earlier
            // pages, so canGoBack is false and onKeyDown lets the back key reach the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and Retry still target the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            showLoading();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String url) {

            // Both onReceivedError overloads pass the failing URL to showConnectionError, which
            // filters it against currentUrl.
            showConnectionError(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int code = error.getErrorCode();
            String label = request.getUrl().toString();

            showConnectionError(view, label);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView is removed from its parent and destroyed after its renderer dies;
            // returning true keeps the app process alive, and later code sees webView as null.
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

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads go through handleUrlLoading, so the routing
            // rules stay the same on every API level.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true and is stored as lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrlLoading(view, Uri.parse(url));
            }
            else {
                lastUrl = url;
                return true;
            }
        }

    }
}

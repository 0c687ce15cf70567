/*
 * Hosts one configured web page in a WebView inside a toolbar activity, and decides for each
 * navigation whether it stays in the view or goes to another app through an Intent. onCreate
 * configures the view and picks the first page, a bundled asset, saved state or the default
 * content. The PageWebViewClient inner class tracks currentUrl and lastUrl so that refresh, error
 * retry and about:blank redirects can replay a URL. The PageChromeClient inner class parks a
 * geolocation prompt in geoCallback and geoOrigin until onRequestPermissionsResult or a dialog
 * button answers it.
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

public class Custompage871562 extends AndromoActivity {

    /**
     * Both location permissions are requested together, and the same array is used by both
     * requestPermissions calls in the chrome client.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static AndromoActivity.ParentChecker appUtils = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    private String currentUrl;
    /**
     * True only between onResume and onPause, so the load-error dialog is shown only while the
     * activity is in the foreground.
     */
    private boolean resumed;
    int requestState = -1;
    private int navigationState = -1;
    /**
     * When true, web links stay in the WebView, other links are sent outside the app, and the sms
     * and smsto branch is skipped.
     */
    private boolean openExternalInBrowser = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt, set when the runtime permission dialog is needed and read back
     * in onRequestPermissionsResult under request code 1.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;


    /**
     * Calls a no-argument WebView method by name through reflection and ignores lookup, access and
     * invocation failures, so a missing method is skipped silently. It does nothing once the view
     * has been destroyed.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Rejects any URL whose parsed path contains a ".." segment. Uri.parse does not normalize, so
     * "/../x" yields the segments [android_asset, Custompage871562, .., x] and returns false.
     */
    private static boolean isAssetPageUrl(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. It does nothing before the
     * options menu has been created.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871562_activity_title);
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
        return appUtils.isReachable(this, "material");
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

        setToolbarTitle(R.string.Custompage871562_activity_title);

        // CookieSyncManager must be created here, before onResume and onPause call getInstance on
        // it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        // JavaScript, DOM storage and the web database are enabled, and the database files are
        // kept under the app's own databases directory.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookies are set only where these APIs exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled set, pinch zoom works without on-screen buttons, and pages open zoomed
        // out to fit a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its mime type. If none
        // exists, the URL goes to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        // A page containing a ".." segment fails this check and falls through to the restore or
        // default branch.
        if (page != null && !page.equals("") && isAssetPageUrl("file:///android_asset/Custompage871562" + page)) {
            String url = "file:///android_asset/Custompage871562" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage871562_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
    }

    /**
     * The page may have started loading before the menu exists, so the loading flag is checked
     * here to show the progress state late.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Back first steps through the WebView's history and leaves the activity only when there is no
     * earlier page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Refresh reloads currentUrl instead of the shown page. After a load error the view shows
        // about:blank, and this returns it to the page that failed.
        if (id == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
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
        // Pauses WebView work and stops cookie syncing while the activity is hidden. onResume
        // reverses both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 belongs to the geolocation prompt. It is handled here only while a prompt
        // is pending, and other results go to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean canGeo = true;
            // Location is granted only if every result is GRANTED. For example, {GRANTED, DENIED}
            // denies it, and an empty array, as from an interrupted request, also denies it.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        canGeo = false;
                        break;
                    }
                }
            } else {
                canGeo = false;
            }
            // Answers the page without remembering the choice, then clears the pending prompt so a
            // later result for code 1 is passed to the superclass.
            geoCallback.invoke(geoOrigin, canGeo, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved history feeds the restoreState branch of onCreate when the activity is
        // recreated.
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
        setContentView(R.layout.webview_main);
    }

    /**
     * Answers the page's requests for database quota and geolocation.
     */
    final class PageChromeClient extends WebChromeClient {

        PageChromeClient() {
            super();
        }

        /**
         * Always grants twice the estimated size, so an estimate of 1 MB raises the quota to 2 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If both permissions are already held, the page is answered at once. Otherwise the
         * callback is stored and the answer arrives later, from the dialog or the permission
         * result.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage871562.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(Custompage871562.this,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    // Permissions are already granted. Invoke without showing any dialog.
                    callback.invoke(origin, true, false);
                } else {
                    // Request permissions. We do not save the allow/deny response in the callback method
                    // as this will depend on the decision by the user in the popup dialog. See onRequestPermissionsResult()
                    // above for where we invoke the callback based on the outcome.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Define the dialog actions
                    DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage871562.this,
                                            locationPermissions,
                                            1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the rationale dialog without a button counts as a denial.
                    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    // Shows the rationale dialog only when the platform reports that the user
                    // declined before. Otherwise the system request is made directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871562.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage871562.this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {

                        // Explain why the permission is needed before asking again.
                        String message = getString(R.string.location_permission_request);
                        AlertDialog.Builder alert = new AlertDialog.Builder(Custompage871562.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClick)
                                .setNegativeButton(android.R.string.cancel, dialogClick);
                        alert.setOnCancelListener(onCancel);

                        alert.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage871562.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                // Location is disabled for this WebView so deny the request.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes each navigation either into the WebView or out to an Intent, tracks the load state
     * for the refresh item, and recovers from load errors.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * The most recent URL handled or handed off. When an about:blank navigation arrives, this
         * URL is replayed.
         */
        String lastUrl = "";

        PageWebViewClient() {
            super();
        }

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so a failed
         * sub-resource is ignored. The page is swapped for about:blank, which onPageStarted skips
         * and onPageFinished removes from history, so Retry still has the right URL.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // Inform the user if online access is required
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Custompage871562.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        /**
         * Starts the Intent built by IntentUtils for the URI. If that throws, it shows a toast and
         * returns false. lastUrl is updated whether or not the start succeeds.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself, false when it should. The
         * checks run in order: app links, each special scheme, the external-browser mode, the
         * bundled webkit asset, about:blank, and then everything else.
         */
        private boolean handleUrlLoading(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed. A toast reports when IntentUtils cannot open one.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871562.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // tel links open the dialer in every mode, before any check of openExternalInBrowser.
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!openExternalInBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode web URIs load in place. Any other URI is converted by
            // IntentFactory.toExternalUri and opened outside the app, and a failure still consumes
            // the URL so the WebView never loads it.
            if (openExternalInBrowser) {

                Uri httpsUri = null;
                String httpsUrl = null;
                try {
                    // Some links stay inside the WebView
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    httpsUri = IntentFactory.toExternalUri(uri);

                    httpsUrl = httpsUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), httpsUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = httpsUrl;

                    return true;
                } catch (Exception e) {

                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (httpsUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(httpsUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = httpsUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }

            // This exact asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // about:blank replays lastUrl. If it had an Intent scheme, such as "tel:123", it is
            // dispatched again through this method. Otherwise lastUrl is loaded into the view.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean restartActivity = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        restartActivity = true;
                    }
                }
                if (restartActivity) {
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL loads in the WebView and becomes the new lastUrl.
            lastUrl = url;
            return false;
        }

        /**
         * Starts a plain Intent with the action and URI. An errorResId of 0 suppresses the failure
         * toast. lastUrl is set first so that an about:blank replay can reach this URI.
         */
        private boolean launchIntent(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();

            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String string) {
            // Fires repeatedly while the page is loading, don't do anything here.
        }

        /**
         * Ends the refresh progress state that onPageStarted began, and flushes cookies after each
         * page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // Clear the history when the current page is blank.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * about:blank is not recorded, so currentUrl keeps the last real page for refresh and
         * retry.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            showRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * The request-based error callback is passed to the same handler as the older one, using
         * the request's URL as the failing URL.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {

            e.getErrorCode();

            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Detaches and destroys the crashed view and clears the field, so the null checks
         * elsewhere skip it. Returning true tells the WebView that the crash was handled.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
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
         * The request-based and string-based overrides both go through handleUrlLoading, so the
         * routing rules match on every API level.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();

            return handleUrlLoading(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked, and it is also stored in lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);

            return handleUrlLoading(view, uri);
        }
    }
}

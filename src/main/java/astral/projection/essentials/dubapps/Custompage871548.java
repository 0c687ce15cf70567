/*
 * Hosts one embedded web page in an activity. onCreate configures a WebView, loads either an asset
 * page named by an intent extra, the saved WebView state or a default URL from a string resource,
 * and fills an ad layout. PageViewClient routes each navigation: special schemes go to other apps
 * through intents, ordinary links stay in the WebView, and load errors for the current page blank
 * it and offer a retry dialog. PageChromeClient answers page location requests, parking the
 * WebView callback in fields that onRequestPermissionsResult later completes. The fields loading,
 * currentUrl and resumed are written by lifecycle and client callbacks and read by the refresh
 * menu item and the retry dialog.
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

public class Custompage871548 extends AndromoActivity {

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks it
     * first; its action view is expanded while a page loads and collapsed when loading finishes.
     */
    MenuItem refreshItem;
    /**
     * Bound in onCreate and set to null once destroyed, either in onDestroy or after its render
     * process dies, so later callers test it for null.
     */
    WebView webView;

    int lastNavigationId = -1;
    private int pendingIndex = -1;
    /**
     * While false, web links load inside the WebView and sms/smsto links go to openExternalUri;
     * while true, handleUrl skips those branches and hands non-web URIs to an external app.
     */
    private boolean openExternally = false;
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * PageChromeClient; while false, each page request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; showRetryDialog opens its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * The last non-blank URL whose load started; the refresh item and the Retry button reload it,
     * and showRetryDialog reacts only to errors for this URL.
     */
    private String currentUrl;

    /**
     * Together with locationOrigin, holds a pending page location request while the runtime
     * permission dialog is open; both are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Tracks page load progress and, in handleUrl, decides whether each navigation stays in the
     * WebView (returns false) or is consumed (returns true) after launching another app, showing a
     * toast or replaying an earlier URL.
     */
    final class PageViewClient extends WebViewClient {
        /**
         * The most recent URL that handleUrl let through or handed off; an about:blank navigation
         * replays it. Starts empty.
         */
        String lastUrl = "";

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Marks loading done, stops the refresh animation and pushes cookies to storage; clearing
         * history once about:blank finishes keeps Back from returning to the blank page or the
         * pages behind it.
         */
        public final void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Skipping about:blank keeps the blank page loaded by showRetryDialog from overwriting the
         * URL that Retry and refresh need to reload.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {  // We don't want about:blank showing up as the current url
                currentUrl = url;
            }

            loading = true;
            startRefreshAnimation();
        }

        /**
         * Both error overloads forward the failing URL to showRetryDialog, which ignores failures
         * of URLs other than the current page, such as a single failed image.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * The dead WebView is detached from its parent and destroyed, and the field is nulled so
         * the back key and refresh item skip it; returning true reports the crash as handled so
         * the app process is not killed.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24+ overload; passes the request URI straight to handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Older overload; a null or empty URL is consumed without loading anything.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Checks run in order and the first match wins: app links, then tel, sms/smsto (only while
         * openExternally is false), mailto, geo, market and vnd.youtube each launch an intent and
         * return true. Anything left loads in the WebView when openExternally is false, or goes to
         * an external app when it is true, unless it is a web URI.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // A failed app link still consumes the navigation, with a toast naming the link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871548.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Handle the tel: scheme
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but places no call; a
                // toast appears when no dialer exists.
                startActivityForUri("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Handle the sms: scheme
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            // Handle the mailto: scheme
            if ("mailto".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Handle the geo: scheme
            if ("geo".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle the market: scheme
            if ("market".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle the vnd.youtube: scheme
            if ("vnd.youtube".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // If we are not expecting to load external links, load the webview
            if (!openExternally) {
                // This asset folder URL is let through without being recorded in lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // Handle the reload
                if ("about:blank".equalsIgnoreCase(url)) {
                    // If lastUrl used one of the intent-handled schemes, handleUrl reruns with it
                    // so the intent is relaunched instead of loading that URI in the WebView; any
                    // other lastUrl is loaded again.
                    Uri oldUri = Uri.parse(lastUrl);
                    if (oldUri != null) {
                        String oldScheme = oldUri.getScheme();
                        boolean isHandled = "andromo".equals(oldScheme) || "tel".equals(oldScheme) || "mailto".equals(oldScheme) || "geo".equals(oldScheme) || "market".equals(oldScheme) || "vnd.youtube".equals(oldScheme) || "sms".equals(oldScheme) || "smsto".equals(oldScheme);
                        if (isHandled) {
                            handleUrl(view, oldUri);
                            return true;
                        }
                    }
                    view.loadUrl(lastUrl);
                    return true;
                }

                // Ordinary in-app navigation: record the URL and let the WebView load it.
                lastUrl = uri.toString();
                return false;
            }

            // Try to open the URL in an external browser
            String externalUrl = null;
            Uri externalUri = null;
            try {
                // Even with openExternally set, web URIs keep loading inside the WebView.
                if (UriUtils.isWebUri(uri)) {
                    lastUrl = url;
                    return false;
                }

                // Non-web URIs are converted by IntentFactory and opened; a missing handler yields
                // a toast, and the navigation is consumed either way.
                externalUri = IntentFactory.toExternalUri(uri);
                externalUrl = externalUri.toString();

                try {
                    IntentUtils.openUrl(view.getContext(), externalUrl);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }

                lastUrl = externalUrl;
                return true;
            } catch (Exception e) {
                // The toast names the web URI, the converted URI or the original, depending on how
                // far conversion got; lastUrl is set to match and the navigation is consumed.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }
        }

        /**
         * Records the URI in lastUrl before launching so an about:blank replay can relaunch it;
         * shows a toast and returns false if startActivity throws.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern for a plain action intent; a message id of 0 suppresses the toast.
         */
        private boolean startActivityForUri(String action, Uri uri, int noActivityMessageId) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (noActivityMessageId != 0) {
                    Toast.makeText(getApplicationContext(), noActivityMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Loading about:blank stops the failed load. Retry can still reload the failing page
         * because onPageStarted does not let about:blank replace currentUrl.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            // If this is the url we were most recently trying to load, show a prompt
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Stop the page load
                view.loadUrl("about:blank");

                // Keeps a dialog from opening on an activity that is paused or closing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871548.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int i) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Grows web database quotas and mediates page location requests.
     */
    final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Double the quota
            long newQuota = estimatedSize * 2;
            // The new quota is twice the estimated size, not the current quota; for example, an
            // estimate of 5 MB yields 10 MB.
            quotaUpdater.updateQuota(newQuota);
        }

        /**
         * Three outcomes: deny at once while disabled, grant when both permissions are already
         * held, otherwise store the callback and request them, first showing a rationale dialog if
         * the system asks for one. The last invoke argument is false, so WebView does not remember
         * the answer for later requests.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Are we already granted this permission
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871548.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871548.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Keep a reference to the callback for when Android responds
            locationCallback = callback;
            locationOrigin = origin;

            // Should we show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871548.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871548.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                // OK requests the permissions, answered later in onRequestPermissionsResult;
                // Cancel denies through the stored callback, and any other button does nothing.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                locationCallback.invoke(locationOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage871548.this, locationPermissions, 1);
                                return;
                            default:
                                break;
                        }
                    }
                };

                // Show a dialog explaining why we want this permission
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Custompage871548.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also denies, so the page is not left
                    // waiting.
                    public void onCancel(DialogInterface dialogInterface) {
                        locationCallback.invoke(locationOrigin, false, false);
                    }
                });
                alertDialog.create().show();
            } else {
                // Ask for the permission
                ActivityCompat.requestPermissions(Custompage871548.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Rejects any path holding a ".." segment, splitting on / or \ and trimming spaces, and
     * rejects a URL with no path. For example, a path of /a/../b.html yields "..", so it returns
     * false; /a/b.html returns true.
     */
    private static boolean isWithinPageAssets(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; reflection failures
     * are swallowed, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu calls it again if a load is still
     * running.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871548_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from an array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clients and settings are applied before any load so the first navigation already passes
     * through PageViewClient and PageChromeClient.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Custompage871548_activity_title);

        // The cookie sync manager must exist before the getInstance calls in onPageFinished,
        // onPause and onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data folder, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21+, mixed content loads in compatibility mode and this WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            // Tries to open the download with an app for its MIME type, the fourth string
            // argument; if no activity matches, the URL is passed to IntentUtils.openUrl.
            public final void onDownloadStart(String url, String s1, String s2, String s3, long size) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), s3);
                try {
                    Custompage871548.this.startActivity(intent);
                } catch (ActivityNotFoundException e5) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageToLoad = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageToLoad = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        String pageUrl = null;
        if (pageToLoad != null && !pageToLoad.equals("")) {
            pageUrl = "file:///android_asset/Custompage871548" + pageToLoad;
        }
        if (pageUrl != null && isWithinPageAssets(pageUrl)) {
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage871548_webview_content));
        }

        // Fills the content ad layout; onDelayedAdLoad repeats the same call later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
    }

    /**
     * The menu may be built after the first page has started loading, so the animation is started
     * here while loading is still true.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
    }

    /**
     * Destroys the WebView before the base class and nulls the field so any later callback skips
     * it.
     */
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Back steps through WebView history first and falls back to the default behaviour when there
     * is no history or the WebView is gone.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh reloads currentUrl rather than calling reload(), because after an error the WebView
     * shows about:blank; reload() is used only when no page has started yet.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    /**
     * Pauses the WebView, stops cookie syncing and clears resumed so showRetryDialog opens no
     * dialog while paused.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            // Check to see if the permissions were granted
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;

            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Mirrors onPause: resumes the WebView and cookie syncing and allows retry dialogs again.
     */
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Saves the WebView history, which onCreate restores only when no page extra is given.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * The layout supplies webView1 and contentAdLayout, which onCreate looks up.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}

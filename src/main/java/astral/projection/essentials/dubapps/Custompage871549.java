/*
 * Shows one web page in a WebView, inside the toolbar shell supplied by the parent activity class.
 * onCreate configures the WebView and picks what to load: an asset page named by the
 * NAVIGATION_PAGE intent extra, state saved in the bundle, or the URL held in a string resource.
 * CustomWebClient routes every navigation: special schemes go to other apps through intents, while
 * ordinary loads stay in the WebView. It also tracks the current page in pageUrl, which the
 * refresh item and the load-error retry dialog reload. CustomChromeClient answers geolocation
 * prompts, parking the callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * (request code 1) settles it. The lifecycle methods pause and resume the WebView and cookie sync,
 * and onDestroy destroys the view.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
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
import java.lang.reflect.Method;

public class Custompage871549 extends AndromoActivity {

    /**
     * Set in onCreate and set back to null by onDestroy and onRenderProcessGone, which is why the
     * key, menu, save and lifecycle handlers check it for null before use.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs; it is expanded while a page loads and collapsed
     * when the load finishes.
     */
    MenuItem refreshItem;
    int pendingCode = -1;

    private int savedIndex = -1;
    /**
     * When true, handleUrl sends sms, smsto and other non-web URIs through
     * IntentFactory.toExternalUri instead of loading them, while web URIs still load in the
     * WebView.
     */
    private boolean useExternalHandler = false;
    /**
     * Set true by onPageStarted and false by onPageFinished, so a menu created in the middle of a
     * load can still start the refresh animation.
     */
    private boolean loading = false;
    /**
     * Read in onCreate to switch on WebView geolocation, and again in the prompt handler; while it
     * is false, every origin's location request is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate, so zooming and the fit-to-width
     * overview are switched on or off together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the URL of the latest page start other than about:blank. Refresh and Retry reload it,
     * and handleLoadError reacts only to errors reported for this URL.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Holds a geolocation prompt that is waiting for the runtime permission answer; it is set
     * together with geoOrigin and cleared once answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871549_activity_title);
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
        return Custompage871549.parentHelper.isReachable(this, "material");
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

        setToolbarTitle(R.string.Custompage871549_activity_title);

        // createInstance must run before the CookieSyncManager.getInstance() calls in onPause,
        // onResume and onPageFinished, which throw IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomChromeClient());
        // Only turns geolocation on when the flag is set; otherwise the setting is left at the
        // WebView default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These two calls need API 21 or later. Mixed-content compatibility mode lets a secure
        // page load some insecure subresources, and third-party cookies are accepted for this
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // setPluginState exists only above API 7, so older devices skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom works without the on-screen zoom buttons, and overview mode together with the
        // wide viewport makes pages open zoomed out to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);


            // Hands each download to another app as ACTION_VIEW with the server's MIME type. If no
            // app takes that type, it falls back to IntentUtils.openUrl with the URL alone.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, String userAgent,
                                             String contentDisposition, final String mimetype,
                                             long contentLength) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(url), mimetype);
                    try {
                        startActivity(i);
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
        // With no page extra, a recreated activity restores the WebView's saved history and page;
        // a fresh start loads the URL from the string resource.
        if (page == null || page.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage871549_webview_content));
            }
        } else {
            final String fileUrl = "file:///android_asset/Custompage871549" + page;
            // A page that steps up a folder is refused. For example, "/../x.html" yields a ".."
            // segment, so the resource URL loads instead.
            if (isWithinAssetFolder(fileUrl)) {
                webView.loadUrl(fileUrl);
            } else {
                webView.loadUrl(getString(R.string.Custompage871549_webview_content));
            }
        }

        // Initialize ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // onPageStarted may fire before the menu exists, so a load that is already running starts
        // the animation here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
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
        // The view is destroyed before super.onDestroy and the field is nulled, so any later
        // callback sees null and skips its work.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView's history. With no history, or once the view is
        // gone, the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Refresh loads pageUrl instead of calling reload(). After a load error the view shows
        // about:blank, and reload() would only reload that blank page. reload() is used only
        // before any page has started.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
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
        // The WebView's onPause is called by name through reflection, so the call becomes a no-op
        // wherever the method cannot be found.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while the activity is paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Code 1 is the request code used by both requestPermissions calls in
            // CustomChromeClient.
            case 1 :
                if ((geoCallback != null) && (geoOrigin != null)) {

                    boolean granted = false;

                    // An empty result array, as for an interrupted request, counts as denied.
                    // Otherwise every entry must be granted: for example, [GRANTED, DENIED] gives
                    // false.
                    if (grantResults.length > 0) {
                        granted = true;
                        // All need to be granted
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    // retain is false, so the WebView will prompt again on a later request.
                    // Clearing both fields means a later code-1 result with nothing pending goes
                    // to super.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    // A code-1 result arrived with no pending prompt, so it gets the default
                    // handling.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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
        // The WebView writes its state into the same bundle that onCreate later passes to
        // restoreState.
        if (webView != null) {webView.saveState(outState);}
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
     * Does nothing before the menu exists. Expanding the refresh item's action view is what shows
     * the loading indicator.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.webview_main);
        }

    final class CustomChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                             long currentQuota, long estimatedSize,
                                             long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each over-quota database gets twice its estimated size; for example, an estimate of
            // 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {
                // Location is allowed at once only when both fine and coarse permissions are
                // already held.
                if ((ContextCompat.checkSelfPermission(Custompage871549.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(Custompage871549.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // A second prompt that arrives before the first is settled replaces the stored
                    // callback and origin.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If the system says a rationale should be shown for either permission, a
                    // dialog explains the request first. Otherwise the permissions are requested
                    // directly.
                    boolean needsExplanation = ActivityCompat.shouldShowRequestPermissionRationale(Custompage871549.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871549.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!needsExplanation) {
                        ActivityCompat.requestPermissions(Custompage871549.this, locationPermissions, 1);
                    } else {
                        String text = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK goes on to the system permission request, which
                                        // onRequestPermissionsResult settles under code 1.
                                        ActivityCompat.requestPermissions(Custompage871549.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the page's request without asking the
                                        // system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap counts as a
                                // denial.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871549.this);
                        builder.setMessage(text)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
            } else {
                // With geolocation turned off, every origin is refused and the choice is not kept.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class CustomWebClient extends WebViewClient {
        /**
         * Last URL that was loaded or handed to another app. The about:blank branch of handleUrl
         * replays it after a load error.
         */
        String lastUrl = "";

        /**
         * Errors for subresources carry other URLs, so only failures of the main page in pageUrl
         * are handled. The page is swapped for about:blank, and pageUrl survives because
         * onPageStarted skips that URL. The dialog is shown only while resumed and not finishing,
         * so it never opens over a paused or closing activity.
         */
        private void handleLoadError(final WebView view, String url) {
            if ((pageUrl != null) && pageUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed && (!isFinishing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871549.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Returns true when the navigation is consumed, either handed to another app or
         * redirected, and false to let the WebView load it. The order of checks matters: app links
         * first, then the fixed schemes, then the external handler, then the internal asset and
         * about:blank, and finally a plain load.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871549.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if ((!useExternalHandler) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                Uri intentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    String urlString = intentUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), urlString);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                } catch (Exception ignored) {
                }
                // After a failure, the toast names the URI. If the conversion had already
                // succeeded, the converted form is shown and recorded instead.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = intentUri.toString();
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                final Uri lastUri = Uri.parse(lastUrl);
                boolean isBaseScheme = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    isBaseScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (isBaseScheme) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is recorded before the attempt so that the about:blank branch can repeat it. Any
         * failure shows a toast and returns false, but handleUrl still reports the URL as
         * consumed.
         */
        private boolean launchExternalUri(Uri uri, String parentScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, parentScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An error id of 0 suppresses the toast when no app can handle the intent.
         */
        private boolean launchIntent(String action, Uri data, int noAppErrorId) {
            lastUrl = data.toString();
            try {
                final Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppErrorId != 0) {
                    Toast.makeText(getApplicationContext(), noAppErrorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Also fires for subresource failures; handleLoadError filters them out by comparing
            // against pageUrl.
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback form, which reports only the failing URL; it goes through the same
            // filter.
            handleLoadError(view, failingUrl);
        }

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

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback form; the request's Uri goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }
    }

    // Returns false if any path segment of the URL steps up to a parent folder.
    private static boolean isWithinAssetFolder(String fileUrl) {
        // Path segments come back decoded, so each one is split again on slashes and backslashes.
        // For example, "/..%2Fa.html" becomes the segment "../a.html", which holds "..", so the
        // check returns false.
        for (String segment : Uri.parse(fileUrl).getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods that take no arguments.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Both permission requests use this array, which lists the same two permissions checked in the
     * prompt handler.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * One shared instance serves isParentReachable for every instance of this activity.
     */
    private static ParentChecker parentHelper = new ParentChecker();
}

/*
 * Shows one web page inside this activity's WebView. onCreate sets up JavaScript, DOM storage,
 * zoom and cookies, then loads a bundled asset path named by the launching intent, else the saved
 * history, else a string resource. PageWebViewClient decides each navigation: web URLs load in
 * place, while app links and tel, sms, mailto, geo, market and vnd.youtube URIs go to other apps
 * through intents, with a toast when no app can take them. The page callbacks set the activity's
 * pageUrl and loading fields, which the refresh item and error dialog read. geoCallback and
 * geoOrigin carry a pending location prompt across the runtime permission request until
 * onRequestPermissionsResult answers it.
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

public class Custompage871573 extends AndromoActivity
{

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult answers only that code.
     */
    private static String[] locationPermissions={"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Helper object used to check whether the parent activity can be reached.
     */
    private static ParentChecker helper = new ParentChecker();
    /**
     * Becomes null after onDestroy or after the renderer is lost in onRenderProcessGone, so every
     * later use checks for null first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so code that animates the refresh icon checks it
     * before use.
     */
    MenuItem refreshItem;
    int pendingCode = -1;
    /**
     * The last URL whose load started, never about:blank. Refresh reloads it, and
     * showConnectionErrorDialog reacts only to errors for this URL.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause. The connection error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    private int pendingIndex = -1;
    /**
     * While false, sms and smsto links open in another app. While true, they fall through to the
     * branch that hands any non-web URI to an external app.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set when a page starts and cleared when it finishes. It lets onCreateOptionsMenu restart the
     * refresh animation if the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * When false, WebView geolocation is not switched on in onCreate and every location prompt is
     * denied straight away.
     */
    private boolean geolocationEnabled=false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
     */
    private boolean zoomEnabled=true;

    /**
     * Holds the WebView's pending location request while permission is being asked. Both this and
     * geoOrigin must be non-null for onRequestPermissionsResult to answer the request, and both
     * are cleared afterwards.
     */
    private GeolocationPermissions.Callback geoCallback=null;
    private String geoOrigin=null;

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection, so the
     * lifecycle hooks can forward onPause and onResume. Does nothing when webView is null. A
     * missing method, or one that throws, is silently ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the page is loading. onPageFinished collapses
     * it again.
     */
    protected final void animateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871573_activity_title);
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
        // Delegates to the shared ParentChecker, passing the fixed key "material".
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
        setToolbarTitle(R.string.Custompage871573_activity_title);
        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client handles geolocation prompts and storage quota requests.
        webView.setWebChromeClient(new PageChromeClient());
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name. For example, package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets some insecure subresources load on secure pages, and
            // third-party cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom still works when enabled, but no on-screen zoom buttons are drawn.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download becomes a VIEW intent carrying the URL and MIME type. If no app handles it,
        // the URL is passed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra may return null, so the check below tests both null and empty.
        String navigationPage = "";

        Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Custompage871573";
            url += navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage871573_webview_content));
        }
        // Places an ad in contentAdLayout. onDelayedAdLoad repeats the same call later.
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a page load began before the menu existed, onPageStarted found no item to animate, so
        // the animation starts here.
        if (loading) {
            animateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);



    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy and the field is set to null, so
        // callbacks that run later skip it.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Reloads pageUrl rather than the current page. After an error swapped in about:blank,
        // this returns to the failed page instead of reloading the blank one.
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
        // Pauses the WebView through reflection and stops cookie syncing while the activity is not
        // visible.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing this suppresses connection error dialogs while paused.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Code 1 is only used by the chrome client's location requests.
            case 1: {
                // A result that arrives with no pending prompt goes to the superclass unchanged.
                if(geoCallback!=null&&geoOrigin!=null) {
                    boolean grantedAllPermissions = true;
                    if (grantResults.length > 0) {
                        // since we don't know which permission may not be granted,
                        // we check them for false. Once one is found, we stop the loop,
                        // the variable is set to false and no additional checks are needed.
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                // permission was not granted.
                                grantedAllPermissions = false;
                                break;
                            }
                        }
                    } else {
                        // an empty result counts as not granted
                        grantedAllPermissions = false;
                    }

                    // The origin is allowed only if every requested permission was granted. The
                    // last argument false means the WebView does not remember the decision.
                    geoCallback.invoke(geoOrigin, grantedAllPermissions, false);
                    // Clearing both fields keeps a later result from calling the same callback
                    // twice.
                    geoCallback=null;
                    geoOrigin=null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }


            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Cookie syncing restarts, and resumed lets error dialogs show again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the back/forward list that onCreate restores when no navigation extra is
            // given.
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
        // The layout must contain webView1 and contentAdLayout, which onCreate and the ad calls
        // look up.
        setContentView(R.layout.webview_main);
    }

    final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the prompt is denied at once.
            if (geolocationEnabled) {
                // When both location permissions are already held, the origin is allowed
                // immediately.
                if(ContextCompat.checkSelfPermission(Custompage871573.this,"android.permission.ACCESS_FINE_LOCATION")==PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(Custompage871573.this,"android.permission.ACCESS_COARSE_LOCATION")==PackageManager.PERMISSION_GRANTED){
                    callback.invoke(origin, true, false);
                }
                else {
                    // The callback and origin are stored first, because the answer arrives later
                    // in onRequestPermissionsResult or in the dialog listeners.
                    geoCallback=callback;
                    geoOrigin=origin;
                    // With no rationale to show, permission is requested directly. Otherwise an
                    // explanation dialog comes first and its OK button makes the request.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871573.this,"android.permission.ACCESS_FINE_LOCATION")&&!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871573.this,"android.permission.ACCESS_COARSE_LOCATION"))
                        ActivityCompat.requestPermissions(Custompage871573.this,locationPermissions,1);
                    else{
                        String rational=getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK requests the permissions. Cancel, like dismissing the dialog,
                                // denies the origin.
                                switch (i){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871573.this,locationPermissions,1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener=new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        // The message comes from the location_permission_request string.
                        new AlertDialog.Builder(Custompage871573.this).setMessage(rational).setPositiveButton(android.R.string.ok,onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageWebViewClient extends WebViewClient {

        /**
         * The last URL this client decided about. It lets a navigation that lands on about:blank
         * be routed again.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current pageUrl, so errors for other URLs are
         * ignored. The page is replaced with about:blank, whose finish clears history, and the
         * dialog appears only while the activity is resumed and not finishing.
         */
        private void showConnectionErrorDialog(final WebView view, final String url) {
            if (pageUrl != null && pageUrl.equals(url)) {
                // valid error - connectivity related
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    // only show dialog if not in a pause state
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Custompage871573.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads pageUrl, which still holds the failed URL because
                            // onPageStarted never stores about:blank.
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }
        }

        /**
         * Records the URI, then builds the intent through IntentUtils.createIntent, passing the
         * caller's second argument along. Any exception shows a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String originalUrl) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentUtils.createIntent(uri, originalUrl);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /*
         * Handles a url navigation locally or hands it off to other apps. Schemes such as
         * "market:", "tel:", etc are passed to other apps installed on the device.
         */
        @SuppressWarnings("deprecation")
        private boolean handleUrlNavigation(WebView view, Uri uri) {
            // Returning true means the WebView must not load the URI itself, and false lets it
            // load. App links are checked first, then the fixed schemes, then the custom-handling
            // branch, and finally plain URLs.
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871573.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI, and ACTION_DIAL opens the dialer without
                // placing the call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (
                    // allow the client to disable this behavior for sms, etc in order to manually
                    // handle these within javascript
                    !customSchemeHandling && (
                            "sms".equals(scheme) ||
                                    "smsto".equals(scheme))) {
                // The scheme, such as "sms", is passed where launchIntentForUri expects the
                // original URL.
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                // Web URIs still load in the WebView. Any other URI is converted with
                // IntentFactory.toExternalUri and opened by another app.
                Uri actionUri = null;
                String actionUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // let the webview load it itself
                        lastUrl = url;
                        return false;
                    }
                    actionUri = IntentFactory.toExternalUri(uri);
                    actionUrl = actionUri.toString();

                    // hand the url to another app
                    try {
                        IntentUtils.openUrl(view.getContext(), actionUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = actionUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (actionUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(actionUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = actionUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    lastUrl = url;
                    return true;
                }

            } else {
                // Return false - let the webview process as normal
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // check our last known url, which should be the one which caused the redirect to about:blank
                    Uri lastUri = Uri.parse(lastUrl);
                    // Reached when a navigation lands on about:blank. If lastUrl had one of the
                    // listed special schemes, it is routed again through handleUrlNavigation.
                    // Otherwise lastUrl is reloaded, and the blank page itself is never loaded.
                    // For example, lastUrl "tel:123" opens the dialer again.
                    boolean isSpecialUri = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        isSpecialUri =
                                "andromo".equals(lastScheme) ||
                                        "tel".equals(lastScheme) ||
                                        "mailto".equals(lastScheme) ||
                                        "geo".equals(lastScheme) ||
                                        "market".equals(lastScheme) ||
                                        "vnd.youtube".equals(lastScheme) ||
                                        "sms".equals(lastScheme) ||
                                        "smsto".equals(lastScheme);
                    }
                    if (isSpecialUri) {
                        handleUrlNavigation(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // An ordinary URL is recorded and then loaded by the WebView, since the method
                    // returns false below.
                    lastUrl = url;
                }
            }
            return false;
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank redirect can replay it. An
         * error message of 0 fails without any toast.
         */
        @SuppressWarnings("deprecation")
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the loading state, collapses the refresh animation and writes cookies to
            // storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history here keeps Back from returning to the blank page used after errors.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // about:blank is skipped so refresh and retry keep targeting the real page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            animateRefreshIcon();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            // Older error callback. Both error callbacks end in the same dialog logic.
            showConnectionErrorDialog(view, url);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String url = request.getUrl().toString();
            // Newer error callback, keyed on the request's URL.
            showConnectionErrorDialog(view, url);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // Returning true tells the system the app handled the lost renderer, so the app keeps
            // running. The view is detached and destroyed, and null checks elsewhere then skip it.
            if (webView != null) {
                // the renderer is gone, so the web view can no longer be used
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
            // Newer callback, passing the request's parsed URI straight to handleUrlNavigation.
            return handleUrlNavigation(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @TargetApi(3)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed, so the WebView does not load it, and it is stored
            // as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlNavigation(view, Uri.parse(url));
        }
    }
}

/*
 * Shows one web page in a WebView inside the app's base activity, with a refresh menu item, a
 * content ad slot and routing of special links to other apps. onCreate sets up the WebView and
 * attaches two inner clients. It then loads an asset page named by an intent extra, or restores
 * saved history, or loads a URL from a string resource. The clients share state with the activity:
 * currentUrl and pageLoading drive the refresh item and the retry dialog, and the resumed flag
 * gates that dialog. A JavaScript geolocation prompt is parked in pendingLocationCallback and
 * pendingLocationOrigin until onRequestPermissionsResult answers it. Lifecycle methods pause and
 * resume the WebView and cookie syncing, and onDestroy or a lost render process nulls webView, so
 * later callbacks must check for null.
 */
package astral.projection.essentials.dubapps;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage871545 extends AndromoActivity
{
    //Webview variables
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first; a load that started
     * before the menu existed is caught up through pageLoading.
     */
    MenuItem refreshMenuItem;
    /**
     * Fine and coarse location are requested together under request code 1, the same code
     * onRequestPermissionsResult checks for.
     */
    private static final String[] LOCATION_PERMISSIONS =
            {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
    int pendingRequestCode = -1;
    private int activeIndex = -1;

    //Additional options
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to show
     * progress for a load already under way.
     */
    private boolean pageLoading = false;
    /**
     * Holds the last URL whose load started, except about:blank. Refresh and the no-connection
     * retry reload it, and it tells which failing URL is the main page.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the no-connection dialog is shown only while this
     * holds.
     */
    private boolean resumed;
    /**
     * Starts false. While false, onCreate leaves WebView geolocation off and every page
     * geolocation prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together; the on-screen
     * zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    //Geolocation variables
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    /**
     * Keep one outstanding page geolocation request alive while the permission dialog is up; a new
     * prompt overwrites them, and they are cleared once the permission result is delivered.
     */
    private String pendingLocationOrigin = null;

    /**
     * One static helper, shared by all instances, used by isParentReachable.
     */
    private static final AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Finds a public no-argument WebView method by name through reflection and calls it on
     * webView. Lookup, access and invocation failures are swallowed, and nothing happens once
     * webView has been nulled.
     */
    private void callWebViewMethod(String name)
    {
        if(webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void showRefreshing()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage871545_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability is decided by the shared helper for the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reached only when onKeyDown did not consume the back key, that is, when the WebView has no
     * history to go back through.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Custompage871545_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionWebChromeClient());
        // Geolocation is switched on in the WebView only when the flag allows it; the chrome
        // client checks the same flag again for each prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlHandlingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, mixed content is loaded in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        /* Change setting to false for no pinch or zoom */
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom can stay enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView. The URL and MIME type go to any app that can
        // view them, and if no app matches, the URL is passed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new android.webkit.DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra can return null, so the check below treats null and empty alike and falls
        // through to the other load paths.
        String html_file = "";
        Intent intent = getIntent();
        if (intent != null) {
            html_file = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        if (html_file != null && !html_file.equals("")) {
            String url = "file:///android_asset/Custompage871545" + html_file;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Saved history is restored only when no asset page was requested, so an explicit page
            // in the intent wins over the old state.
            webView.restoreState(savedInstanceState);
        }
        else {
            // Fresh start with no extra: the page URL comes from a string resource.
            webView.loadUrl(getString(R.string.Custompage871545_webview_content));
        }

        //Load ads into the content ad layout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so the clients can expand and collapse it; if a load began before the
        // menu was built, the progress state is shown now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout slot that onCreate filled.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy()
    {
        // Destroys the WebView and nulls the field, so the later null checks skip it.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
    {
        // Back steps through WebView history first; only when no history is left does the key
        // reach the activity.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        final int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // currentUrl is used instead of reload() because after a connection error the view
                // shows about:blank, and reload() would only reload the blank page. currentUrl
                // never holds about:blank.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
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
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; resumed turns false so
        // no dialog is shown while in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a parked geolocation request is handled here; anything else
        // goes to the superclass.
        if (requestCode == 1
                && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean allGranted = true;
            // Access is granted only if the array is non-empty and every entry is granted, so
            // [GRANTED, DENIED] gives false and an empty array, as from an interrupted request,
            // also gives false.
            if (grantResults.length > 0) {
                for(int i : grantResults) {
                    if(i != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false; break;
                    }
                }
            } else {
                allGranted = false;
            }
            // The answer goes back to the page without being retained, and the parked fields are
            // cleared so a later result cannot reuse a stale callback.
            pendingLocationCallback.invoke(pendingLocationOrigin, allGranted, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirror of onPause: resumes the WebView, restarts cookie syncing and marks the activity
        // as in the foreground.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves back/forward history into the same bundle that onCreate passes to
            // restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout in which onCreate looks up webView1 and contentAdLayout.
        this.setContentView(R.layout.webview_main);
    }


    /**
     * Chrome client that grants web storage quota and answers JavaScript geolocation prompts,
     * bridging them to Android runtime permissions.
     */
    final class PermissionWebChromeClient extends android.webkit.WebChromeClient
    {

        @Override
        public void onExceededDatabaseQuota(String url_string, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
            // The quota granted is twice the estimate the page asked for, whatever the current
            // quota: an estimate of 5 MB gives 10 MB.
            long MAX_QUOTA = estimatedSize * 2;
            quotaUpdater.updateQuota(MAX_QUOTA);
        }

        //Handles Javascript geolocation access requests. Shows the user a dialog to accept/deny
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final android.webkit.GeolocationPermissions.Callback callback)
        {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both location permissions are already held, the page is allowed at once; retain
            // is false, so the WebView asks again next time.
            if ((android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871545.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871545.this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
            }
            else {
                // The callback and origin are stored before any dialog or request, because the
                // answer arrives later in a separate callback.
                pendingLocationCallback = callback;
                pendingLocationOrigin = origin;
                // A rationale dialog comes first when the system says one should be shown. OK goes
                // on to request the permissions; Cancel or dismissing the dialog denies the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871545.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871545.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int clickedButton)
                        {
                            switch (clickedButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage871545.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage871545.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogListener)
                            .setNegativeButton(android.R.string.cancel, dialogListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
                else {
                    // With no rationale needed, the system request is made directly;
                    // onRequestPermissionsResult completes the prompt.
                    ActivityCompat.requestPermissions(Custompage871545.this, LOCATION_PERMISSIONS, 1);
                }
            }
        }
    }
    /**
     * Web view client that decides, for each navigation, whether the WebView loads it or another
     * app opens it. It also drives the refresh indicator, shows the no-connection dialog and
     * handles loss of the render process.
     */
    final class UrlHandlingWebViewClient extends android.webkit.WebViewClient
    {

        /**
         * The last URL this client loaded or sent to another app. Starts empty and is used to
         * recover when navigation lands on about:blank.
         */
        String lastLoadedUrl = "";

        //Used to display a dialog when network connection is unavailable, allowing the user to retry
        private void showNoConnectionDialog(final WebView view, String url)
        {
            // Only a failure of the main page counts; failing subresources leave the page alone.
            // The error page is replaced with about:blank, and the dialog appears only while the
            // activity is resumed and not finishing.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !Custompage871545.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871545.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Retry reloads currentUrl, which still holds the failing URL because
                            // onPageStarted does not record about:blank.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        private boolean launchUriIntent(Uri uri, String scheme)
        {
                // The URL is recorded before the attempt, so it is kept even if no app can open
                // it; any failure shows a toast and returns false.
                lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. The checks
         * run in order: app links, tel, sms or smsto (only when not opening externally), mailto,
         * geo, market and YouTube go to other apps. Then external browser handling, then the
         * webkit asset URL, then recovery from about:blank; anything else loads in the view.
         */
        private boolean handleUrlLoading(WebView view, Uri uri)
        {
            final String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                boolean success = IntentUtils.openAppLink(Custompage871545.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links become dial URIs and open the dialer through ACTION_DIAL, which does
                // not place the call by itself.
                Uri number = UriUtils.toDialUri(uri);
                startIntentOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(number, 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri browserUri = null;
                String browserUrlString = null;
                try {
                    // Even when opening externally, plain web URIs still load in the WebView.
                    if (UriUtils.isWebUri(uri)) { //Let the WebView load this page instead of an external browser
                        lastLoadedUrl = url;
                        return false;
                    }

                    //Convert to a different Uri before opening it externally
                    browserUri = IntentFactory.toExternalUri(uri);
                    browserUrlString = browserUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), browserUrlString);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = browserUrlString;
                    return true;
                }catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(
                                        UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (browserUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)),
                                Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = browserUrlString;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                boolean shouldOpenIntent = false;
                Uri stuckUri = Uri.parse(lastLoadedUrl);
                if (stuckUri != null) {
                    String scheme1 = stuckUri.getScheme();
                    shouldOpenIntent = ("andromo".equals(scheme1) || "tel".equals(scheme1) || "mailto".equals(scheme1) || "geo".equals(scheme1)
                            || "market".equals(scheme1) || "vnd.youtube".equals(scheme1)
                            || "sms".equals(scheme1) || "smsto".equals(scheme1));
                }
                if (shouldOpenIntent) {
                    handleUrlLoading(view, stuckUri);
                }
                else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            } else {
                lastLoadedUrl = url;
                return false;
            }
        }

        private boolean startIntentOrToast(String action, Uri uri, int errorStringId)
        {
            // The URI is recorded before the intent starts; an errorStringId of 0 suppresses the
            // toast on failure.
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Ends the progress state, collapses the refresh item and flushes cookies to storage.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page means back finds nothing to return to and
            // passes to the activity, rather than going back to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
        {
            // The blank page is not recorded, so refresh and retry still target the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
        {
            // Older error callback; every error code, like the newer overload below, leads to the
            // same no-connection handling.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
        {
            // The WebView is unusable once its renderer is gone, so it is detached, destroyed and
            // nulled. Returning true tells the system the app has handled the loss, so the app
            // process is not killed.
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
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer API form: the request URI goes straight to handleUrlLoading.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // A null or empty URL is blocked by returning true and is recorded as the last URL;
            // any other URL is parsed and routed like the newer form.
            boolean valid = (url != null && !url.equals(""));
            if (!valid) {
				lastLoadedUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }
    }
}

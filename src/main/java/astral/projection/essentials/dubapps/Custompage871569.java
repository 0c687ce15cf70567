/*
 * Shows one in-app web page in a WebView and decides, link by link, whether the page loads there
 * or goes to another app through an intent. onCreate configures the view and picks the first page;
 * ChromeWebClient handles storage quota and geolocation prompts; PageWebViewClient intercepts
 * navigation, load errors and renderer crashes. The clients and the activity share fields:
 * currentUrl (last real page started), resumed (between onResume and onPause), refreshing and
 * refreshItem (menu state during loads), and geoCallback with geoOrigin, which carry a pending
 * location answer from the prompt to onRequestPermissionsResult.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

/**
 * Activity hosting the page; its lifecycle methods forward pause and resume to the WebView and
 * cookie sync, and null-check webView because the renderer-crash handler can discard it.
 */
public class Custompage871569 extends AndromoActivity
{
    /**
     * Answers WebView requests for more storage and for location, deferring the location answer
     * when a runtime permission dialog is needed.
     */
    final class ChromeWebClient extends WebChromeClient
    {
        /**
         * For an estimate of 3,000,000 bytes the new quota is 6,000,000; the current quota and
         * total used are not consulted.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
        {
            // We use 2x the estimated database size (rather than just adding estimatedDatabaseSize) to ensure that if
            // this happens multiple times, the database is really allowed to grow to a usable size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation off, every origin is denied at once; the third argument false means
            // the decision is not retained, so the prompt can come again.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            // Location is allowed only when both fine and coarse permissions are already granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871569.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871569.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
                return;
            }

            // Kept so the dialog listeners and onRequestPermissionsResult can answer later; a
            // second prompt before the first is answered overwrites these.
            geoCallback = callback;
            geoOrigin = origin;

            if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871569.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871569.this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                // No explanation needed, can request the permission.
                ActivityCompat.requestPermissions(Custompage871569.this, locationPermissions, 1);
                return;
            }

            // We should provide an explanation
            String message = getString(R.string.location_permission_request);

            // One listener serves both buttons: positive asks for the permissions with request
            // code 1, which onRequestPermissionsResult checks; negative denies the origin.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Custompage871569.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                    }
                }
            };

            // Dismissing the dialog by back or outside touch also denies, so the page still gets
            // an answer.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };

            // The rationale dialog is shown only when the system says an explanation should come
            // first.
            new android.support.v7.app.AlertDialog
                .Builder(Custompage871569.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
        }
    }

    /**
     * Routes navigation; lastUrl records the last URL handled here so an about:blank load can
     * replay it.
     */
    final class PageWebViewClient extends WebViewClient
    {
        /**
         * Starts empty, so an about:blank before any navigation finds no known scheme and loads
         * this empty string.
         */
        String lastUrl = "";

        /**
         * Errors for any URL other than currentUrl, such as a failing subresource, are ignored;
         * only the main page's failure swaps in the blank page and offers Retry.
         */
        private void showRetryDialog(final WebView view, String url)
        {
            if (currentUrl == null || !currentUrl.equals(url))
                return;

            // about:blank does not change currentUrl (onPageStarted skips it), so Retry reloads
            // the failed page; onPageFinished clears the history once the blank page is done.
            view.loadUrl("about:blank");
            // The dialog is skipped while paused or finishing, leaving just the blank page.
            if (resumed && !isFinishing())
            {
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Custompage871569.this);
                alertDialog.setTitle("No Internet connection");
                alertDialog.setMessage("Please check your connection and try again.");

                alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // currentUrl is read at click time, so it retries whatever page last
                        // started.
                        if (currentUrl != null)
                            view.loadUrl(currentUrl); // Try again
                    }
                });

                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        }

        /**
         * lastUrl is set before the attempt, so it changes even if no app opens the URI; any
         * exception gives a toast and false, which handleUrl does not check.
         */
        private boolean openExternalUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when it has dealt with the URL and the WebView must not load it, false to
         * let the WebView load it. Branches are tried in order: app links, then tel, sms/smsto
         * (only without the external handler), mailto, geo, market, vnd.youtube, then the external
         * handler, then special pages. For example "tel:555" goes to the dialer through
         * startIntent and falls through to return true.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String urlAsString = uri.toString();
            Uri externalUri = null;
            // Passed to IntentFactory.prepareUri for the tel and sms branches; the other branches
            // pass their own literal values.
            int stringId = 5432;

            // A failed app link only shows a toast; lastUrl is recorded either way.
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentUtils.openAppLink(Custompage871569.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
            }
            else if ("tel".equals(scheme))
                startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), stringId), R.string.dialer_not_available);
            else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
                openExternalUri(IntentFactory.prepareUri(uri, stringId), scheme);
            else if ("mailto".equals(scheme))
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            else if ("geo".equals(scheme))
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            else if ("market".equals(scheme))
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            else if ("vnd.youtube".equals(scheme))
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            else if (useExternalHandler)
            {
                // Declared outside the try so the catch block can name the converted URI in its
                // toast.
                String extra = null;

                try
                {
                    // Web URIs stay in the WebView: returning false lets it load the page.
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = urlAsString;

                        return false;
                    }

                    // Other schemes are converted and opened elsewhere; a missing handler only
                    // toasts, and lastUrl still takes the converted form.
                    externalUri = IntentFactory.toExternalUri(uri);
                    extra = externalUri.toString();

                    try
                    {
                        IntentUtils.openUrl(view.getContext(), extra);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = extra;
                }
                catch (Exception ex1)
                {
                    // The toast names the most specific string available: the original web URI,
                    // else the converted URI if conversion got that far, else the original.
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlAsString;
                    }
                    else if (externalUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = extra;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlAsString;
                    }
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlAsString)) // if user is not using external links, we allow default webview handling by returning false
                return false;
            else if ("about:blank".equalsIgnoreCase(urlAsString))
            {
                // Reached for the blank page that showRetryDialog loads, among others. If lastUrl
                // has one of the schemes listed, it goes back through handleUrl, e.g. "mailto:a@b"
                // reopens the mail intent; otherwise it is loaded in the WebView. Either way true
                // is returned so this call does not load the blank page itself.
                boolean success = false;
                Uri lastUri = Uri.parse(lastUrl);

                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();

                    // if we have an andromo protocol, tel, mailto, etc, need to reload it here
                    if ("andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme))
                    {
                        success = true;
                    }
                }

                if (success)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastUrl);

                return true;
            }
            else
            {
                // Any other URL loads in the WebView and becomes lastUrl.
                lastUrl = urlAsString;
                return false;
            }

            // Reached by the scheme branches and by the external-handler branch after an app was
            // tried; true keeps the WebView from loading the URL.
            return true;
        }

        /**
         * Records the URI as lastUrl first; an errorMessage of 0 means fail without a toast.
         * Callers ignore the result.
         */
        private boolean startIntent(String action, Uri uri, int errorMessage)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            }
            catch (Exception ex)
            {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Ends a load: clears refreshing, collapses the refresh item's action view and flushes
         * cookies to storage.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            refreshing = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager.getInstance().sync();

            // clear the history once the blank page has loaded
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        /**
         * about:blank is excluded so currentUrl keeps the real page for Retry and Refresh; the
         * refresh item's action view is expanded here and collapsed again in onPageFinished.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if (!url.equals("about:blank"))
                currentUrl = url;

            refreshing = true;
            stopRefreshAnimation();
        }

        /**
         * Older error callback; both overloads funnel into showRetryDialog with the failing URL.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl)
        {
            showRetryDialog(view, failingUrl);
        }

        /**
         * The request URL may be a subresource; showRetryDialog filters those out by comparing
         * with currentUrl.
         */
        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();

            showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * Detaches the view from its parent and destroys it; afterwards webView is null and the
         * other members that touch it return early.
         */
        @TargetApi(26)
        @Override
        public boolean onRenderProcessGone(WebView view,
                                           RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                if (webView.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }

            return true; // report the crash as handled so the app keeps running
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both overloads send the URL through handleUrl, whose result decides whether the WebView
         * loads it.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Last non-blank page that started loading; null until the first load starts, in which case
     * Refresh falls back to reload().
     */
    private String currentUrl;
    /**
     * Gates the retry dialog so it is only shown while the activity is in the foreground.
     */
    private boolean resumed;
    WebView webView;
    int pendingCode = -1;
    private int lastIndex = -1;
    /**
     * When true, non-web URLs go to other apps through IntentFactory and sms links skip
     * openExternalUri; web URLs still load in the WebView.
     */
    private boolean useExternalHandler = false;

    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it when the menu is
     * built during a load.
     */
    private boolean refreshing = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether prompts can be granted
     * at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings together in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    MenuItem refreshItem;
    /**
     * Requested together with request code 1; both must be granted for the page to get location.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                                   Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Pending location answer; set by the prompt and cleared after onRequestPermissionsResult uses
     * it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failure inside it is silently ignored, and nothing happens once webView is null.
     */
    private void invokeWebViewMethod(String method)
    {
        if (webView == null)
            return;

        try
        {
            Class webViewClass = WebView.class;
            Method m = webViewClass.getMethod(method);
            m.invoke(webView);
        }
        catch (NoSuchMethodException e) {}
        catch (IllegalAccessException e) {}
        catch (InvocationTargetException e) {}
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem.
     */
    protected final void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage871569_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

    /**
     * Parent class names come from a string array resource.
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
     * Delegates to the shared ParentChecker with the label "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Order matters: CookieSyncManager must exist before onPageFinished, onPause and onResume call
     * getInstance, and both clients must be attached before the first load so its navigation and
     * errors pass through them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Custompage871569_activity_title);

        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());

        // default settings for all pages
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path is built from the package name under the app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // enable mixed content (HTTP + HTTPS)
        if (android.os.Build.VERSION.SDK_INT >= 21)
        {
            // Mixed content and third-party cookies are only set on API 21 and above, where these
            // calls exist.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // controls for zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to an app that can view its MIME type; if none is found,
        // IntentUtils.openUrl is asked to open the URL instead.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);

                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex)
                {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // if we got a url to load let's do it
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null)
            startPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");

        // Precedence: the intent extra, then the saved WebView state, then the default URL from
        // resources.
        if (startPage != null && !startPage.equals(""))
        {
            String pageUrl = "file:///android_asset/Custompage871569" + startPage;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Custompage871569_webview_content));

        // load ad into the content ad layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    /**
     * Keeps refreshItem so page loads can expand and collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // keep the refresh item so its animation can follow page loading
        refreshItem = menu.findItem(R.id.refresh);

        // If a load began before the menu existed, the action view is expanded now to match it.
        if (refreshing)
            stopRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // load ad into the content ad layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    /**
     * The WebView is destroyed and dropped before the activity itself is torn down.
     */
    @Override
    public void onDestroy()
    {
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Back walks the WebView history first; after the blank page has cleared history, back reaches
     * the activity instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh loads currentUrl rather than calling reload(), so after an error it reloads the
     * failed page instead of the blank one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the WebView, stops cookie syncing and clears resumed, which suppresses retry dialogs
     * until onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Only a code-1 result with a pending callback is handled here. Location is granted only if
     * results are non-empty and all granted: [GRANTED, DENIED] gives false, and an empty array
     * (interrupted request) also gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode != 1 || geoCallback == null || geoOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allGranted = false;

        if (grantResults.length > 0)
        {
            allGranted = true;

            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    allGranted = false;
                    break;
                }
            }
        }

        geoCallback.invoke(geoOrigin, allGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * The saved WebView state is what onCreate restores when no start page extra is given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
            webView.saveState(outState);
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

    /**
     * The layout must provide webView1 and contentAdLayout, which onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.webview_main);
    }
}

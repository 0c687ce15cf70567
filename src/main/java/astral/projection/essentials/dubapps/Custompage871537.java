/*
 * Shows one page in a WebView and sends links the page cannot handle itself to other apps. The
 * inner WebViewClient decides per navigation whether the view loads a URL or an intent is fired,
 * and it keeps lastUrl so an intercepted about:blank can replay the last target. When the main
 * page fails to load, the view swaps in about:blank and offers a retry dialog, which is only shown
 * while the activity is resumed. The inner WebChromeClient parks geolocation requests in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers request code 1. Lifecycle
 * methods pause and resume the WebView and cookie syncing, and page start and finish expand and
 * collapse the refresh item's action view.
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

public class Custompage871537 extends AndromoActivity
{
    /**
     * Set in onCreate and set to null by onRenderProcessGone and onDestroy, so the key, menu,
     * save-state and reflection paths check for null before using it.
     */
    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
     * collapsed when one finishes.
     */
    MenuItem refreshMenuItem;

    int pendingRequest = -1;
    private int pendingIndex = -1;
    /**
     * The last non-blank URL whose load started. showLoadError compares it with the failing URL,
     * and Retry and refresh reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; showLoadError shows its dialog only while this is
     * set.
     */
    private boolean resumed;
    /**
     * While false, sms and smsto links go through launchUri, and the whole external branch of
     * handleUrl is skipped.
     */
    private boolean externalHandling = false;
    /**
     * Lets onCreateOptionsMenu restart the refresh animation when the menu is built in the middle
     * of a load.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a pending geolocation request between the prompt and the permission result;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Fine and coarse location are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    final class PageWebViewClient extends WebViewClient
    {
        /**
         * The URL most recently loaded, launched or cancelled. An intercepted about:blank
         * navigation replays it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, final String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, final String url)
        {
            // Cleared before the animation stops, so a menu created after this point does not
            // restart the animation.
            loading = false;

            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

            // Flushes cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // about:blank is the placeholder from showLoadError. Clearing history once it finishes
            // drops the whole back list, so Back cannot return to it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon)
        {
            // The blank placeholder is not recorded, so currentUrl keeps the failed URL for Retry
            // and refresh.
            if (!url.equals("about:blank"))
                currentUrl = url;

            loading = true;

            startRefreshAnimation();
        }

        /**
         * The request may be for a subresource; showLoadError reacts only when its URL equals
         * currentUrl, so failures of images or scripts are ignored.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            showLoadError(view, request.getUrl().toString());
        }

        /**
         * Detaches and destroys the dead view, then returns true so the crash is reported as
         * handled. After this, webView stays null for the rest of the activity's life.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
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

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            showLoadError(view, failingUrl);
        }

        /**
         * Both overloads feed handleUrl. A true result cancels the WebView's own load of the URL.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is not parsed: it is recorded and the navigation is cancelled.
            if ((url != null) && (!url.equals("")))
            {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }

            lastUrl = url;
            return true;
        }

        /**
         * Checks app links first, then the fixed schemes, then the external branch, then the asset
         * root and about:blank. Anything left loads in the view. Each branch updates lastUrl,
         * directly or through launchIntent and launchUri, before it returns.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            final String scheme = uri.getScheme();
            String urlStr = uri.toString();

            // The link is consumed and recorded even when opening it fails; the user gets a toast
            // naming the link.
            if (UriUtils.isAppLink(uri))
            {
                boolean success = IntentUtils.openAppLink(Custompage871537.this, uri);

                if (!success)
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // The tel URI is turned into a dial URI. ACTION_DIAL opens the dialer with the
                // number filled in but does not place the call.
                Uri url = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, url, R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri url = IntentFactory.prepareUri(uri, 5432);
                launchUri(url, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri url = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, url, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri url = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri url = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri url = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling)
            {
                Uri fallbackUri = null;
                String fallbackUrl = null;

                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = urlStr;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    try
                    {
                        IntentUtils.openUrl(view.getContext(), fallbackUrl);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = fallbackUrl;
                    return true;
                }
                catch (Exception e)
                {
                    if (UriUtils.isWebUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (fallbackUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                    lastUrl = urlStr;
                    return true;
                }
            }

            // The asset webkit root loads normally and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(urlStr))
            {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(urlStr))
            {
                uri = Uri.parse(lastUrl);
                final String lastScheme = uri.getScheme();
                boolean isDeepLink =
                        "andromo".equals(lastScheme)
                        || "tel".equals(lastScheme)
                        || "mailto".equals(lastScheme)
                        || "geo".equals(lastScheme)
                        || "market".equals(lastScheme)
                        || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme)
                        || "smsto".equals(lastScheme);

                if (isDeepLink)
                {
                    // The nested result is ignored; the blank navigation is always cancelled.
                    handleUrl(view, uri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Every remaining URL is recorded and left to the WebView, because false means the
            // WebView loads it.
            lastUrl = urlStr;
            return false;
        }

        /**
         * Records the URI before trying the intent, so a later about:blank replay can fire it
         * again. An errorMessageId of 0 suppresses the toast. Callers here ignore the returned
         * success flag.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId)
        {
            lastUrl = uri.toString();
            boolean success = false;

            try
            {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
                success = true;
            }
            catch (Exception e)
            {
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        /**
         * Same pattern as launchIntent, but IntentUtils.createIntent builds the intent from the
         * URI and scheme, and a failure always shows the generic no-app toast.
         */
        private boolean launchUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            boolean success = false;

            try
            {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                success = true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        /**
         * Acts only when the failing URL is the main page. Loading about:blank replaces the
         * browser's error page. The dialog is skipped while the activity is paused or finishing.
         */
        private void showLoadError(final WebView view, final String failingUrl)
        {
            if ((currentUrl != null) && (currentUrl.equals(failingUrl)))
            {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871537.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // currentUrl still holds the failed URL because onPageStarted does not
                            // record about:blank, so Retry reloads the page that failed.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    final class PageChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimate; for example, an estimated 5 MB request raises the quota
            // to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * The third invoke argument is false throughout, so WebView does not remember the decision
         * and asks again on later requests.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                if ((ContextCompat.checkSelfPermission(
                        Custompage871537.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(
                        Custompage871537.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    // Both permissions are already granted, so access is allowed at once without
                    // storing the callback.
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored because the answer arrives later, from the dialog or from
                    // onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The explanation dialog is shown only when the system reports a rationale is
                    // due for either permission; otherwise the permissions are requested straight
                    // away.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage871537.this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                        || (ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage871537.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)))
                    {
                        String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // OK starts the system request, and its outcome is delivered
                                    // to onRequestPermissionsResult with code 1.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871537.this, locationPermissions, 1);
                                        break;

                                    // Cancel and a dismissed dialog both deny the pending origin
                                    // at once.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Custompage871537.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Custompage871537.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Supplies the title string used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage871537_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Custom Page"; }

    /**
     * Returns false, so the base activity does not apply its custom window color handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the parent class names from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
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
     * Both clients are attached and CookieSyncManager is created before any load starts; onResume
     * and onPageFinished later rely on CookieSyncManager.getInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Custompage871537_activity_title);

        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        // Only turns geolocation on in settings; the chrome client still checks the flag and the
        // runtime permissions.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database path from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and up, allows mixed content in compatibility mode and accepts third-party
        // cookies for this view.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on SDK levels above 7.
        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers the download to an app that views the MIME type. If none exists, the URL is
        // handed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String agent, String disposition, String mimeType, long length)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String initialUrl = "";
        Intent intent = getIntent();

        if (intent != null)
        {
            initialUrl = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        if ((initialUrl != null) && (!initialUrl.equals("")))
        {
            initialUrl = "file:///android_asset/Custompage871537" + initialUrl;
            webView.loadUrl(initialUrl);
        }
        else
        {
            if (savedInstanceState != null)
            {
                // Pairs with saveState in onSaveInstanceState, so the page and its history come
                // back after recreation.
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(getString(R.string.Custompage871537_webview_content));
            }
        }

        // Loads the content ad with no position; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can animate the item. If a load began before the menu existed,
        // the animation is started here.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (loading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy()
    {
        // Destroyed before super, and nulled so later callbacks and key handling skip it.
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the WebView history first; the key goes to the activity only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.refresh)
        {
            if (webView != null)
            {
                // Loads currentUrl rather than calling reload, because after a failure the view is
                // showing about:blank and reload would only reload that.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView through reflection, stops cookie syncing, then marks the activity as
        // not resumed so error dialogs are held back.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes, or results with no pending callback, go to the base class.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allowGeolocation = false;

        // Geolocation is allowed only if every result is granted; an empty array denies. For
        // example, [GRANTED, DENIED] gives false.
        if(grantResults.length > 0)
        {
            for(int grantResult : grantResults)
            {
                if(grantResult == PackageManager.PERMISSION_GRANTED)
                {
                    allowGeolocation = true;
                }
                else
                {
                    allowGeolocation = false;
                    break;
                }
            }
        }

        // Answers the pending origin once, then clears both fields so the answer cannot be reused.
        geoCallback.invoke(geoOrigin, allowGeolocation, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing, and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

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

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    // Calls a no-argument WebView method by name; failures are ignored.
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                // getMethod finds only public methods. Exceptions thrown by the called method
                // arrive wrapped in InvocationTargetException and are swallowed with the rest.
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu calls it again when a load is
     * already under way.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
}

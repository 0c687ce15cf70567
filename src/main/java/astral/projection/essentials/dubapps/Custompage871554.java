/*
 * Shows one web page inside an Android activity through a configured WebView, and sends link
 * clicks either to that WebView or out to other apps. onCreate sets up the WebView and attaches
 * ChromeClient, which handles database quota and geolocation prompts, and NavigationClient, which
 * routes URLs, tracks loading state and shows an offline dialog. It then picks the start page from
 * an intent extra, from saved state or from a string resource. NavigationClient shares pageUrl and
 * pageLoading with the activity's refresh menu item. A geolocation prompt is parked in geoCallback
 * and geoOrigin until onRequestPermissionsResult answers it under request code 1.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Custompage871554 extends AndromoActivity
{
    int spareCode = -1;
    
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows location only when every entry in the result is granted.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };    
    WebView webView;
    MenuItem refreshItem;
    /**
     * Static, so one instance serves every instance of this activity; isParentReachable asks it
     * about this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();    
    /**
     * True between onResume and onPause; showOfflineDialog opens its dialog only while this is
     * true, so no dialog is built while the activity is out of the foreground.
     */
    private boolean resumed;    
    /**
     * Last URL that started loading, other than about:blank; the refresh item and the offline
     * dialog's Retry button reload it, and showOfflineDialog compares failing URLs against it.
     */
    private String pageUrl;    
    private int pendingRequest = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrl and, like every other
     * non-web URI, are converted and opened outside the WebView.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu created mid-load still shows the loading animation.
     */
    private boolean pageLoading = false;
    /**
     * Read both in onCreate, to turn on WebView geolocation, and in
     * onGeolocationPermissionsShowPrompt; while it is false every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending WebView geolocation answer and its origin, held while the system permission
     * request runs; onRequestPermissionsResult invokes the callback once and then clears both
     * fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage871554_activity_title);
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
        
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }    
    
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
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
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Custompage871554_activity_title);
        
        // Init web view
        CookieSyncManager.createInstance(this);
        
        // The cookie sync instance created just above must exist before onResume, onPause and
        // onPageFinished call getInstance on it.
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation stays off in the WebView settings unless the flag is set.
        if(geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only from API 21, where these calls
        // exist.
        if(android.os.Build.VERSION.SDK_INT>=21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(android.os.Build.VERSION.SDK_INT > 7)
        {            
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) hides the on-screen
        // zoom buttons either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);        
        
        // Downloads are not saved by the WebView; they are handed to another app as ACTION_VIEW
        // with the URL and MIME type, and if no activity matches, IntentUtils.openUrl is tried
        // instead.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType( Uri.parse(url), mimeType);
                try
                {
                    startActivity(view);
                }
                catch (final ActivityNotFoundException e)
                {
                    IntentUtils.openUrl(webView.getContext(), url);            
                }
           }
        });        
        
        // Start default page
        String startPage = "";
        Intent intent = getIntent();
        if(intent != null)
        {
            startPage = intent.getStringExtra( "astral.projection.essentials.dubapps.NAVIGATION_PAGE" );  
        }        
        // A null or empty extra falls through to saved state or the default page; a non-empty
        // extra wins even over saved state, so that page is loaded fresh after recreation.
        if(startPage != null && !startPage.equals(""))
        {
            String realPage = "file:///android_asset/Custompage871554" + startPage;
            webView.loadUrl(realPage);
        }
        else
        {
            if(savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(getString(R.string.Custompage871554_webview_content));
            }               
        }
        
        // Display ad
        final LinearLayout content_ad_view = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same ad load runs again in onDelayedAdLoad.
        AdLoader.loadAd(this, content_ad_view, AdConfig.AdPosition.NONE, false);
    }    
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // The item is kept so startRefreshAnimation and onPageFinished can expand and collapse it;
        // if a load began before the menu existed, the animation starts here.
        refreshItem = (MenuItem)menu.findItem(R.id.refresh);
        if(pageLoading)
        {
            startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout content_ad_view = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, content_ad_view, AdConfig.AdPosition.NONE, false);          
    }
    
    @Override
    public void onDestroy()
    {
        // The field is nulled after destroy so onKeyDown, refresh and callWebViewMethod see null
        // and skip the WebView.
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
        // The back key walks the WebView history first; only with no history left does it reach
        // super, which ends in onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if(webView != null)
                {
                    // pageUrl is used instead of reload because after an error the WebView shows
                    // about:blank, and reload would only reload the blank page.
                    if(pageUrl != null)
                    {
                        webView.loadUrl(pageUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();        
    
        // The WebView's onPause is called by name and cookie sync stops; resumed then turns false,
        // which stops offline dialogs from showing.
        callWebViewMethod("onPause");
        
        CookieSyncManager.getInstance().stopSync();
       
        resumed = false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a code-1 result with a pending prompt is answered here, and everything else goes to
        // super. An empty grant array denies, and any single denial denies; the last argument
        // false means WebView does not remember the decision.
        if(requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            boolean allowed = false;
            if (grantResults.length > 0)
            {
                allowed = true;
                for (int check : grantResults)
                {
                    if (check != PackageManager.PERMISSION_GRANTED)
                    {
                        allowed = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allowed, false);
            // Clearing both fields means a later result with code 1 cannot answer the same prompt
            // again.
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        callWebViewMethod("onResume");
        
        CookieSyncManager.getInstance().startSync();
        
        resumed = true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {         
        super.onSaveInstanceState(outState);
        // Written into the same bundle that onCreate passes to restoreState, which reads it only
        // when no start-page extra is given.
        if (webView!=null) webView.saveState(outState);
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
        setContentView(R.layout.webview_main);           
    }
    
    /**
     * Expands the refresh item's action view to show loading; onPageFinished collapses it. The
     * null check covers loads that start before the menu is created.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    // Invokes a public no-arg WebView method by name, ignoring failures
    private void callWebViewMethod(String name) {
        // The method is looked up by name through reflection, so a missing method is silently
        // skipped, and an exception thrown inside it is swallowed as well.
        if(webView != null)
        {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException unused) {
                // noop
            } catch (IllegalAccessException unused) {
                // noop
            } catch (InvocationTargetException unused) {
                // noop
            }
        }
    }

    /**
     * Answers the WebView's requests for more database space and for geolocation access.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The quota is set to twice the estimated size whatever the current quota is; for
            // example an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // With both permissions already held, the prompt is allowed at once and nothing is
                // stored.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871554.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871554.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Ask for location permissions/if needed ask for rationale again
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When either permission needs a rationale, a dialog is shown first. OK sends
                    // the system request, whose answer arrives in onRequestPermissionsResult;
                    // Cancel or dismissing the dialog denies the prompt directly.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(Custompage871554.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
                            (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871554.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871554.this,
                                                locationPermissions,
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        (new AlertDialog.Builder(Custompage871554.this))
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, rationaleListener)
                                .setNegativeButton(android.R.string.cancel, rationaleListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                    else
                    {
                        // With no rationale needed, the system request goes out directly and is
                        // answered in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Custompage871554.this,
                                locationPermissions,
                                1);
                    }
                }
            }
            else
            {
                // Geolocation is off for this page, so the origin is denied and the choice is not
                // kept.
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Decides for each URL whether the WebView loads it or another app opens it, updates the
     * loading state and refresh animation, turns failed main-page loads into a blank page with a
     * retry dialog, and drops the WebView when its renderer dies.
     */
    final class NavigationClient extends WebViewClient
    {
        
        /**
         * Only errors for the page in pageUrl count, so failing subresources are ignored. The view
         * is switched to about:blank, which onPageStarted does not store in pageUrl, so Retry
         * reloads the page that failed.
         */
        private void showOfflineDialog(final WebView view, String url)
        {
            if (pageUrl != null && pageUrl.equals(url))
            {
                view.loadUrl("about:blank");
                if(resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871554.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                if(pageUrl != null)
                                {
                                    view.loadUrl(pageUrl);
                                }
                            }
                        }
                    );
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    }
                            );
                    builder.create().show();
                }
            }
        }
        
        /**
         * Last URL that handleUrl routed; the about:blank branch replays it, either re-running an
         * external action or reloading it.
         */
        private String lastUrl = "";
        
        /**
         * Returns true when startActivity does not throw. lastUrl is recorded before the attempt,
         * and a toast appears on failure only when errorMessageResId is nonzero.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageResId)
        {
            final String url = uri.toString();
            lastUrl = url;
            
            boolean success = false;
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                
                success = true;
            }
            catch (Exception e)
            {
                success = false;
            }
            
            if(!success && errorMessageResId != 0)
            {
                Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
            }
            return success;
        }
        
        /**
         * Like launchIntent, but the intent comes from IntentUtils.createIntent with the scheme,
         * and a failure always shows the generic no-app toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme)
        {
            final String url = uri.toString();
            lastUrl = url;
            
            boolean success = false;
            try
            {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                
                success = true;
            }
            catch (Exception e)
            {
                success = false;
            }
            
            if(!success)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return success;            
        }
        
        /**
         * Returns true when the URL is consumed and the WebView must not load it, and false to let
         * the WebView load it. The branches are tried in order, so app links and the listed
         * schemes are decided before the externalHandling catch-all, and only unmatched URLs reach
         * the WebView at the end.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            final String scheme = uri.getScheme();
            String url = uri.toString();
            
            if (UriUtils.isAppLink(uri))
            {
                final boolean opened = IntentUtils.openAppLink(Custompage871554.this, uri);
                if(!opened)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Uri telUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri shareUri = IntentFactory.prepareUri(uri, 5418);
                
                launchIntent(Intent.ACTION_VIEW, shareUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);                
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling)
            {
                String browserUrl = null;
                Uri browserUri = null;
                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    browserUri = IntentFactory.toExternalUri(uri);
                    browserUrl = browserUri.toString();
                    try
                    {
                        Context context = view.getContext();
                        IntentUtils.openUrl(context, browserUrl);
                    }
                    catch (final ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    
                    lastUrl = browserUrl;
                    return true;
                }
                catch (Exception e)
                {
                    String message = null;
                    if (UriUtils.isWebUri(uri))
                    {
                        message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                    }
                    else if (browserUri != null)
                    {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri));
                        
                        // When conversion succeeded, lastUrl records the converted URL rather than
                        // the original.
                        url = browserUrl;
                    }
                    else
                    {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));   
                    }
                    
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                
                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                int lastScheme = 0;
                Uri lastUri = Uri.parse(lastUrl);
                if(lastUri != null)
                {
                    final String lastUrlScheme = lastUri.getScheme();
                    if("andromo".equals(lastUrlScheme) ||
                       "tel".equals(lastUrlScheme) ||
                       "mailto".equals(lastUrlScheme) ||
                       "geo".equals(lastUrlScheme) ||
                       "market".equals(lastUrlScheme) ||
                       "vnd.youtube".equals(lastUrlScheme) ||
                       "sms".equals(lastUrlScheme) ||
                       "smsto".equals(lastUrlScheme))
                    {
                        lastScheme = 1;
                    }
                }
                if(lastScheme == 1)
                {
                    handleUrl(view, lastUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Unmatched URLs are recorded and left for the WebView to load.
            lastUrl = url;
            return false;            
        }
                
        @Override
        public void onLoadResource(WebView view, String url)
        {  
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Loading ends here: the flag is cleared, the animation collapses and cookies are
            // synced.
            pageLoading = false;
            if(refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            
            CookieSyncManager.getInstance().sync();
                    
            // Clearing history on the blank error page means the back key cannot step back to the
            // pages before it.
            if(url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }        
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is not stored, so refresh and Retry keep pointing at the real page.
            if(!url.equals("about:blank"))
            {
                pageUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url)
        {
            showOfflineDialog(view, url);
        }
        
        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            // This API 24 variant passes the request URL to the same main-page check.
            showOfflineDialog(view, request.getUrl().toString());
        }
        
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The dead WebView is detached from its parent, destroyed and nulled so other methods
            // skip it; returning true tells the system the app handled the renderer loss and
            // should keep running.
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
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }
        
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            final Uri uri = request.getUrl();
            
            // From API 24 the request's Uri goes straight to handleUrl; older versions use the
            // String overload below.
            return handleUrl(view, uri);
        }
        
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));            
        }        
    }
}

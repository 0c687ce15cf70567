/*
 * Shows a configured page in a WebView inside a toolbar activity; onCreate sets up the WebView and
 * attaches two inner clients that drive it. The start page is picked in order: an asset page named
 * by the NAVIGATION_PAGE intent extra, then history restored from the saved bundle, then the URL
 * in a string resource. PageWebViewClient decides for each link whether the WebView loads it or
 * another app gets an intent, and it keeps currentUrl and pageLoading up to date for the refresh
 * menu item and the connection error dialog. PageChromeClient answers location prompts, holding
 * the page's callback in geoCallback and geoOrigin until a permission result or a dialog button
 * answers it. The lifecycle methods pause, resume, save and destroy the WebView along with the
 * activity.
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

public class Custompage871539 extends AndromoActivity
{
    /**
     * Created in the static initializer and shared by every instance; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker themeHelper;
    WebView webView;
    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions;
    /**
     * Holds the last URL a page load started on, never about:blank; refresh and Retry reload it,
     * and the error dialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while this is
     * set.
     */
    private boolean resumed;
    int requestCode = -1;
    private int lastState = -1;
    /**
     * When true, sms links skip the direct launch, and every scheme not matched earlier goes
     * through the external-open branch of handleUrlLoading.
     */
    private boolean handleCustomSchemes = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can
     * still show the loading state.
     */
    private boolean pageLoading = false;
    /**
     * While this is false, onCreate leaves WebView geolocation off and the chrome client denies
     * every location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch for the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending location prompt: set when a permission has to be asked for, and cleared once
     * onRequestPermissionsResult has answered it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Stays null until the options menu is inflated, so each use checks it first.
     */
    MenuItem refreshItem;
    
    
    // Returns whether the URL names a page inside the application's asset folder.
    private static boolean isAssetPageUrl(final String url) {
        // A backslash anywhere rejects the URL before it is parsed.
        if (url == null || url.indexOf('\\') >= 0) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null || !uri.getPath().startsWith("/android_asset/")) {
            return false;
        }
        // getPathSegments returns decoded segments, so an encoded ".." or backslash is caught here
        // too, and "/android_asset/../x" is rejected.
        for (final String segment : uri.getPathSegments()) {
            if ("..".equals(segment) || segment.indexOf('\\') >= 0) {
                return false;
            }
        }
        return true;
    }
    
    // Calls a no-argument WebView method by name, ignoring it when unavailable.
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                // The method is looked up by name at runtime; a missing method, denied access, or
                // an exception thrown inside it is swallowed, so lifecycle callers carry on.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            }
            catch (NoSuchMethodException ex) {}
            catch (IllegalAccessException ex2) {}
            catch (InvocationTargetException ex3) {}
        }
    }
    
    /**
     * Expands the refresh item's action view; onPageFinished collapses it, so it stays expanded
     * while a load runs.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }
    
    
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage871539_activity_title);
    }
    
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }
    
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Parent activity class names come from an array resource rather than code.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * The answer depends on the shared themeHelper and the fixed "material" key.
     */
    protected boolean isParentReachable() {
        return Custompage871539.themeHelper.isReachable(this, "material");
    }
    
    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Stepping back through web history happens in onKeyDown; here the press goes straight to the
     * superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Custompage871539_activity_title);
        // The cookie sync manager must exist before onResume and onPause call getInstance, which
        // throws if createInstance was never called.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        // The byte argument only selects the package-visible constructor, which forwards to the
        // private one; the same applies to the web view client.
        this.webView.setWebChromeClient(new PageChromeClient((byte)0));
        // This setting is turned on only with the flag; the chrome client also checks the flag
        // before allowing a prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient((byte)0));
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name: package p gives
        // "/data/data/p/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Both calls below exist only from API 21: mixed-content compatibility mode and
        // third-party cookies for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
        // together, while the on-screen zoom buttons stay hidden in every case.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download becomes a VIEW intent carrying the URL and MIME type; if no activity accepts
        // it, the plain URL goes to IntentUtils.openUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage871539.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(Custompage871539.this.webView.getContext(), url);
                }
            }
        });
        // Stays "" when there is no intent; getStringExtra returns null when the extra is missing,
        // hence the null check below.
        String navigationPage = "";
        String pageUrl = null;
        final Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("") && isAssetPageUrl("file:///android_asset/Custompage871539".concat(String.valueOf(navigationPage)))) {
            pageUrl = "file:///android_asset/Custompage871539".concat(String.valueOf(navigationPage));
            this.webView.loadUrl(pageUrl);
        }
        else if (bundle != null) {
            this.webView.restoreState(bundle);
        }
        else {
            pageUrl = this.getString(R.string.Custompage871539_webview_content);
            this.webView.loadUrl(pageUrl);
        }
        // The ad goes into contentAdLayout; onDelayedAdLoad repeats this same call.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, onPageStarted found refreshItem null, so the
        // loading state is applied here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }
    
    
    public void onDestroy() {
        // The null check matters because onRenderProcessGone may already have destroyed the view
        // and set the field to null.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }
    
    
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key steps back through the WebView history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // Loading currentUrl rather than calling reload() brings back the real page after
                // the error path has replaced it with about:blank; reload() is used only before
                // any page has started.
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                }
                else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing, and clears resumed so that no error dialog
        // opens while paused.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }
    
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        boolean granted = false;
        // Only request code 1 with a pending callback is handled here; every other result goes to
        // the superclass.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            // Location is granted only when every requested permission was granted.
            if (grantResults.length > 0) {
                // An empty grantResults array leaves granted false, so a cancelled request counts
                // as denied.
                granted = true;
                for (int length2 = grantResults.length, i = 0; i < length2; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // Passing false for retain means the WebView asks again on the next prompt; clearing
            // the fields sends any later code-1 result to the superclass.
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity
        // resumed.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }
    
    
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // WebView history goes into the same bundle that onCreate later passes to
            // restoreState.
            this.webView.saveState(bundle);
        }
    }
    
    
    public void onStart() {
        super.onStart();
    }
    
    
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void setContentView() {
        // The layout supplies the webView1 and contentAdLayout views that onCreate looks up.
        this.setContentView(R.layout.webview_main);
    }
    
    static {
        Custompage871539.locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
        themeHelper = new ParentChecker();
    }
    
    
    /**
     * Answers the page's storage quota and location prompts for the activity.
     */
    final class PageChromeClient extends WebChromeClient
    {
        private PageChromeClient() {
        }
        
        PageChromeClient(final byte b) {
            this();
        }
        
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Ignores the current quota and grants twice the estimate: an estimated 5 MB gets 10
            // MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }
        
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Custompage871539.this.geolocationEnabled) {
                // When both permissions are already granted, the prompt is allowed at once and
                // nothing is stored.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871539.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871539.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before asking so the permission result or a dialog button can answer
                    // later; a second prompt arriving first replaces the stored one.
                    Custompage871539.this.geoCallback = callback;
                    Custompage871539.this.geoOrigin = origin;
                    // If no rationale is needed for either permission, the system request goes out
                    // directly; otherwise an explaining dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871539.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871539.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Custompage871539.this, Custompage871539.locationPermissions, 1);
                    }
                    else {
                        final String string = Custompage871539.this.getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                // The negative button denies the page, and the positive one
                                // repeats the system request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Custompage871539.this.geoCallback.invoke(Custompage871539.this.geoOrigin, false, false);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Custompage871539.this, Custompage871539.locationPermissions, 1);
                                        break;
                                    }
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage871539.this).setMessage(string).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
                            // Dismissing the dialog without pressing a button also denies the
                            // page.
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Custompage871539.this.geoCallback.invoke(Custompage871539.this.geoOrigin, false, false);
                            }
                        }).create().show();
                    }
                }
            }
            else {
                // With geolocation switched off, every prompt is denied.
                callback.invoke(origin, false, false);
            }
        }
        
    }
    
    /**
     * Routes each link to the WebView or to another app, and tracks page loading and failures for
     * the activity.
     */
    final class PageWebViewClient extends WebViewClient
    {
        /**
         * The last URL this client handled; it starts as "" and is read when about:blank loads.
         */
        String lastUrl;
        
        private PageWebViewClient() {
            this.lastUrl = "";
        }
        
        PageWebViewClient(final byte b) {
            this();
        }
        
        private void showConnectionErrorDialog(final WebView webView, final String failingUrl) {
            // Only a failure of the current main URL counts, so failing subresources reported
            // through the newer callback are ignored. The page is then replaced with about:blank.
            if (Custompage871539.this.currentUrl != null && Custompage871539.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing.
                if (Custompage871539.this.resumed && !Custompage871539.this.isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871539.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            if (Custompage871539.this.currentUrl != null) {
                                // currentUrl still holds the failing URL, because onPageStarted
                                // never stores about:blank.
                                webView.loadUrl(Custompage871539.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        
        /**
         * lastUrl is set before the attempt, so it is recorded even if the launch fails; any
         * exception gives a toast and a false result.
         */
        private boolean launchExternalIntent(final Uri uri, final String scheme) {
            boolean launched = true;
            this.lastUrl = uri.toString();
            try {
                final Intent intent = IntentUtils.createIntent(uri, scheme);
                Custompage871539.this.startActivity(intent);
            }
            catch (Exception ex) {
                Toast.makeText(Custompage871539.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                launched = false;
            }
            return launched;
        }
        
        /**
         * Same pattern with an explicit action; a messageId of 0 means failure shows no toast.
         */
        private boolean startActivityForIntent(final String action, final Uri uri, final int messageId) {
            boolean started = true;
            this.lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                Custompage871539.this.startActivity(intent);
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Custompage871539.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                started = false;
            }
            return started;
        }
        
        /**
         * Returns true when the link is consumed here and false to let the WebView load it. App
         * links are checked first, then specific schemes, then the custom-scheme branch.
         */
        private boolean handleUrlLoading(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871539.this, uri)) {
                    Toast.makeText(Custompage871539.this.getApplicationContext(), Custompage871539.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links open the dialer with a DIAL intent, or show dialer_not_available when
                // nothing handles it.
                this.startActivityForIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With handleCustomSchemes on, sms links skip this branch and reach the generic
            // external branch instead.
            if (!Custompage871539.this.handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.startActivityForIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.startActivityForIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.startActivityForIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.startActivityForIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In this mode, web URIs are returned to the WebView and every other scheme is
            // converted and opened outside.
            if (Custompage871539.this.handleCustomSchemes) {
                String externalUrl = null;
                Uri externalUri = null;
                openExternal: {
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                    }
                    catch (Exception ex) {
                        // A failed conversion skips the opening step and goes to the failure
                        // report below.
                        break openExternal;
                    }
                    try {
                        try {
                            // If no activity is found, only a toast is shown, and the link still
                            // counts as consumed; any other exception from opening falls through
                            // to the report.
                            IntentUtils.openUrl(webView.getContext(), externalUrl);
                        }
                        catch (ActivityNotFoundException ex3) {
                            Toast.makeText(Custompage871539.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    catch (Exception ex2) {}
                }
                // The link could not be opened externally: report it to the user.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Custompage871539.this.getApplicationContext(), Custompage871539.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null) {
                    // A converted URI is reported in its converted form and recorded as lastUrl.
                    Toast.makeText(Custompage871539.this.getApplicationContext(), Custompage871539.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(externalUri) }), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                }
                else {
                    Toast.makeText(Custompage871539.this.getApplicationContext(), Custompage871539.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            // This exact URL is always left to the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // After a blank page, re-dispatch the previous link or reload it.
            if ("about:blank".equalsIgnoreCase(url)) {
                // For example, after lastUrl "tel:123", a blank page sends that link back through
                // the dialer branch; any other previous URL is simply loaded again.
                final Uri lastUri = Uri.parse(this.lastUrl);
                boolean dispatch = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    dispatch = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (dispatch) {
                    this.handleUrlLoading(webView, lastUri);
                }
                else {
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Ordinary links are recorded and left to the WebView.
            this.lastUrl = url;
            return false;
        }
        
        public final void onLoadResource(final WebView webView, final String url) {
        }
        
        public final void onPageFinished(final WebView webView, final String url) {
            Custompage871539.this.pageLoading = false;
            if (Custompage871539.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage871539.this.refreshItem);
            }
            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history on about:blank means that after an error page the back key
                // leaves the activity instead of stepping into earlier pages.
                webView.clearHistory();
            }
        }
        
        public final void onPageStarted(final WebView webView, final String currentUrl, final Bitmap bitmap) {
            // about:blank is skipped so refresh and Retry target the real page.
            if (!currentUrl.equals("about:blank")) {
                Custompage871539.this.currentUrl = currentUrl;
            }
            Custompage871539.this.pageLoading = true;
            Custompage871539.this.updateRefreshItem();
        }
        
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            // The older callback and the newer one below both funnel into the same dialog logic.
            this.showConnectionErrorDialog(webView, failingUrl);
        }
        
        @TargetApi(24)
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            this.showConnectionErrorDialog(webView, webResourceRequest.getUrl().toString());
        }
        
        public final boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail) {
            // The dead view is removed from its parent, destroyed and nulled; the other methods
            // check for null before using webView.
            if (Custompage871539.this.webView != null) {
                if (Custompage871539.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871539.this.webView.getParent()).removeView(Custompage871539.this.webView);
                }
                Custompage871539.this.webView.destroy();
                Custompage871539.this.webView = null;
            }
            // Returning true tells the WebView that the app handled the crash, so the process is
            // not killed.
            return true;
        }
        
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }
        
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            // The newer overload passes the request URL straight to the shared handler.
            return this.handleUrlLoading(webView, webResourceRequest.getUrl());
        }
        
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is consumed with nothing loaded.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return this.handleUrlLoading(webView, Uri.parse(url));
        }
    }
}

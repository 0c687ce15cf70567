/*
 * Shows one page in a WebView under a toolbar and sends the links that page follows through
 * PageViewClient, which either lets the WebView load a link or hands it to another app through an
 * Intent. onCreate configures the WebView, attaches PageChromeClient and PageViewClient, and picks
 * the first page from an intent extra, from saved state or from a configured URL. The clients and
 * the activity share state: lastUrl and pageLoading are written when a page starts and finishes,
 * and refresh and the retry dialog read them. A location prompt parks its callback in
 * pendingLocationCallback until onRequestPermissionsResult answers it. The lifecycle methods
 * pause, resume, save and destroy the WebView in step with the activity.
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

public class Custompage871535 extends AndromoActivity {
    int unusedIntMarker = -1;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs. Its action view is expanded while a
     * page loads and collapsed in onPageFinished, so every use checks it for null first.
     */
    MenuItem refreshItem;
    /**
     * Set in onCreate and reset to null when the render process dies or the activity is destroyed;
     * the lifecycle, key and menu handlers check it for null before use.
     */
    WebView webView;
    /**
     * Address of the last page whose load began, never about:blank, so the blank page shown after
     * an error does not overwrite the address that refresh and the retry dialog reload.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
     */
    private boolean resumed;
    private int pendingRequestCode = -1;
    /**
     * When false, sms and smsto links go straight to launchExternalUri, and any other link without
     * a special scheme stays in the WebView. When true, non-web links are converted and opened in
     * other apps. Nothing in this class assigns it.
     */
    private boolean externalOpenEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to start
     * the animation when the menu is built mid-load.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every location request from a page is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings in onCreate; the on-screen zoom buttons stay hidden
     * either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Origin and callback of a location prompt waiting on the permission dialog.
     * onRequestPermissionsResult invokes and clears them, and the cancel paths of the rationale
     * dialog invoke them as well.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Both location permissions are requested together with request code 1, which is the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Calls a public no-argument WebView method by name through reflection; onPause and onResume
     * use it. A missing method, or an exception thrown inside the method, is swallowed so the
     * lifecycle goes on. Nothing happens when webView is null.
     */
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Chrome client that answers storage quota requests and geolocation prompts; the byte
     * constructor only delegates to the private one.
     */
    final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        PageChromeClient(byte b) {
            this();
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, so an estimated 5 MB database gets a 10 MB
            // quota; the current quota and total quota passed in are ignored.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Four outcomes: the feature is off, so access is refused; both permissions are
            // already granted, so access is allowed; otherwise the callback is parked and the
            // permissions are requested, after an explanation dialog if the system says one is
            // due. The final false means the answer is not retained.
            if (Custompage871535.this.geolocationEnabled) {
                // Both fine and coarse location must be granted; a missing one of either leads to
                // a request.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871535.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871535.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // Stored before any dialog, so whichever path answers later, whether the
                    // dialog or the permission result, can reach the origin and callback.
                    Custompage871535.this.pendingLocationCallback = callback;
                    Custompage871535.this.pendingLocationOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871535.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871535.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String string = Custompage871535.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Declining answers the page at once, so it is not left waiting
                                // for a reply.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage871535.this.pendingLocationCallback.invoke(Custompage871535.this.pendingLocationOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 routes the outcome to
                                        // onRequestPermissionsResult, which answers the stored
                                        // callback.
                                        ActivityCompat.requestPermissions(Custompage871535.this, Custompage871535.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Back or a touch outside the dialog cancels it, and the cancel listener
                        // refuses access, so the page still gets a reply on that path.
                        new android.support.v7.app.AlertDialog.Builder(Custompage871535.this).setMessage(string).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Custompage871535.this.pendingLocationCallback.invoke(Custompage871535.this.pendingLocationOrigin, false, false);
                            }
                        }).create().show();
                        return;
                    }
                    // No explanation is due, so both permissions are requested directly, and the
                    // page waits until onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Custompage871535.this, locationPermissions, 1);
                } else {
                    // Both permissions are already held, so access is allowed without asking the
                    // user.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Navigation client: for each link it decides whether the WebView loads it or another app
     * opens it. It also tracks page start and finish for the refresh item, and turns load errors
     * of the current page into a retry dialog. currentUrl holds the last link it handled,
     * including links sent to other apps, so that a later about:blank can replay it.
     */
    final class PageViewClient extends WebViewClient {
        String currentUrl;

        private PageViewClient() {
            this.currentUrl = "";
        }

        PageViewClient(byte b) {
            this();
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // API 24 and later variant; both overloads end in handleUrlLoading.
            return handleUrlLoading(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // An empty or null URL is consumed, so the WebView does not navigate, and it is
            // recorded as currentUrl.
            if (url == null || url.equals("")) {
                this.currentUrl = url;
                return true;
            }
            return handleUrlLoading(webView, Uri.parse(url));
        }

        /**
         * Returns true when the link is dealt with here (an app launched, a toast shown or a
         * replay done) and false when the WebView should load it itself. The checks run in this
         * order: app links, tel, then, if sms links may pass, mailto, geo, market, vnd.youtube,
         * the external-open path, the asset directory, about:blank and ordinary loads.
         */
        private boolean handleUrlLoading(final WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are consumed even when opening fails; in that case a toast names the link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871535.this, uri)) {
                    Toast.makeText(Custompage871535.this.getApplicationContext(), Custompage871535.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links always go to the dialer and never to the WebView, whatever
                // externalOpenEnabled says. The uri is first rewritten through UriUtils.toDialUri
                // and IntentFactory.prepareUri.
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (Custompage871535.this.externalOpenEnabled || (!"sms".equals(scheme) && !"smsto".equals(scheme))) {
                // mailto, geo, market and vnd.youtube each open a VIEW intent with their own
                // failure message, and the link is consumed even if no app takes it.
                if ("mailto".equals(scheme)) {
                    launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Custompage871535.this.externalOpenEnabled) {
                    String externalUrl = null;
                    Uri externalUri = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.currentUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentUtils.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Custompage871535.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.currentUrl = externalUrl;
                        return true;
                    } catch (Exception e2) {
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(Custompage871535.this.getApplicationContext(), Custompage871535.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        } else if (externalUri != null) {
                            Toast.makeText(Custompage871535.this.getApplicationContext(), Custompage871535.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                            this.currentUrl = externalUrl;
                            return true;
                        } else {
                            Toast.makeText(Custompage871535.this.getApplicationContext(), Custompage871535.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        }
                        this.currentUrl = url;
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else {
                    // about:blank is never loaded through here. If the previous link had one of
                    // the schemes handed to other apps, that link is handled again; otherwise the
                    // previous URL is reloaded in the WebView. After a market: link, for example,
                    // the blank page opens the store intent again.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        Uri lastUri = Uri.parse(this.currentUrl);
                        String lastScheme = "";
                        if (lastUri != null) {
                            lastScheme = lastUri.getScheme();
                        }
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            handleUrlLoading(webView, lastUri);
                        } else {
                            webView.loadUrl(this.currentUrl);
                        }
                        return true;
                    }
                    // Any other link loads in the WebView and becomes the replay target for a
                    // later about:blank.
                    this.currentUrl = url;
                    return false;
                }
            } else {
                // sms or smsto with external opening off.
                launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
        }

        /**
         * Records the uri as currentUrl before launching, so a later about:blank replays it even
         * if the launch fails. Any launch error becomes a toast.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            this.currentUrl = uri.toString();
            try {
                Custompage871535.this.startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage871535.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts an activity for the given action and uri; on any exception it shows messageId as
         * a toast unless the id is 0. currentUrl is set first, as in launchExternalUri.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int messageId) {
            this.currentUrl = uri.toString();
            try {
                Custompage871535.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Custompage871535.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading flag and collapses the refresh action view, then flushes cookies
            // to storage.
            Custompage871535.this.pageLoading = false;
            if (Custompage871535.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage871535.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history here means the back key, which onKeyDown routes to goBack, finds no
            // earlier page behind the blank page that handleLoadError put in place.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // about:blank is skipped, so lastUrl keeps the failed page for retry and refresh.
            if (!url.equals("about:blank")) {
                Custompage871535.this.lastUrl = url;
            }
            Custompage871535.this.pageLoading = true;
            Custompage871535.this.startRefreshAnimation();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // Detaches and destroys the WebView whose renderer died and returns true, which tells
            // the system the app has dealt with the loss, so the app process is not killed. After
            // this webView is null, and the handlers that check for null do nothing.
            if (Custompage871535.this.webView != null) {
                if (Custompage871535.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871535.this.webView.getParent()).removeView(Custompage871535.this.webView);
                }
                Custompage871535.this.webView.destroy();
                Custompage871535.this.webView = null;
            }
            return true;
        }

        // When the current page fails to load, blank it and offer a retry dialog.
        private void handleLoadError(final WebView webView, String failingUrl) {
            // Errors for anything other than the page that last started, such as a failed
            // subresource reported by the newer callback, are ignored.
            if (Custompage871535.this.lastUrl == null || !Custompage871535.this.lastUrl.equals(failingUrl)) {
                return;
            }
            // The blank page replaces the error page. Because onPageStarted skips about:blank,
            // lastUrl still holds the failed address.
            webView.loadUrl("about:blank");
            // The dialog is built only while the activity is resumed and not finishing; otherwise
            // the page stays blank until the user refreshes.
            if (Custompage871535.this.resumed && !Custompage871535.this.isFinishing()) {
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage871535.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (Custompage871535.this.lastUrl != null) {
                            // Retry reloads lastUrl, the page that failed.
                            webView.loadUrl(Custompage871535.this.lastUrl);
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialogBuilder.create().show();
            }
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // Both error callbacks pass the failing URL as a string to handleLoadError.
            handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871535_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static ParentChecker, with the key "material".
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        // Order matters: the cookie sync manager is created before any page loads, and both
        // clients and all settings are applied before the first loadUrl or restoreState.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Custompage871535_activity_title);
        CookieSyncManager.createInstance(this);
        // findViewById returns null if the layout has no webView1, and the next line would then
        // throw.
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient((byte) 0));
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient((byte) 0));
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so package a.b gives
        // /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content compatibility mode and third-party cookies need API 21; older versions
        // keep the defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to an app that can view the URL with the reported MIME type; if
        // there is none, IntentUtils.openUrl gets the plain URL. The WebView saves nothing itself.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage871535.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Custompage871535.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent; the check below treats null like
            // an empty value.
            navigationPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("") || !isAssetPagePath(navigationPage)) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage871535_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Custompage871535".concat(String.valueOf(navigationPage)));
        }
        // onDelayedAdLoad repeats this same ad call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    /**
     * Refuses a path whose part before ? or # holds a .. segment once percent-decoded and with
     * backslashes turned into slashes. For example, /a/%2E%2E/b?x=1 is cut to /a/%2E%2E/b, decoded
     * to /a/../b and refused, while /a/b.html#top passes. Segments are trimmed, so " .. " is
     * refused too.
     */
    private static boolean isAssetPagePath(String path) {
        int end = path.length();
        // The earlier of ? and # ends the checked part; the query and the fragment themselves are
        // not checked.
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        if (query >= 0) {
            end = Math.min(end, query);
        }
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        String decoded = Uri.decode(path.substring(0, end)).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed could not expand the action view, so the
        // animation starts here.
        if (this.pageLoading) {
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
        // Destroyed before super.onDestroy and set to null, so callbacks that arrive later find no
        // WebView.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the default handling runs only when there is no
        // earlier page or the WebView is gone.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Reloads lastUrl rather than calling reload, so after an error has put about:blank in
            // the WebView the failed page is fetched again; reload is used only when no page has
            // started yet.
            if (this.lastUrl != null) {
                this.webView.loadUrl(this.lastUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and periodic cookie sync, and clears resumed so that handleLoadError
        // shows no dialog while paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or arriving when no prompt waits, go to the superclass.
        if (requestCode != 1 || this.pendingLocationCallback == null || this.pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only when the result array is non-empty and every entry is
        // PERMISSION_GRANTED. An empty array, as from an interrupted request, counts as denied.
        boolean granted = false;
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    granted = true;
                    break;
                } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    index++;
                }
            }
        }
        // Answers the page, then clears the stored pair, so a later result with code 1 goes to the
        // superclass instead of answering an old prompt.
        this.pendingLocationCallback.invoke(this.pendingLocationOrigin, granted, false);
        this.pendingLocationCallback = null;
        this.pendingLocationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView and cookie sync resume, and the error dialog is allowed
        // again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // onCreate restores this state only when no valid asset page arrives in the intent
            // extra.
            this.webView.saveState(bundle);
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

    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}

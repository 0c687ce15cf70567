/*
 * Hosts one WebView page inside the activity. onCreate configures the view and loads one of three
 * things: an asset path passed in the launching intent, the saved view state, or a default URL
 * from resources. Pause and resume are forwarded to the WebView, and cookie syncing starts and
 * stops with them. The view client sends each navigation through handleUrl, which keeps some URLs
 * in the WebView and hands others to outside apps. The page callbacks share the pageUrl and
 * loading fields with the refresh menu item. A location prompt from a page is answered at once, or
 * after a runtime permission request, with the pending callback held in fields until the result
 * arrives.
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

public class Custompage871547 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches to answer a pending page prompt.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by every instance and used only by isParentReachable with the key "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so startRefreshing and
     * onPageFinished check it first.
     */
    MenuItem refreshItem;
    int unusedCounter = -1;
    private int unusedValue = -1;
    /**
     * Last non-blank URL whose load started. Refresh and the retry dialog reload it, and
     * showRetryDialog compares failing URLs against it.
     */
    private String pageUrl;
    /**
     * externalLinks changes which branches handleUrl takes. resumed is true between onResume and
     * onPause, so error dialogs open only on a visible activity. loading stays true from page
     * start to page finish, so a menu created mid-load shows the refresh state at once.
     * zoomEnabled is read only in onCreate.
     */
    private boolean externalLinks = false, resumed, loading = false, geolocationEnabled = false, zoomEnabled = true;
    /**
     * Holds a location prompt while a permission request or rationale dialog is pending;
     * onRequestPermissionsResult answers it and clears both fields together.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, and any lookup or
     * invocation failure is ignored. Nothing happens once the view has been destroyed and the
     * field set to null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
			catch (NoSuchMethodException e) {
            }
			catch (IllegalAccessException e) {
            }
			catch (InvocationTargetException e) {
            }
        }

    }

    /**
     * Accepts a URL only if its path, after normalization, is unchanged and starts with the page's
     * asset folder. For example /android_asset/Custompage871547/../x normalizes to
     * /android_asset/x, which differs from the raw path, so it is rejected.
     */
    private static boolean isAssetUrl(String url) {
        String path = Uri.parse(url).getPath();
        // A URL with no path is rejected before any normalization.
        if (path == null) {
            return false;
        }
        try {
            // A URI built from the path alone only resolves its dot segments; a URISyntaxException
            // from building it is treated as rejection.
            String normalized = new java.net.URI(null, null, path, null).normalize().getPath();
            return normalized != null && normalized.equals(path) && normalized.startsWith("/android_asset/Custompage871547");
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }

    /**
     * Expands the refresh item's action view to show loading; does nothing before the options menu
     * has been created.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871547_activity_title);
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
        // The parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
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
        setToolbarTitle(R.string.Custompage871547_activity_title);
        // The sync manager instance has to exist before onResume and onPause call getInstance on
        // it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        // Geolocation is turned on only when the flag is set; the chrome client checks the same
        // flag before answering a prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go in the app's own databases directory, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies need API 21, so older devices keep the
        // defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag controls zoom gestures and the wide overview layout together; the on-screen
        // zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads open in an app that handles the URL and MIME type. If no such app exists, the
        // URL is handed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage871547.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Custompage871547.this.webView.getContext(), url);
                    return;
                }
            }
        });
        // Start page choice: a non-empty NAVIGATION_PAGE extra is appended to the asset folder
        // path. Otherwise saved state is restored, or on a fresh start the default URL from
        // resources is loaded.
        String savedUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and the next check treats that
            // like an empty value.
            savedUrl = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        if (savedUrl == null || savedUrl.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage871547_webview_content));
            }
        } else {
            String assetUrl = "file:///android_asset/Custompage871547".concat(savedUrl);
            if (isAssetUrl(assetUrl)) {
                webView.loadUrl(assetUrl);
            } else {
                webView.loadUrl(getString(R.string.Custompage871547_webview_content));
            }
        }
        // The ad layout is filled here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand or collapse this item's action view.
        refreshItem = menu.findItem(R.id.refresh);
        // A page may have started loading before the menu existed, so the loading state is applied
        // now.
        if (loading) {
            startRefreshing();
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
        // The view is destroyed and cleared before super.onDestroy; methods that touch it
        // afterwards rely on their null checks.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. It reaches the default handling only when
        // there is no history or the view is gone.
        if (keyCode != KeyEvent.KEYCODE_BACK || webView == null || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Refresh loads the last started non-blank URL, which also recovers from the blank page
        // shown after an error; with no recorded URL the current page is reloaded.
        if (webView != null) {
            if (pageUrl != null) {
                webView.loadUrl(pageUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through the reflective helper and cookie syncing stops. resumed
        // becomes false, so no retry dialog opens while the activity is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1, and only while a page prompt is pending; every other result
        // goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;
            // Access is granted only if every result equals 0, which is PERMISSION_GRANTED. An
            // empty result array, as from an interrupted request, counts as denied.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != 0) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The final false means the answer is not remembered for the origin. Clearing both
            // fields stops a later result from answering the same prompt twice.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and the cookie syncing that onPause stopped.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (webView != null) {
            // Saves the back-forward history so onCreate can restore it when no navigation extra
            // is given.
            webView.saveState(state);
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
     * Chrome client that answers storage quota requests and location prompts from pages.
     */
    final class CustomWebChromeClient extends WebChromeClient {
        CustomWebChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page's database runs out of space, the quota becomes twice the estimated
            // size. For example, an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the prompt is denied at once by the final call below.
            if (Custompage871547.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871547.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871547.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the origin is allowed at once without
                    // being remembered.
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored so the permission result, or the dialog buttons, can answer this prompt
                // later.
                Custompage871547.this.geoCallback = callback;
                Custompage871547.this.geoOrigin = origin;
                // If the system suggests explaining either permission, a dialog shows the
                // explanation before any request is made; otherwise the permissions are requested
                // directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871547.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871547.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String msg = Custompage871547.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                // Both buttons share this listener, so Cancel denies the origin.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage871547.this.geoCallback.invoke(Custompage871547.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The result comes back in onRequestPermissionsResult under
                                    // code 1.
                                    ActivityCompat.requestPermissions(Custompage871547.this, Custompage871547.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog with back or an outside tap also denies the
                            // origin.
                            Custompage871547.this.geoCallback.invoke(Custompage871547.this.geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage871547.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Custompage871547.this, locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * View client that decides where each navigation goes and tracks load progress and errors.
     */
    final class CustomWebViewClient extends WebViewClient {
        /**
         * Most recent link handled or loaded, starting empty. launchIntent and launchAction set it
         * before starting their activity, and navigating to about:blank replays it.
         */
        String lastUrl = "";

        CustomWebViewClient() {
        }

        private void showRetryDialog(final WebView view, String failingUrl) {
            // Only a failure of the current main page is handled; failures whose URL differs from
            // pageUrl, such as subresources, are ignored.
            if (Custompage871547.this.pageUrl != null && Custompage871547.this.pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog appears only while the activity is visible and not finishing;
                // otherwise just the blank page remains.
                if (Custompage871547.this.resumed && !Custompage871547.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871547.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Custompage871547.this.pageUrl != null) {
                                view.loadUrl(Custompage871547.this.pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before launching, so a later about:blank can replay it. Any failure to
         * build or start the intent shows a toast and returns false.
         */
        private boolean launchIntent(Uri uri, String nameToShow) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, nameToShow);
                Custompage871547.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage871547.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself, and false to let it load.
         * Branches are tested in order, so app links and the tel, mailto, geo, market and
         * vnd.youtube schemes are handled the same way whatever externalLinks is set to.
         */
        private boolean handleUrl(WebView view, Uri targetUri) {
            // Holds the scheme, which is null for a URI without one; the literal-first equals
            // calls then simply match nothing.
            String url = targetUri.getScheme();
            String uriString = targetUri.toString();
            if (UriUtils.isAppLink(targetUri)) {
                if (!IntentUtils.openAppLink(Custompage871547.this, targetUri)) {
                    Toast.makeText(Custompage871547.this.getApplicationContext(), Custompage871547.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(targetUri)}), Toast.LENGTH_SHORT).show();
                }
                // The link counts as handled even when opening it failed, so the WebView never
                // loads it.
                this.lastUrl = targetUri.toString();
                return true;
            } else if ("tel".equals(url)) {
                Uri telUrl = IntentFactory.prepareUri(UriUtils.toDialUri(targetUri), 5432);
                launchAction("android.intent.action.DIAL", telUrl, R.string.dialer_not_available);
                return true;
            } else if (!Custompage871547.this.externalLinks && ("sms".equals(url) || "smsto".equals(url))) {
                Uri smsUrl = IntentFactory.prepareUri(targetUri, 5432);
                launchIntent(smsUrl, url);
                return true;
            } else if ("mailto".equals(url)) {
                launchAction("android.intent.action.VIEW", IntentFactory.prepareUri(targetUri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(url)) {
                launchAction("android.intent.action.VIEW", IntentFactory.prepareUri(targetUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(url)) {
                launchAction("android.intent.action.VIEW", IntentFactory.prepareUri(targetUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(url)) {
                launchAction("android.intent.action.VIEW", IntentFactory.prepareUri(targetUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Custompage871547.this.externalLinks) {
                Uri youTubeUrl = null;
                String fallbackUrl = null;
                try {
                    if (UriUtils.isWebUri(targetUri)) {
                        this.lastUrl = uriString;
                        return false;
                    }
                    youTubeUrl = IntentFactory.toExternalUri(targetUri);
                    fallbackUrl = youTubeUrl.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage871547.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(targetUri)) {
                        Toast.makeText(Custompage871547.this.getApplicationContext(), Custompage871547.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(targetUri))}), Toast.LENGTH_SHORT).show();
                    } else if (youTubeUrl != null) {
                        Toast.makeText(Custompage871547.this.getApplicationContext(), Custompage871547.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(youTubeUrl)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fallbackUrl;
                        return true;
                    } else {
                        Toast.makeText(Custompage871547.this.getApplicationContext(), Custompage871547.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(targetUri)}), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = uriString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // Going back to the blank error page replays the last handled link
                Uri previousUri = Uri.parse(this.lastUrl);
                // Schemes in this list go back through handleUrl, so they are sent to their app
                // again; any other lastUrl is loaded straight into the view. For example, an https
                // lastUrl is reloaded as a page, while a geo lastUrl is handed back to handleUrl.
                boolean isInternalAppUrl = false;
                if (previousUri != null) {
                    String urlScheme = previousUri.getScheme();
                    if ("andromo".equals(urlScheme) || "tel".equals(urlScheme) || "mailto".equals(urlScheme) || "geo".equals(urlScheme) || "market".equals(urlScheme) || "vnd.youtube".equals(urlScheme) || "sms".equals(urlScheme) || "smsto".equals(urlScheme)) {
                        isInternalAppUrl = true;
                    }
                }
                if (isInternalAppUrl) {
                    handleUrl(view, previousUri);
                    return true;
                }
                view.loadUrl(this.lastUrl);
                return true;
            } else {
                // Any other URL is recorded and loaded by the WebView itself.
                this.lastUrl = uriString;
                return false;
            }
        }

        /**
         * Like launchIntent, but builds a plain intent from an action and a URI; a message id of
         * zero suppresses the failure toast.
         */
        private boolean launchAction(String intentAction, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                Custompage871547.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Custompage871547.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state set in onPageStarted and collapses the refresh action view,
            // then syncs cookies.
            Custompage871547.this.loading = false;
            if (Custompage871547.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage871547.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // After an error swaps in about:blank, history is cleared, so canGoBack turns false
            // and the back key reaches the activity's default handling.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so after an error pageUrl still holds the failed URL
            // for Retry and refresh.
            if (!url.equals("about:blank")) {
                Custompage871547.this.pageUrl = url;
            }
            Custompage871547.this.loading = true;
            Custompage871547.this.startRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The API 24 form is mapped onto the older callback using the request URL, so both
            // error paths reach showRetryDialog and its pageUrl check.
            onReceivedError(view, error.getErrorCode(), null, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Detaches and destroys the dead view and clears the field. Returning true tells the
            // system the crash was handled, so the app process is not killed; later callers rely
            // on their null checks.
            if (Custompage871547.this.webView != null) {
                if (Custompage871547.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871547.this.webView.getParent()).removeView(Custompage871547.this.webView);
                }
                Custompage871547.this.webView.destroy();
                Custompage871547.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route through handleUrl; this form gets the Uri straight from the
            // request.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as it is and blocked rather than loaded.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
    }
}

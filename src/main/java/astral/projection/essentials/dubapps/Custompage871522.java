/*
 * Hosts one WebView screen. onCreate sets up the view, installs a chrome client and a view client,
 * and picks what to show: an asset page named by an intent extra, the saved WebView state, or a
 * default URL from resources. PageViewClient sends each navigation through handleUrlOverride,
 * which hands action schemes to other apps through intents and records lastUrl so that a later
 * about:blank load can replay it. Page start and finish toggle pageLoading and the refresh item's
 * action view, and keep pageUrl for refresh and retry. Location prompts from pages park their
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers request code 1.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * A Webview Activity
 */
public class Custompage871522 extends AndromoActivity {
    /**
     * Static, so every instance shares one checker; isParentReachable is the only caller here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved, so onCreate asks AdSlotResolver only on the first pass.
     */
    int adSlotId = -1;
    private int savedIndex = -1;
    /**
     * While false, handleUrlOverride sends sms and smsto links through openUriWithIntent and skips
     * the branch that opens any non-web scheme externally.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built in the middle of a load still shows the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * The last URL a load started with, other than about:blank; refresh reloads it, and
     * showRetryDialog reacts only to errors on this URL.
     */
    private String pageUrl;
    /**
     * While false, onCreate leaves WebView geolocation off and PageChromeClient denies each prompt
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Holds a pending location prompt while the runtime permission request is open;
     * onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are asked for together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Backslashes become slashes before parsing, so either separator splits segments, and any
     * segment that trims to ".." rejects the path. Example: navPage "/../x.html" gives segments
     * android_asset, Custompage871522, "..", x.html, so the check returns false.
     */
    private static boolean staysInAssetFolder(String url) {
        for (String segment : Uri.parse(url.replace('\\', '/')).getPathSegments()) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it on the current view. A
     * missing method, an access error, or an exception thrown inside it is swallowed, so the
     * lifecycle callbacks carry on regardless. Nothing happens once webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException
                    | IllegalAccessException
                    | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Loading is shown by expanding the refresh item's action view, and onPageFinished collapses
     * it. Before the menu exists refreshItem is null, and onCreateOptionsMenu catches up from
     * pageLoading.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871522_activity_title);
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

    /**
     * Passes this activity and the "material" key to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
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

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved only on the first creation, while the slot is still -1.
        if (adSlotId == -1) {
            adSlotId = AdSlotResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage871522_activity_title);

        // The instance is created here because onPause, onResume and onPageFinished later call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        // JavaScript, pop-up windows, DOM storage and the database are enabled so that
        // script-driven pages work inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From API 21, compatibility mode lets HTTPS pages load some HTTP subresources, and
        // third-party cookies have to be allowed for each WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            // noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Hides the on-screen zoom buttons, while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that views the given MIME type; if none is found,
        // IntentUtils.openUrl gets the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String navPage = "";

        Intent intent = this.getIntent();

        if (intent != null) {
            navPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")
                && staysInAssetFolder("file:///android_asset/Custompage871522" + navPage)) {
            String url = "file:///android_asset/Custompage871522" + navPage;

            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage871522_webview_content));
        }

        // The content ad is requested after the page load has begun; onDelayedAdLoad repeats the
        // same call.
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adHolder, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that page callbacks can expand and collapse the refresh animation.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adHolder, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Destroyed and set to null, so later lifecycle, key and menu calls see null and skip
            // the view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history; the activity handles the key only when no
        // earlier page is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled here; every other item goes to the superclass.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }

        if (webView != null) {
            // Loading pageUrl instead of calling reload() fetches the real page again after an
            // error has replaced it with about:blank; reload() is used only when no page has
            // started yet.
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
        invokeWebViewMethod("onPause");

        // Stopped here and started again in onResume, so cookie syncing runs only while the
        // activity is in the foreground.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a pending prompt with request code 1. Every result must be granted, and an
        // empty result array, as from an interrupted request, counts as a denial. The third
        // argument false means WebView does not retain the decision.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;

            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            geoCallback.invoke(geoOrigin, granted, false);

            // Cleared so that a later result with code 1 cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (webView != null) {
            // Writes the back/forward list into the same bundle that onCreate restores when no
            // navigation extra is given.
            webView.saveState(savedInstanceState);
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
     * Answers storage-quota and location prompts from pages.
     */
    final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a quota of
            // 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both permissions are already granted, the origin is allowed at once and the
                // decision is not retained.
                if (ContextCompat.checkSelfPermission(Custompage871522.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage871522.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that onRequestPermissionsResult or the dialog below can answer the
                    // prompt later.
                    Custompage871522.this.geoCallback = callback;
                    Custompage871522.this.geoOrigin = origin;

                    // With no rationale needed, the permissions are requested directly. Otherwise
                    // an explanation dialog comes first: OK requests them, while Cancel or
                    // dismissing the dialog denies the origin.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871522.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871522.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage871522.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener permissionClicked = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871522.this, locationPermissions, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        Custompage871522.this.geoCallback.invoke(Custompage871522.this.geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Custompage871522.this.geoCallback.invoke(Custompage871522.this.geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder dlgLocationPermission = new AlertDialog.Builder(Custompage871522.this).setMessage(message).setPositiveButton(android.R.string.ok, permissionClicked).setNegativeButton(android.R.string.cancel, permissionClicked).setOnCancelListener(cancelListener);

                        // Show dialog
                        AlertDialog uncPermissionDialog = dlgLocationPermission.create();
                        uncPermissionDialog.show();
                    }
                }
            } else {
                // Geolocation is switched off for this page, so the origin is denied without
                // asking.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides which navigations stay in the WebView and which go to other apps, and reports load
     * progress and errors to the activity.
     */
    final class PageViewClient extends WebViewClient {
        /**
         * The last URL that was handed off or allowed to load; an about:blank navigation replays
         * it.
         */
        String lastUrl = "";

        private void showRetryDialog(final WebView view, final String url) {
            // Only an error on the current pageUrl counts, so failed subresources with other URLs
            // are ignored. The page is replaced with about:blank, and since onPageStarted skips
            // blank pages, pageUrl still holds the failed page for Retry.
            if (pageUrl != null && pageUrl.equals(url)) {
                view.loadUrl("about:blank");

                // Skipped while paused or finishing, so no window is shown on an activity that is
                // not visible.
                if (resumed && !isFinishing()) {

                    AlertDialog.Builder retryDialogBuilder = new AlertDialog.Builder(Custompage871522.this);
                    retryDialogBuilder.setTitle("No Internet connection");
                    retryDialogBuilder.setMessage("Please check your connection and try again.");
                    retryDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    retryDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog retryDialog = retryDialogBuilder.create();
                    retryDialog.show();
                }
            }
        }

        /**
         * Records lastUrl before trying. Any exception from building or starting the intent shows
         * a toast and returns false.
         */
        private boolean openUriWithIntent(Uri uri, String action) {
            lastUrl = uri.toString();

            try {
                Intent aIntent = IntentUtils.createIntent(uri, action);
                startActivity(aIntent);

                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the navigation was taken over, so the WebView does not load it, and
         * false to let it load. Checks run in order: app links, tel, sms and smsto, mailto, geo,
         * market, vnd.youtube, then the external branch, the webkit asset URL and about:blank.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage871522.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and opened with ACTION_DIAL, so the dialer
                // opens with the number instead of placing a call.
                Uri newUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);

                return true;
            } else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri newUri = IntentFactory.prepareUri(uri, 5432);
                openUriWithIntent(newUri, scheme);

                return true;
            } else if ("mailto".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);

                return true;
            } else if ("geo".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);

                return true;
            } else if ("market".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);

                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);

                return true;
            } else if (externalSchemesEnabled) {
                Uri newUri = null;
                String newUrl = null;

                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                boolean actionUri = false;
                Uri lastUri = Uri.parse(lastUrl);

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    actionUri = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (actionUri) {
                    handleUrlOverride(view, lastUri);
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
         * Records lastUrl before trying, and on any exception shows failureMsgId unless it is 0;
         * callers here ignore the return value.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int failureMsgId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                if (failureMsgId != 0) {
                    Toast.makeText(getApplicationContext(), failureMsgId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Collapses the refresh animation and flushes cookies to storage. After a blank page,
            // history is cleared so that Back cannot return to the blank page left by an error.
            pageLoading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // About:blank is skipped so that pageUrl keeps the failed page for refresh and Retry.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            pageLoading = true;
            startRefreshAnimation();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            // Older error callback; it routes to the same retry handling as the request-based
            // overload.
            showRetryDialog(view, url);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Uses the request URL, so only failures of the main page's URL match pageUrl in
            // showRetryDialog.
            showRetryDialog(view, request.getUrl().toString());
        }

        @TargetApi(26)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // THIS PREVENTS THE APP FROM CRASHING
            if (webView != null) {
                // The view is detached, destroyed and set to null, so lifecycle and menu paths
                // skip it afterwards; returning true reports that the app has handled the lost
                // renderer.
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

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share handleUrlOverride, so the routing rules are the same on every
            // API level.
            return handleUrlOverride(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }
    }
}

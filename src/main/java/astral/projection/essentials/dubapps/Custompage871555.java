/*
 * Shows a web page in a WebView: a bundled asset page named by an intent extra, the saved WebView
 * state, or a configured default URL, in that order of priority. The nested chrome client answers
 * storage quota and geolocation prompts, parking a pending location prompt in geoCallback and
 * geoOrigin until onRequestPermissionsResult can answer it. The nested view client routes each
 * navigation by scheme to dialer, messaging, mail, map, store or video apps, or lets the WebView
 * load it, and remembers the last URL it handled. Page start and finish callbacks share the
 * loading flag and currentUrl with the refresh menu item, and load failures show a retry dialog.
 * Lifecycle methods forward pause and resume to the WebView and cookie syncing.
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
import java.lang.reflect.Method;

public class Custompage871555 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, the only code
     * onRequestPermissionsResult treats as a geolocation answer.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared by all instances; isParentReachable asks it about the parent screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last page URL that started loading, other than about:blank; refresh reloads it, and
     * showErrorDialog reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog is shown only while this holds.
     */
    private boolean resumed;
    int lastRequestCode = -1;
    private int savedRequestCode = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * While false, sms and smsto links go through openExternalIntent and the general external-app
     * branch of handleUrl is skipped.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still start the refresh animation.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and the prompt handler; while false every page
     * request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt held while a permission request or rationale dialog is
     * outstanding; onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;




    /**
     * Looks up a public no-argument WebView method by name and calls it reflectively; a missing
     * method or a failure inside the call is swallowed, so the call does nothing when the method
     * is absent or webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            Method m;
            try {
                m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view as the loading indicator; does nothing until
     * onCreateOptionsMenu has stored refreshItem.
     */
    protected final void startLoadingAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage871555_activity_title);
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
        // Reachability of the parent screen is decided by the shared checker for the "material"
        // style.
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
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Custompage871555_activity_title);

        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        // Both clients are inner classes, so they read and write this activity's fields such as
        // currentUrl, loading and the pending geolocation callback.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go under the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);


        // Mixed-content mode and third-party cookie acceptance exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden; whether pinch zoom works depends on zoomEnabled in
        // the lines around this one.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; if none
        // exists, the URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimetype,
                        long contentLength) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(url), mimetype);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        IntentUtils.openUrl(webView.getContext(), url );
                    }
                }

        });

        Intent myIntent = getIntent();
        String location = "";
        if (myIntent != null) {
            location = myIntent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }
        if ((location != null) && (!location.equals(""))) {
            String path = "file:///android_asset/Custompage871555" + location;
            webView.loadUrl(path);
        } else {
            if (savedInstanceState != null) {
                // Restores the history and page written by onSaveInstanceState, so a recreated
                // activity does not reload the default URL.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage871555_webview_content));
            }
        }

        // Loads an ad into the content ad container with no fixed position; onDelayedAdLoad
        // repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so startLoadingAnimation and onPageFinished can expand and collapse the item's
        // action view.
        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the animation is started now.
        if (loading) startLoadingAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        // Destroying the WebView and nulling the field makes later callbacks such as
        // invokeWebViewMethod, onKeyDown and refresh see null and skip their work.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history, and falls back to the activity only
        // when there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.refresh) {
            if (webView != null) {
                // Reloading currentUrl rather than calling reload() matters after an error: the
                // view then shows about:blank, but currentUrl still holds the failed address, so
                // refresh retries that page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is not in the foreground.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 1 with a pending prompt are handled here; anything else
        // goes to the parent class.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            return;
        }
        // Granted only if there is at least one result and every result is granted, so [GRANTED,
        // DENIED] gives false, and an empty array, as from an interrupted request, also gives
        // false.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The final false tells the WebView not to remember this decision for the origin.
        geoCallback.invoke(geoOrigin, granted, false);
        geoCallback = null;
        geoOrigin = null;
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
        // Stores the WebView history in the bundle so onCreate can restore it.
        if (webView != null) webView.saveState(outState);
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
     * Handles storage quota requests and geolocation prompts for pages in the WebView.
     */
    final class CustomWebChromeClient extends WebChromeClient {

        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a page estimating 5 MB is given a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The page is allowed immediately only when both fine and coarse location are
                // already granted.
                if ((ContextCompat.checkSelfPermission(Custompage871555.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Custompage871555.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so onRequestPermissionsResult or the dialog buttons can answer the
                    // page later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // check if we need to show a popup dialog
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871555.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage871555.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // OK asks for the permissions, which ends in onRequestPermissionsResult;
                        // Cancel or dismissing the dialog denies the page at once.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871555.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface. OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871555.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

                    } else {
                        // No rationale is needed, so the system permission request is made
                        // directly, with the result arriving in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Custompage871555.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation disabled for this app
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and maps
     * page start, finish and error events onto the loading indicator and the error dialog.
     */
    final class CustomWebViewClient extends WebViewClient {


        /**
         * Last URL handled or attempted; when the view later reaches about:blank, handleUrl uses
         * it to retry an app launch or reload the page.
         */
        String lastUrl = "";

        /**
         * Returns true only if startActivity succeeded; any exception shows the given message,
         * unless it is 0, and returns false. lastUrl is set before the attempt either way.
         */
        private boolean launchIntent(final String action, final Uri uri, final int errorMessage) {
            boolean returnValue = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                returnValue = true;
            } catch (final Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return returnValue;

        }

        /**
         * Like launchIntent, but the intent is built by IntentUtils from the URI and the scheme
         * text, and failure always shows the same no-app message.
         */
        private boolean openExternalIntent(final Uri uri, final String errorMessageSubstring) {
            boolean returnValue = false;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, errorMessageSubstring);
                startActivity(intent);
                returnValue = true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return returnValue;
        }

        /**
         * Returns true when the URL has been dealt with here and the WebView must not load it, and
         * false to let the WebView load it; the branches are tried in order, so app links win over
         * every scheme check.
         */
        private boolean handleUrl(WebView view , final Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                boolean opened = IntentUtils.openAppLink(Custompage871555.this, uri);
                if (!opened) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return(true);
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                this.launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW,IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                // Most webViews cannot handle urls that are not http/https, we may be able to open the link in another app
                Uri intentUri = null;
                try {
                    // Web URIs return false so the WebView loads them itself; any other scheme is
                    // converted and passed to an outside app.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        return(false);
                    } else {
                        intentUri = IntentFactory.toExternalUri(uri);
                        uriString = intentUri.toString();
                    }
                    try {
                        IntentUtils.openUrl(view.getContext(), uriString );
                    } catch (ActivityNotFoundException ae) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return(true);
                } catch (Exception e) {
                    // A failure is still reported as handled, except that a web URI falls through
                    // to the shared return, which is also true; the message names the converted
                    // URI when conversion got that far.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return(true);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return(true);
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // The bundled webkit asset page is left to the WebView to load.
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean retryIntent = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        retryIntent = true;
                    }
                }
                if (retryIntent) {
                    // The retried URI has a non-blank scheme, so this call cannot land in this
                    // branch again.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Any other URL, such as an ordinary web page while the external handler is off,
                // is recorded and loaded by the WebView.
                lastUrl = uriString;
                return false;
            }
        }


        private void showErrorDialog(final WebView view, String failingUrl) {
            // If we're trying to load things that are not the current URL, something
            // else is loading, so ignore the error.
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                // Replaces the error page with a blank one; onPageStarted ignores about:blank, so
                // currentUrl keeps the failed address for Retry.
                view.loadUrl("about:blank");

                // The dialog is shown only while the activity is in the foreground and not
                // finishing.
                if (resumed && (!isFinishing())) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Custompage871555.this);
                    dialog.setTitle("No Internet connection");

                    dialog.setMessage("Please check your connection and try again.");

                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry reloads whatever currentUrl holds when the button is pressed.
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    });

                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }
        }

        public CustomWebViewClient() {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String pageUrl) {
            // Clears the loading flag, collapses the refresh indicator and pushes cookies to
            // storage when each page finishes.
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            if (pageUrl.equals("about:blank")) {
                // Clear history so that the back button will work as expected
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps pointing at the real page for
            // refresh and the error dialog.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startLoadingAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // The older error callback and the API 23 one below both use only the failing URL,
            // passed to showErrorDialog.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request,  WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The webview has crashed, need to start over
            if (webView != null) {
                // The dead view is removed from its parent and destroyed, and nulling the field
                // makes the other methods skip their WebView work.
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }
            // Returning true tells the system the app has handled the renderer loss, so the app
            // process is not killed.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
           // The request-based overload used on newer platforms; both overloads go through
           // handleUrl.
           final Uri uri = request.getUrl();
           return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed instead of loaded, and lastUrl records it as given.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }
}

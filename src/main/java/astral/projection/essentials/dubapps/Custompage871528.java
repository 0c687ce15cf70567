/*
 * Hosts one web page in a WebView and ties it to the activity's lifecycle, options menu, Back key
 * and ad slot. onCreate configures the view, installs WebClient and ChromeClient, then loads a
 * page chosen from an intent extra, saved state or a string resource. WebClient routes each
 * navigation through handleUrl, which either lets the WebView load the URL or hands it to another
 * app by Intent. WebClient also keeps the pageLoading and currentUrl fields that the refresh item,
 * spinner and error dialog read. ChromeClient stores a pending location prompt in locationCallback
 * and locationOrigin, and onRequestPermissionsResult answers it later under request code 1.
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

public class Custompage871528 extends AndromoActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult allows the web page
     * location only if every entry in the result is granted.
     */
    private static String locationPermissions[] = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate asks AdSlotResolver only while the field still holds -1,
     * so a value already set is kept.
     */
    int adConfig = -1;

    WebView webView;
    MenuItem refreshItem;

    /**
     * URL of the last page load that was not about:blank. Refresh and the retry dialog load it
     * again, and showConnectionErrorDialog compares it with a failing URL to tell main-page errors
     * from subresource errors.
     */
    private String currentUrl;
    private int requestCode = -1;
    /**
     * When true, sms and smsto links skip their own handler and go to the generic external-scheme
     * branch of handleUrl, and schemes that no branch recognizes are opened outside the WebView.
     */
    private boolean handleUnknownSchemes = false;
    /**
     * True between onPageStarted and onPageFinished, so that onCreateOptionsMenu can restart the
     * spinner if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while it is
     * set.
     */
    private boolean resumed;
    /**
     * Location prompt waiting for the runtime permission result, paired with locationOrigin;
     * onRequestPermissionsResult answers it and clears both fields so the same prompt is not
     * answered twice.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing or
     * inaccessible method, or an exception thrown by the call, is swallowed, so the call just has
     * no effect. Nothing happens while webView is null, as after onDestroy or a render-process
     * loss.
     */
    private void callWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {}
        }
    }

    protected final void startRefreshAnimation() {
        // Start the spinning refresh circle
        if (refreshItem != null) {
            // Expanding the action view shows the refresh item's spinning view; onPageFinished
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage871528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Custom Page"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return this.reachabilityChecker.isReachable(this, "material");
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

        // Only a value still unset is resolved here, so a configuration that is already present is
        // not recomputed.
        if (this.adConfig == -1) {
            this.adConfig = AdSlotResolver.resolve(this);
        }
        
        setToolbarTitle(R.string.Custompage871528_activity_title);

        // Must be created before onResume and onPause call CookieSyncManager.getInstance() to
        // start and stop syncing.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        // Handle database quota and geolocation prompts
        webView.setWebChromeClient(new ChromeClient());
        // Location stays off unless the flag is set; ChromeClient also denies every prompt
        // outright while the flag is false.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Check URL's before you try to load them
        webView.setWebViewClient(new WebClient());

        // Enable Javascript support
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable HTML5 local web app storage
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go in the app's private data directory, built from the package name, for
        // example "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Enable HTTPS when apps mix HTTPS and HTTP content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These calls exist only from API 21. Compatibility mode lets a secure page load some
            // insecure subresources, and third-party cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // SDK_INT > 7 means API 8 and later, the first level where setPluginState exists.
        if (Build.VERSION.SDK_INT > 7) {
            // Enable plugins like Flash
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable the zoom level buttons.
        // Do not show the zoom buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);

        // Enable HTML5 support for zooming
        webView.getSettings().setSupportZoom(zoomEnabled);
        // A wide viewport together with overview mode lays the page out at its declared width and
        // starts zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The code to enable the default browser
        webView.setDownloadListener(new DownloadListener() {

            // Downloads are handed to another app with ACTION_VIEW, the URL and its MIME type. If
            // no app accepts that pair, IntentUtils.openUrl is tried with the bare URL.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Setup the Intent
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Custompage871528.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Custompage871528.this.webView.getContext(), url);
                }

            }
        });

        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which is why the check below
            // tests for null before testing for an empty string.
            page = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
        }

        // Load webpage based on drawer link clicked
        if (page != null && !page.equals("")) {

            // Clicked from the drawer
            String filename = "file:///android_asset/Custompage871528" + page;
            webView.loadUrl(filename);

        } else if (savedInstanceState != null) {

            // Coming back from an orientation change
            webView.restoreState(savedInstanceState);

        } else {

            // Default page shown from desktop/store icon
            webView.loadUrl(this.getString(R.string.Custompage871528_webview_content));
        }

        // Load the ads
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the same ad container that onDelayedAdLoad fills again later.
        AdLoader.loadAd(this, ad, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a load has already begun, so the spinner is started here
        // when pageLoading says a load is under way.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // Reloads the ad into the same container that onCreate used.
        AdLoader.loadAd(this, ad, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        // Destroying the view releases it, and nulling the field makes the refresh item, the Back
        // key, saveState and callWebViewMethod skip it from then on.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Respond to the Back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Back moves through the WebView history first; the activity sees the key only when
            // there is no earlier page.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // Reload the page
                if (this.webView != null) {
                    // currentUrl is preferred over reload(), so after an error replaced the page
                    // with about:blank the refresh returns to the real page instead of reloading
                    // the blank one.
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else
                    {    this.webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the onResume call in onResume and pauses the WebView by reflection; cookie
        // syncing stops while the activity is in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code that ChromeClient uses. The result is handled here only while
        // a location prompt is still waiting; any other result goes to the base class.
        if (reqCode == 1 && this.locationCallback != null && this.locationOrigin != null) {

            boolean granted = true;

            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise one denial is enough, so {GRANTED, DENIED} gives false.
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

            // The third argument, false, tells the WebView not to retain the decision, so the page
            // asks again on its next request.
            this.locationCallback.invoke(this.locationOrigin, granted, false);
            this.locationCallback = null;
            this.locationOrigin = null;
        } else {

            super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the WebView state if you rotate the device
        if (webView != null) {
            // onCreate restores this state with restoreState when the activity is recreated
            // without a page extra.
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
        setContentView(R.layout.webview_main);
    }

    /**
     * Keeps the activity's loading state and currentUrl up to date, shows the error dialog, and
     * decides for each navigation, through handleUrl, whether the WebView loads it itself.
     */
    final class WebClient extends WebViewClient {

        // Keep track of the last link
        String lastUri = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state and collapses the spinner that onPageStarted expanded;
            // cookies are synced after each finished page.
            Custompage871528.this.pageLoading = false;
            if (Custompage871528.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage871528.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clear the history so that "about:blank" is not part of it
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps naming the real page after
            // showConnectionErrorDialog swaps in a blank one.
            if (!url.equals("about:blank")) {
                Custompage871528.this.currentUrl = url;
            }
            Custompage871528.this.pageLoading = true;
            Custompage871528.this.startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback; it passes the failing URL to the same dialog logic as the newer
            // overload.
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            error.getErrorCode();

            // This overload also fires for subresources; showConnectionErrorDialog ignores those
            // by comparing the URL with currentUrl.
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        private void showConnectionErrorDialog(final WebView view, String failingUrl) {

            if (Custompage871528.this.currentUrl != null && Custompage871528.this.currentUrl.equals(failingUrl)) {

                // Stops cycling blank screen, resets the browser history
                view.loadUrl("about:blank");

                // Only show the dialog while the activity is resumed and not finishing
                if (Custompage871528.this.resumed && !Custompage871528.this.isFinishing()) {

                    // Display a helpful dialog

                    AlertDialog.Builder dialog = new AlertDialog.Builder(Custompage871528.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reload the page
                            if (Custompage871528.this.currentUrl != null) {
                                // currentUrl still names the failed page here, because
                                // onPageStarted did not overwrite it with about:blank.
                                view.loadUrl(Custompage871528.this.currentUrl);
                            }
                        }
                    });

                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.create().show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // This is called when the WebView's render process was killed.
            // A WebView isn't usable once the render process is gone, so it is
            // destroyed and the reference to it is cleared.

            if (Custompage871528.this.webView != null) {
                // The dead view is removed from its parent before it is destroyed. After the field
                // is nulled, the lifecycle methods, the Back key and refresh all skip it.
                if (Custompage871528.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) Custompage871528.this.webView.getParent()).removeView(Custompage871528.this.webView);
                }
                Custompage871528.this.webView.destroy();
                Custompage871528.this.webView = null;
            }

            // Return true to prevent the app from crashing
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);

        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            Uri uri = request.getUrl();
            // Both overloads share handleUrl. Returning true stops the WebView from loading the
            // URL itself, and false lets it load.
            return this.handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if ((url != null) && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrl(view, uri);

            } else {
                // Records the empty or null URL as the last link even though nothing is loaded for
                // it.
                this.lastUri = url;

                // For empty or null URIs, we ignore them and return true
                return true;
            }
        }

        /**
         * Checks run in a fixed order: app links, then fixed schemes, then other schemes when
         * handleUnknownSchemes is set, then plain URLs. It returns false only when the WebView
         * should load the URL. lastUri keeps the last link so that an about:blank navigation can
         * replay it.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            // This tells you the URL being loaded, e.g. a tel: or http: URI

            String scheme = uri.getScheme();
            String strUri = uri.toString();

            // App links are opened outside the WebView; a failure shows a toast that names the
            // link, and the link is still recorded as lastUri.
            if (UriUtils.isAppLink(uri)) {
                // Do not add to history

                if (!IntentUtils.openAppLink(Custompage871528.this, uri)) {
                    String message = Custompage871528.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(Custompage871528.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                this.lastUri = uri.toString();
                return true;
            }

            ////////////////////////////////////////
            // Start of special URI handling which also adds to the history.

            if ("tel".equals(scheme)) {
                // Dial a number
                this.startIntentOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                // The dialer is only opened with the number for the user to confirm, never called
                // directly; the link is reported as handled even if no dialer exists.
                return true;

            } else if (!Custompage871528.this.handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Send an SMS
                this.openWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                // Reached only while handleUnknownSchemes is false; otherwise sms and smsto links
                // fall through to the generic external branch below.
                return true;

            } else if ("mailto".equals(scheme)) {
                // Send an email
                this.startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                // Like the branches that follow, this reports the link as handled even when
                // startIntentOrToast fails, so the WebView never tries to load a mailto URI.
                return true;

            } else if ("geo".equals(scheme)) {
                // Open the maps activity
                this.startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                // Open the Google Play store
                this.startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                // Open YouTube
                this.startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (Custompage871528.this.handleUnknownSchemes) {
                // Pass all unknown schemes to the Android browser

                Uri intentUri = null;
                String intentUriStr = null;

                try {
                    // Unless it's on the blocked list, convert the URI so it can be opened in the user's default browser
                    if (UriUtils.isWebUri(uri)) {
                        lastUri = strUri;
                        return false;
                    }

                    // Other schemes are converted by IntentFactory and opened outside the WebView.
                    // A missing handler shows a toast, but the link still counts as handled.
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUriStr = intentUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), intentUriStr);
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(Custompage871528.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    lastUri = intentUriStr;
                    return true;
                } catch (Exception e) {
                    // Any failure in the conversion or opening ends here. If the conversion had
                    // already succeeded, the toast names the converted URI and that URI becomes
                    // lastUri; otherwise the toast names the original URI.
                    String message;
                    if (UriUtils.isWebUri(uri)) {
                        message = Custompage871528.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                    } else if (intentUri != null) {
                        message = Custompage871528.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri));
                        Toast.makeText(Custompage871528.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUri = intentUriStr;
                        return true;
                    } else {
                        message = Custompage871528.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }
                    Toast.makeText(Custompage871528.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUri = strUri;
                    return true;
                }

            // End of special URI handling which also adds to the history.
            ////////////////////////////////////////
            } else {
                // This is a URL that has no special OS-level handling.
                // Allow it to be loaded in the web view and added to the history.

                if ("file:///android_asset/webkit/".equals(strUri)) {
                    // Do not record this webkit path.

                    return false;

                } else if ("about:blank".equalsIgnoreCase(strUri)) {

                    // If the last link had a special scheme, handle it again;
                    // otherwise load the last link in the WebView.

                    Uri lastUriToUse;
                    boolean isOverriddenLastUri = false;
                    Uri lastUriParsed = Uri.parse(lastUri);
                    if (lastUriParsed != null) {
                        String lastUriScheme = lastUriParsed.getScheme();
                        if ("andromo".equals(lastUriScheme)
                                || "tel".equals(lastUriScheme)
                                || "mailto".equals(lastUriScheme)
                                || "geo".equals(lastUriScheme)
                                || "market".equals(lastUriScheme)
                                || "vnd.youtube".equals(lastUriScheme)
                                || "sms".equals(lastUriScheme)
                                || "smsto".equals(lastUriScheme)) {
                            isOverriddenLastUri = true;
                        }
                    }
                    lastUriToUse = isOverriddenLastUri ? lastUriParsed : null;

                    if (isOverriddenLastUri) {
                        // The replay goes back through the scheme branches, which record the URI
                        // as lastUri again in startIntentOrToast or openWithIntent.
                        handleUrl(view, lastUriToUse);
                    } else {
                        view.loadUrl(lastUri);
                    }
                    return true;

                } else {
                    // Allow the URL to be loaded as usual in the WebView
                    // Keep track of the last link
                    this.lastUri = strUri;
                    // Plain URLs become lastUri so that a later about:blank navigation can reload
                    // them.
                    return false;
                }
            }
        }

        /**
         * Records the URI as lastUri before trying, so it is kept even if the start fails. Any
         * exception shows the message when its resource id is non-zero. handleUrl ignores the
         * return value.
         */
        private boolean startIntentOrToast(String action, Uri uri, int emptyIntentMessageRes) {

            this.lastUri = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Custompage871528.this.startActivity(intent);
                return true;

            } catch (Exception e) {
                if (emptyIntentMessageRes != 0) {
                    Toast.makeText(Custompage871528.this.getApplicationContext(), emptyIntentMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean openWithIntent(Uri uri, String schemeForError) {
            // As in startIntentOrToast, lastUri is set first. The Intent comes from
            // IntentUtils.createIntent, and every failure shows the same generic toast.
            this.lastUri = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, schemeForError);
                Custompage871528.this.startActivity(intent);
                return true;

            } catch (Exception e) {
                // No browsers/dialer/appropriate apps for the scheme so tell the user
                Toast.makeText(Custompage871528.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Handles WebView storage quota requests and page requests for location, bridging the latter
     * to Android runtime permissions.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Updates database quota
            long newQuota = estimatedSize * 2;
            // Each request grants twice the estimated size and ignores currentQuota, so an
            // estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            // Three outcomes: deny while geolocation is disabled, allow at once when both
            // permissions are already granted, otherwise keep the callback and ask the user.
            if (!Custompage871528.this.geolocationEnabled) {
                callback.invoke(origin, false, false);

            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(
                    Custompage871528.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(
                    Custompage871528.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);

            } else {
                // Stored before any request is made, so that onRequestPermissionsResult, under
                // request code 1, can answer this prompt.
                Custompage871528.this.locationCallback = callback;
                Custompage871528.this.locationOrigin = origin;

                // The system request appears directly when neither permission needs a rationale;
                // otherwise an explanatory dialog comes first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        Custompage871528.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(
                        Custompage871528.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Only display the system permission request if the user hasn't Denied
                    ActivityCompat.requestPermissions(Custompage871528.this,
                            Custompage871528.locationPermissions, 1);

                } else {
                    // The user has tried to Allow > Deny previously so explain why the app wants
                    // permission.

                    String message = Custompage871528.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Custompage871528.this, Custompage871528.locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel answers the pending prompt with a denial without
                                    // asking the system for the permissions.
                                    Custompage871528.this.locationCallback.invoke(Custompage871528.this.locationOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Closing the dialog with Back or a touch outside counts as a denial
                            // as well.
                            Custompage871528.this.locationCallback.invoke(Custompage871528.this.locationOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871528.this);
                    // One listener serves both buttons and tells them apart by the which value in
                    // its switch.
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                    builder.create().show();
                }
            }
        }
    }
}

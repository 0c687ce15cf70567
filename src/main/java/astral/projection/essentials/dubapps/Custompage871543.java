/*
 * Hosts a single WebView screen: onCreate configures the view and its two clients, then loads an
 * asset page named by an intent extra, restores saved WebView state, or loads a default URL from
 * resources. CustomWebViewClient decides for each navigation whether the WebView loads it or
 * another app is launched, and records the last handled URL in lastUrl so a later about:blank can
 * be sent back to it. The page callbacks set the shared loading flag and pageUrl, which drive the
 * refresh spinner, the Refresh menu item and the retry dialog shown on load errors. Page
 * geolocation prompts are answered at once or parked in geoCallback and geoOrigin until
 * onRequestPermissionsResult delivers the user's answer for request code 1.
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

public class Custompage871543 extends AndromoActivity {
    /**
     * Set in onCreate and set back to null in onDestroy or when the render process dies, so later
     * uses check it for null first.
     */
    WebView  webView;

    /**
     * Stays null until onCreateOptionsMenu runs; page callbacks can fire before that, so the
     * spinner is re-applied when the menu is built.
     */
    MenuItem refreshMenuItem;

    /**
     * The URL of the last load that started, other than about:blank; Refresh reloads it, and the
     * retry dialog appears only for errors on this URL.
     */
    private String pageUrl;

    int      lastRequestCode     = -1;
    private int     pendingCode         = -1;
    /**
     * While false, web links stay inside the WebView and sms links are handed to an app; when
     * true, every non-web link is converted and opened outside.
     */
    private boolean externalAppsAllowed = false;
    /**
     * True from onPageStarted until onPageFinished.
     */
    private boolean loading             = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every page prompt is denied at
     * once.
     */
    private boolean geolocationEnabled  = false;
    /**
     * One flag drives all zoom and wide-viewport settings in onCreate together.
     */
    private boolean zoomEnabled         = true;
    /**
     * Set in onResume and cleared in onPause; the retry dialog is skipped while this is false.
     */
    private boolean resumed;
    /**
     * Both permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION" };

    /**
     * Hold a pending page geolocation request while the rationale dialog or the system permission
     * dialog is open; onRequestPermissionsResult answers through them and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, so a method absent on
     * the running platform is skipped instead of failing; exceptions raised inside the call are
     * swallowed as well.
     */
    private void invokeWebViewMethod(String name) {
    	if (webView != null) {
            try {
                // The method may not exist in some Android versions
        		WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore if method is missing
        	} catch (IllegalAccessException e) {
        	} catch (InvocationTargetException e) {
            }
    	}
    }

    /**
     * Signals loading by expanding the refresh item's action view; does nothing until the menu
     * exists.
     */
    protected final void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Static, so one instance serves every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static ParentChecker activityHelper = new ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage871543_activity_title);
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
		return activityHelper.isReachable(this, "material");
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
        // Intent extra holding a path inside the bundled assets; when present it takes priority
        // over saved state and the default URL.
        final String NAVIGATION_PAGE_KEY = "astral.projection.essentials.dubapps.NAVIGATION_PAGE";
        String navigationPage = "";

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Custompage871543_activity_title);

        // CookieSyncManager.getInstance() is called later in onResume, onPause and onPageFinished,
        // and it requires this instance to exist first.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new CustomWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new CustomWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go in the app's private databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // HTML5 Local Storage
		webView.getSettings().setDomStorageEnabled(true);

		// On API 21 and newer, third-party cookies are accepted as well; earlier versions get
		// neither setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Allow mixed http:// and https:// content in webview
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugins are only turned on above API 7, since setPluginState does not exist at that
		// level.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom support; the on-screen zoom buttons stay hidden
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		// The same flag also makes wide pages open zoomed out to the screen width.
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that can view the URL with its MIME type; if none
		// exists, IntentUtils.openUrl is tried with the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

        // getStringExtra returns null when the extra is absent, so the check below treats null and
        // the empty string alike.
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra(NAVIGATION_PAGE_KEY);
        }

        // With no extra, a recreated activity restores the history saved by onSaveInstanceState
        // rather than loading the default URL again.
        if (navigationPage == null || navigationPage.equals("")) {
            // Check if the webview is being recreated
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Custompage871543_webview_content));
            }
        }
        else {
            String webContentPrefix = "file:///android_asset/Custompage871543";
            String webViewContent = webContentPrefix.concat(navigationPage);
            webView.loadUrl(webViewContent);
        }

        // onDelayedAdLoad repeats this same ad call.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page is already loading when the menu is built, the spinner is shown now, because
        // onPageStarted found refreshMenuItem still null.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshSpinner();
        }

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
	}

	@Override
	public void onDestroy() {
		// The view is destroyed before the superclass teardown, and the field is nulled so any
		// later callback skips it.
		if (this.webView != null) {
			this.webView.destroy();
			this.webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first; the activity gets the key only when no earlier
	    // page exists.
	    if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
	        this.webView.goBack();
	        return true;
	    }

	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// Refresh loads pageUrl rather than calling reload(), so after an error page was
        	// replaced by about:blank the failed page itself is fetched again; reload() is used
        	// only before any page has started.
        	case R.id.refresh:
        		if (webView != null) {
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    }
                    else {
                        webView.reload();
                    }
        		}

                return true;
            default:
    		    return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView's own processing alongside the activity; cookie syncing stops with
        // it.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending page callback is handled here; any other result goes
        // to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults counts as denied; otherwise every entry must be granted. Example:
        // {GRANTED, DENIED} gives false.
        boolean allPermissionsGranted = false;
        if (grantResults.length > 0) {
            allPermissionsGranted = true;
            for (int i: grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }

        // The answer is not retained, so the page is asked again next time; clearing the fields
        // stops a later result from reusing this callback.
        geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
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
		// Writes the WebView history into the bundle that onCreate later passes to restoreState.
		if (webView != null) {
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
	 * Answers page geolocation prompts from the app's permission state and enlarges Web SQL quota
	 * when a page asks.
	 */
	final class CustomWebChromeClient extends WebChromeClient {
        @Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        	if (geolocationEnabled != true) {
	        	callback.invoke(origin, false /* allow */, false /* retain */);
	        	return;
            }

            // With both location permissions already granted the page is allowed straight away and
            // nothing is stored.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871543.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871543.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true /* allow */, false /* retain */);
                return;
            }

            // Stored before either branch below, because the dialog buttons and the permission
            // result both answer through these fields.
            geoCallback = callback;
            geoOrigin = origin;

            // When the system asks for a rationale, an explanatory dialog comes first: OK starts
            // the permission request, while Cancel or dismissing the dialog denies the page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871543.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Custompage871543.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String requestStr = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage871543.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false /* allow */, false /* retain */);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false /* allow */, false /* retain */);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Custompage871543.this)
                    .setMessage(requestStr)
                    .setPositiveButton(android.R.string.ok, onClick)
                    .setNegativeButton(android.R.string.cancel, onClick)
                    .setOnCancelListener(onCancel)
                    .create()
                    .show();
            }
            else {
                // No rationale needed, so both permissions are requested directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Custompage871543.this, locationPermissions, 1);
            }
		}

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate: an estimate of 5 MB yields a 10 MB quota.
            long requestedQuota = estimatedSize * 2;

            // Page expects a larger space for the file so increase the size
            quotaUpdater.updateQuota(requestedQuota);
        }
    }

	/**
	 * Routes each navigation and tracks load progress and errors; lastUrl holds the most recent
	 * URL handled, whether loaded here or sent to another app, and is read when about:blank comes
	 * up.
	 */
	final class CustomWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Starts an intent with the given action and URI and returns true on success; any failure
         * returns false and, unless toastMessage is 0, shows that string. lastUrl is set before
         * the attempt, so it records the URI even when no app opens it.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int toastMessage) {
            lastUrl = uri.toString();

            Intent intent;

            try {
                intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (toastMessage != 0) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Works like launchIntentWithFallback, but IntentUtils.createIntent builds the intent from
         * the URI and its scheme, and the failure toast is fixed.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            Intent intent;

            try {
                intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                               R.string.no_app_found_to_open_url,
                               Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Returns true when the navigation was dealt with here (launched, redirected or refused
         * with a toast) and false when the WebView should load it. Checks run in a fixed order:
         * app links, tel, sms while external apps are off, mailto, geo, market, vnd.youtube, then
         * everything else according to externalAppsAllowed.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            // An app link is always consumed; a toast names the link if it could not be opened.
            if (UriUtils.isAppLink(uri)) {
                if (IntentUtils.openAppLink(Custompage871543.this, uri) != true) {
                    String linkName = UriUtils.toDisplayString(uri);
                    int messageId = R.string.failed_to_open_url;
                    String message = getString(messageId, linkName);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Opens the dialer prefilled with the number, after conversion by UriUtils.toDialUri,
            // rather than placing the call.
            if ("tel".equals(scheme)) {
                Uri dialUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }

            if (externalAppsAllowed != true) {
                // sms and smsto get this route only while external apps are off; otherwise they
                // fall through to the generic external branch below.
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                    launchUriIntent(smsUri, scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                Uri emailUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri mapsUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mapsUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri playUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, playUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle vnd.youtube scheme
            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Handle a web url if not allowing launching of external apps
            if (externalAppsAllowed != true) {
                // This internal asset URL is left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(uriStr)) {
                    return false;
                }

                // about:blank never replaces the page: if lastUrl has one of the listed non-web
                // schemes it goes through handleUrl again, otherwise lastUrl is reloaded in the
                // WebView. Example: with lastUrl an http page, that page is loaded again.
                if ("about:blank".equalsIgnoreCase(uriStr)) {
                    Uri referrer = Uri.parse(lastUrl);

                    boolean isRedirect = false;
                    if (referrer != null) {
                        String referrerScheme = referrer.getScheme();
                        isRedirect = ("andromo".equals(referrerScheme))
                                || ("tel".equals(referrerScheme))
                                || ("mailto".equals(referrerScheme))
                                || ("geo".equals(referrerScheme))
                                || ("market".equals(referrerScheme))
                                || ("vnd.youtube".equals(referrerScheme))
                                || ("sms".equals(referrerScheme))
                                || ("smsto".equals(referrerScheme));
                    }

                    if (isRedirect == true) {
                        handleUrl(view, referrer);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }

                // Any other URL loads in the WebView and becomes lastUrl.
                lastUrl = uriStr;
                return false;
            }
            else {
                // With external apps allowed, web URLs still load in the WebView; any other URI is
                // converted by IntentFactory.toExternalUri and opened through IntentUtils.openUrl.
                Uri fallbackUri = null;
                String resultUrl = null;
                boolean parsed = false;

                try {
                    if (UriUtils.isWebUri(uri) == true) {
                        lastUrl = uriStr;
                        return false;
                    }
                    else {
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        resultUrl = fallbackUri.toString();
                    }
                    parsed = true;
                }
                catch (Exception e) {
                }

                // parsed is true only when the conversion finished; a missing app gives a toast
                // but the link still counts as handled.
                if (parsed) {
                    try {
                        try {
                            IntentUtils.openUrl(view.getContext(), resultUrl);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                           R.string.no_app_found_to_open_url,
                                           Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = resultUrl;
                        return true;
                    }
                    catch (Exception e) {
                        // Report the failure below
                    }
                }

                // Parsing or opening failed: tell the user which link could not be opened
                if (UriUtils.isWebUri(uri) == true) {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url,
                                             UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                   Toast.LENGTH_SHORT).show();
                }
                else if (fallbackUri != null) {
                    // When a converted URI exists, the toast names it rather than the original.
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url,
                                             UriUtils.toDisplayString(fallbackUri)),
                                   Toast.LENGTH_SHORT).show();

                    lastUrl = resultUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url,
                                             UriUtils.toDisplayString(uri)),
                                   Toast.LENGTH_SHORT).show();
                }

                // A failure still returns true, so the WebView never tries to load a URI that
                // could not be routed.
                lastUrl = uriStr;
                return true;
            }
        }

        /**
         * Errors for subresources carry a URL other than pageUrl, so they produce no dialog.
         */
        private void showRetryDialog(final WebView view, final String failedUrl) {
            // Only offer a retry for the page that is meant to be shown
            if (pageUrl == null || !pageUrl.equals(failedUrl)) {
                return;
            }

            // Stop loading the error page
            view.loadUrl("about:blank");

            // The blank page is loaded even when the dialog is then skipped because the activity
            // is paused or finishing.
            if (resumed != true || isFinishing() == true) {
                return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871543.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");

            builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    // Uses pageUrl at click time; loading about:blank leaves it unchanged because
                    // onPageStarted ignores that URL.
                    if (pageUrl != null) {
                        view.loadUrl(pageUrl);
                    }
                }
            });

            builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }

        @Override
		public void onLoadResource(WebView view, String url) {
        }

        @Override
		public void onPageFinished(WebView view, String url) {
            // Ends the loading state begun in onPageStarted and collapses the spinner; cookies are
            // synced after each page.
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

			CookieSyncManager.getInstance().sync();

            // Reaching about:blank clears the back list, so a later Back press leaves the activity
            // instead of stepping to earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
		}

        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank never becomes pageUrl, so Refresh and Retry keep pointing at the real
            // page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            loading = true;
            showRefreshSpinner();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Return value of true indicates that application has handled the situation
            // that process has been killed. Otherwise, application will crash.
            if (webView != null) {
                // The dead view is detached from its parent and destroyed; webView becomes null,
                // so Back, Refresh and state saving skip it from then on.
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL to showRetryDialog, which decides whether
            // a dialog is warranted.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload goes straight to handleUrl with the request's URI.
            return handleUrl(view, request.getUrl());
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    Uri uri;

            if (url == null || url.equals("")) {
                // Ignore empty urls
                lastUrl = url;
                // Consuming the empty navigation keeps the WebView on its current page.
                return true;
            }
            else {
                uri = Uri.parse(url);
            }

            return handleUrl(view, uri);
		}

	}
}

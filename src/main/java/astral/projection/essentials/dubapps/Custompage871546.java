/*
 * Shows one web page inside the activity. onCreate configures the WebView, attaches a
 * WebChromeHandler for geolocation prompts and storage quota and a WebPageClient for navigation
 * and errors, then loads one of three things: an asset page named by the NAVIGATION_PAGE extra,
 * the saved state, or the default content string. WebPageClient routes tapped links by scheme,
 * sending tel, sms, mailto, geo, market and vnd.youtube links to other apps through intents and
 * recording each in lastUrl so an about:blank navigation can replay it. The fields currentUrl,
 * loading and resumed are shared between the client callbacks and the activity: page start and
 * finish drive the refresh item's indicator, and resumed gates the connection error dialog. A
 * geolocation prompt that needs runtime permission parks its callback until
 * onRequestPermissionsResult answers it.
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

public class Custompage871546 extends AndromoActivity {

	/**
	 * Static, so it is shared by every instance; isParentReachable queries it with the "material"
	 * key.
	 */
	private static ParentChecker navigationChecker = new ParentChecker();
	/**
	 * Both location permissions are requested together under request code 1, which is the only
	 * code onRequestPermissionsResult treats as a geolocation answer.
	 */
	private static String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Last URL other than about:blank seen by onPageStarted; refresh and the error dialog's Retry
	 * load it, and showConnectionErrorDialog reacts only to failures of this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restart the
	 * indicator if the menu is inflated mid-load.
	 */
	private boolean loading = false;
	/**
	 * False here, so onCreate leaves geolocation off in the settings and WebChromeHandler denies
	 * every prompt without asking for permission.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;
	/**
	 * When false, sms and smsto links go to launchIntentForUri and other schemes reach the
	 * in-WebView branch; when true, sms links skip their branch and non-web schemes go through
	 * IntentFactory.toExternalUri.
	 */
	private boolean handleExternalSchemes = false;
	/**
	 * Together with pendingGeoOrigin this holds a prompt awaiting the permission dialog; both must
	 * be non-null for onRequestPermissionsResult to consume a result.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Null until onCreateOptionsMenu runs, which is why every use checks it.
	 */
	private MenuItem refreshItem;
	/**
	 * Set to null by onDestroy and onRenderProcessGone, so later callers check for null.
	 */
	WebView webView;

	int pendingRequest = -1;

	private int lastIndex = -1;

	/**
	 * Uses reflection to call a public no-args method with the given name on the
	 * WebView if it exists. Failures are ignored.
	 *
	 * @param methodName
	 *            Method name to be called via reflection
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			// An empty parameter list makes getMethod match only the no-argument overload; for
			// example "onPause" resolves to WebView.onPause().
			Class<?> params[] = new Class[0];
			try {
				Method method = WebView.class.getMethod(methodName, params);
				method.invoke(webView, new Object[0]);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Ignore
			}
		}
	}

    /**
     * Decides each page geolocation prompt from geolocationEnabled and the app's runtime
     * permissions, and grows the web database quota on demand.
     */
    final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third argument false means the decision is not retained, so the page is asked
            // again on its next request.
            if(!geolocationEnabled) {
                // Geolocation is disabled for this page - deny access
                callback.invoke(origin, false, false);
                return;
            } else {
                // Since we need location, request permission or silently allow access if permission has already been granted
                boolean hasPermission = ((ContextCompat.checkSelfPermission(Custompage871546.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Custompage871546.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
                if(hasPermission) {
                    // We already have permission - let the site have access
                    callback.invoke(origin, true, false);
                    return;
                }

                // Save callback and origin for later after completing the permission request
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // If the system wants a rationale for either permission, the explanation dialog
                // comes first; otherwise the system request is launched at once.
                if(!(ActivityCompat.shouldShowRequestPermissionRationale(Custompage871546.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871546.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    // No need to show rationale - just launch the permission request
                    ActivityCompat.requestPermissions(Custompage871546.this, permissions, 1);
                } else {
                    // Since we need location, explain why we want it then request permission if user taps OK
                    String message = getString(R.string.location_permission_request);
                    // One listener serves both buttons, told apart by the which argument.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User tapped to confirm - show permissions dialog
                                    ActivityCompat.requestPermissions(Custompage871546.this, permissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User tapped to cancel - deny location access
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    // Dismissing with back answers the parked callback with a denial, as the
                    // Cancel button does.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // User cancelled by pressing back - deny location access
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871546.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(onCancelListener);
                    builder.create().show();
                }
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the page's estimate; for example, an estimate of 5,000,000
            // bytes requests 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Tracks page loads for the loading indicator and currentUrl, turns main page failures into a
     * retry dialog, and decides for each link whether the WebView loads it or the app handles it.
     */
    final class WebPageClient extends WebViewClient {

		/**
		 * Most recent URL the router handled or let through; it starts empty. The about:blank
		 * branch of handleUrl replays or reloads it.
		 */
		String lastUrl = "";

		private void showConnectionErrorDialog(final WebView view, String requestUrl) {
			// Failures of any URL other than currentUrl are ignored. The blank page replaces the
			// failed one, and onPageFinished then clears history for it.
			if(currentUrl != null && currentUrl.equals(requestUrl)) {
				view.loadUrl("about:blank");
				// While paused or finishing, no dialog is built, but the page still stays blank.
				if(resumed && !isFinishing()) {
					// We can likely show a dialog...
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871546.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// currentUrl still holds the failed URL because onPageStarted skips
							// about:blank, so Retry reloads the page that failed.
							if(currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if(refreshItem != null) {
				// Collapsing the action view ends the indicator that startLoadingIndicator
				// expanded.
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		    if (url.equals("about:blank")) {
		    	// Clearing history once the blank error page finishes leaves canGoBack false, so
		    	// the back key in onKeyDown falls through to the activity.
		    	view.clearHistory();
		    }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so currentUrl keeps pointing at the last real page for Retry
			// and refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			loading = true;
			startLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// Older callback signature, which supplies the failing URL as a string.
			showConnectionErrorDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// The newer callback also fires for subresource requests; the URL comparison in
			// showConnectionErrorDialog keeps the dialog for the main page only.
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

			// The crashed view is detached and destroyed, and returning true reports the crash as
			// handled. webView becomes null, so lifecycle methods and refresh skip it.
			if (webView != null) {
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

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			// Newer signature; it hands the request's Uri straight to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is consumed without loading, and lastUrl records it as given.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);

			return handleUrl(view, uri);
		}

		/**
		 * Returns true when the app dealt with the link, so the WebView must not load it, and
		 * false to let the WebView load it. App links are checked first, then fixed schemes in
		 * order. For example, "mailto:x@y" passes through prepareUri, opens with ACTION_VIEW and
		 * returns true.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Custompage871546.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening failed, so an about:blank navigation can replay it.
				lastUrl = uri.toString();
				return true;
			}
			else if( "tel".equals(scheme) ) {
				// Link to the phone
				Uri telUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			}
			else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				launchIntentForUri(smsUri, scheme);
				return true;
			}
			else if( "mailto".equals(scheme) ) {
				// Link to the email
				Uri emailUri = IntentFactory.prepareUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if( "geo".equals(scheme) ) {
				// Bring up the map
				Uri mapUri = IntentFactory.prepareUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if( "market".equals(scheme) ) {
				// Bring up the Play Store
				Uri packageUri = IntentFactory.prepareUri(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, packageUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if( "vnd.youtube".equals(scheme) ) {
				// Bring up the YouTube
				Uri videoUri = IntentFactory.prepareUri(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, videoUri, R.string.no_app_found_to_open_url);
				return true;
			} else {
				if (handleExternalSchemes) {
					Uri fixedUri = null;
					String fixedUrl = null;
					try {
                        // Web URIs return false so the WebView loads them itself.
                        if( UriUtils.isWebUri(uri) ) {
                            lastUrl = url;
                            return false;
                        }
						// Other schemes are rewritten and opened outside; if no activity can take
						// them, only a toast appears and the link still counts as handled.
						fixedUri = IntentFactory.toExternalUri(uri);
						fixedUrl = fixedUri.toString();
						try
						{
							IntentUtils.openUrl(view.getContext(), fixedUrl);
						}
						catch( ActivityNotFoundException e )
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = fixedUrl;
						return true;
					} catch( Exception e ) {
						// Fall through and report the failure below
					}
					// Reached only after an exception. fixedUri is null if the rewrite itself
					// failed and non-null if a later step failed, and the toast names whichever
					// form exists.
					if( UriUtils.isWebUri(uri) ) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if( fixedUri != null ) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fixedUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} else {
					if ("file:///android_asset/webkit/".equals(url)) {
						// Early exit so we don't try to handle this URL
						return false;
					} else if ("about:blank".equalsIgnoreCase(url)) {
						// A navigation to about:blank is replaced. If lastUrl had one of the
						// listed schemes, it is routed again through handleUrl, which relaunches
						// the other app; otherwise lastUrl is loaded. For example, lastUrl
						// "geo:0,0" reopens the map.
						Uri lastUri = Uri.parse(lastUrl);
						boolean shouldReprocessUrl = false;
						if (lastUri != null) {
							String lastScheme = lastUri.getScheme();
							shouldReprocessUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
						}
						if (shouldReprocessUrl) {
							handleUrl(view, lastUri);
						} else {
							view.loadUrl(lastUrl);
						}
						return true;
					} else {
						// Ordinary links are remembered and left to the WebView.
						lastUrl = url;
						return false;
					}
				}
			}
		}

		/**
		 * lastUrl is set before launching so it is recorded even on failure. Any exception
		 * produces a toast unless the resource id is 0; handleUrl returns true whatever this
		 * returns.
		 */
		private boolean launchIntentWithFallback( String action, Uri uri, int errorMsgResId ) {
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch( Exception e )
			{
				if( errorMsgResId != 0 )
				{
					Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntentWithFallback, except the intent is built by IntentUtils.createIntent
		 * from the uri and scheme, and the toast message is fixed.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch( Exception e )
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Custompage871546_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	/**
	 * Expanding the refresh item's action view shows the indicator. It does nothing before the
	 * menu exists, and onCreateOptionsMenu calls it again if a load is already under way.
	 */
	protected final void startLoadingIndicator() {

		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.webview_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Custompage871546_activity_title);

		// The manager must exist before the getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		// Set up the WebView client to link up
		webView.setWebChromeClient(new WebChromeHandler());

		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebPageClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path sits under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On SDK 21 and later, mixed content uses compatibility mode and third-party cookies are
		// accepted.
		if(Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom gestures stay available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Each download goes to an app that views the URL's MIME type; if no such app exists, the
		// URL is opened through IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);

				try {
		            startActivity(i);
		        } catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
		    }
		});

		// getStringExtra can replace this with null when the extra is absent, hence the null check
		// below.
		String extra = "";
		Intent injectedIntent = getIntent();
		if (injectedIntent != null) {
			extra = injectedIntent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
		}

		String alternateUrl = null;
		if (extra != null && !extra.equals("")) {
			String candidateUrl = "file:///android_asset/Custompage871546" + extra;
			if (isAssetPageUrl(Uri.parse(candidateUrl))) {
				alternateUrl = candidateUrl;
			}
		}

		// Priority order: a valid extra page, then saved state, then the default page.
		if (alternateUrl != null) {
			webView.loadUrl(alternateUrl);
		} else if( savedInstanceState != null ) {
			webView.restoreState(savedInstanceState);
		} else {
			// Start with the default page
			webView.loadUrl(getString(R.string.Custompage871546_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	/**
	 * Accepts only paths under /android_asset/ with no "." or ".." segment. Backslashes become
	 * slashes first, so "..\\x" also splits into a ".." segment. Empty segments from "//" are
	 * allowed.
	 */
	private static boolean isAssetPageUrl(Uri uri) {
		String path = uri.getPath();
		if (path == null || !path.startsWith("/android_asset/")) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals("..") || segment.equals(".")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be inflated after onPageStarted has fired, so an ongoing load restarts the
		// indicator here.
		if(loading) {
			startLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
	public void onDestroy() {

		if (webView != null) {
			// Destroyed before super.onDestroy, and set to null so late callbacks and other
			// methods skip it.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first; the activity handles the key only when there is no
	    // history or no view.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	    	webView.goBack();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds a callback for the options menu.
	 *
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem item)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				if(webView != null) {
					// Loading currentUrl rather than reload means that, after an error blanked the
					// page, refresh returns to the failed page instead of reloading about:blank.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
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

		// Pauses the WebView through reflection; onResume resumes it the same way, and failures
		// are ignored.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] requestPermissions, int[] grantResults) {
		// Results for other request codes, or with no parked prompt, go to the superclass.
		if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, requestPermissions, grantResults);
			return;
		}

		// Access is granted only if there are results and all of them were granted
		boolean success = grantResults.length > 0;
		if(grantResults.length > 0) {
			for(int result : grantResults) {
				if(result != PackageManager.PERMISSION_GRANTED) {
					success = false;
					break;
				}
			}
		}

		pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
		// Clearing both fields stops a later result from answering the same callback twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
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
		if(webView != null) {
			// Saves the back/forward list. onCreate restores it only when no NAVIGATION_PAGE extra
			// chose a page.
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

}

/*
 * Hosts one WebView page inside the app's activity framework. It loads a bundled asset page named
 * by an intent extra, or else the saved WebView state, or else a default content string. The
 * chrome client answers storage-quota and geolocation prompts. The view client routes links by
 * scheme to dialer, mail, map, store or video intents, tracks the last and current URL, and shows
 * a retry dialog when the main page fails. The fields pageUrl, pageLoading and resumed are shared
 * between these clients and the activity's menu, refresh and lifecycle callbacks, and a pending
 * geolocation prompt is parked in fields that onRequestPermissionsResult later answers and clears.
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

public class Custompage871571 extends AndromoActivity {
	/**
	 * Set in onResume and cleared in onPause; the retry dialog is only shown while this is true.
	 */
	private boolean resumed;
	/**
	 * URL of the last page that started loading, other than about:blank. It therefore still names
	 * the failed page after the error handler swaps in a blank page, so Retry and the refresh item
	 * reload it.
	 */
	private String pageUrl;
    WebView webView;
    int sentinelValue = -1;
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it, doing
	 * nothing once the view has been nulled by a renderer crash or destroy. A missing method or
	 * one that throws is silently ignored. onPause and onResume use it to pause and resume the
	 * page.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * The refresh menu entry, null until the options menu is created. Its action view is expanded
	 * while a page loads and collapsed when loading finishes.
	 */
	MenuItem refreshItem;
	
	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url_,
				String databaseIdentifier_, long currentSize_, long estimatedSize_,
				long totalUsedQuota_, WebStorage.QuotaUpdater quotaUpdater_) {

			// Grants twice the size the page estimates it needs; for example, an estimate of
			// 5,000,000 bytes yields a quota of 10,000,000.
			quotaUpdater_.updateQuota(2 * estimatedSize_);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
													   GeolocationPermissions.Callback callback) {
			// Requests are refused outright unless geolocation is switched on. The same flag
			// decides in onCreate whether the WebView's geolocation setting is enabled.
			if(geolocationEnabled) {
				boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(Custompage871571.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(Custompage871571.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

				// The origin is allowed at once only when both fine and coarse location are
				// already granted; the false argument means the WebView does not remember the
				// answer.
				if (hasFineLocationPermission && hasCoarseLocationPermission) {
					callback.invoke(origin, true, false);
				}
				else {
					// The callback and origin are parked in fields because the answer arrives
					// later, either from onRequestPermissionsResult or from the dialog below.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					// If a rationale should be shown for either permission, the user first sees an
					// explanatory dialog; otherwise the system permission request goes out
					// directly.
					boolean hasShown = ActivityCompat.shouldShowRequestPermissionRationale(Custompage871571.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
					if(!hasShown) {
						hasShown = ActivityCompat.shouldShowRequestPermissionRationale(Custompage871571.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
					}

					if (!hasShown) {
						ActivityCompat.requestPermissions(Custompage871571.this, locationPermissions, PERMISSION_FINE_LOCATION_REQUEST_CODE);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface_, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage871571.this, locationPermissions, PERMISSION_FINE_LOCATION_REQUEST_CODE);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the dialog answers the page with a denial; the
										// parked fields stay set here, unlike in
										// onRequestPermissionsResult.
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog without a button, by the back key or by tapping
						// outside it, also counts as a denial, so the page gets an answer either
						// way.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface_) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Custompage871571.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a loading indicator. It does nothing before the
	 * menu exists, which is why onCreateOptionsMenu calls it again when a load is already under
	 * way.
	 */
	final protected void updateRefreshItem() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private static String[] locationPermissions = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Request code used by both permission requests; onRequestPermissionsResult matches on it to
	 * find the parked geolocation callback.
	 */
	private static final int PERMISSION_FINE_LOCATION_REQUEST_CODE = 1;
	private int pendingCode = -1;
	private boolean customSchemeEnabled = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate; the on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	final class PageWebViewClient extends WebViewClient {
		/**
		 * The last URL passed on by the link handler, whether it loaded in the WebView or went to
		 * another app; an about:blank navigation reopens it.
		 */
		String lastUrl = "";
		@Override
		public boolean shouldOverrideUrlLoading(WebView view_,
				String url_) {
			// Null or empty links are blocked and recorded as the last URL.
			if(url_ == null || url_.equals("")) {
				lastUrl = url_;
				return true;
			}

			Uri uri = Uri.parse(url_);
			return handleUrlScheme(view_, uri);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view_,
												WebResourceRequest request_) {

			// The API 24+ overload passes the request's Uri to the same handler, so both overloads
			// route links identically.
			return handleUrlScheme(view_, request_.getUrl());
		}

		@Override
		public void onLoadResource(WebView view_, String url_) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view_,
				String url_) {
			return super.shouldInterceptRequest(view_, url_);
		}

		@Override
		public void onPageStarted(WebView view_, String url_, Bitmap favicon_) {
			// Skipping about:blank keeps pageUrl on the real page when showRetryDialog loads the
			// blank page after an error.
			if(!url_.equals("about:blank")) {
				pageUrl = url_;
			}

			pageLoading = true;
			updateRefreshItem();
		}

		/**
		 * Starts an activity for the given action and URI and returns true on success. On any
		 * failure it shows the given message, unless the id is 0, and returns false. The URI
		 * becomes lastUrl in both cases. Callers in handleUrlScheme ignore the result and still
		 * return true, so the WebView does not load these links itself.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ignored) {
				if(errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		/**
		 * Works like startIntentWithFallback, but builds the intent with IntentUtils.createIntent
		 * for the scheme and always shows the generic no-app message on failure.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link was handled here and the WebView must not load it, and false
		 * to let the WebView load it. Checks run in a fixed order: app links, tel, sms/smsto (only
		 * while custom schemes are off), mailto, geo, market and vnd.youtube each go to an
		 * external app. Anything else falls to the custom-scheme, asset-directory or about:blank
		 * cases, and finally loads normally.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			// True only for the exact asset directory URL, which then goes to the WebView
			// unchanged.
			boolean markdownEnabled = "file:///android_asset/webkit/".equals(uri.toString());

			String scheme = uri.getScheme();
			String url = uri.toString();

			if(UriUtils.isAppLink(uri)) {
				// A failed app-link launch still consumes the link, after a toast that names it.
				if (!IntentUtils.openAppLink(Custompage871571.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme)) {
				Uri phoneUri = UriUtils.toDialUri(uri);
				Uri dialUri = IntentFactory.prepareUri(phoneUri, 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			}
			else if(!customSchemeEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri intentUrl = IntentFactory.prepareUri(uri, 5432);
				launchExternalIntent(intentUrl, scheme);
				return true;
			}
			else if("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.prepareUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.prepareUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)) {
				Uri marketUri = IntentFactory.prepareUri(uri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else {
				if(customSchemeEnabled) {
					Uri fixedUri = null;
					String fixedUrl = null;
					try {
						// Web URIs are left to the WebView even with custom schemes on; any other
						// URI is turned into an external URI and opened in another app.
						if(UriUtils.isWebUri(uri)) {
							lastUrl = url;
							return false;
						}

						fixedUri = IntentFactory.toExternalUri(uri);
						fixedUrl = fixedUri.toString();

						try {
							IntentUtils.openUrl(view.getContext(), fixedUrl);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = fixedUrl;
						return true;
					}
					catch (Exception e) {
						if(UriUtils.isWebUri(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						}
						else if(fixedUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
							lastUrl = fixedUrl;
							return true;
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}

						lastUrl = url;
						return true;
					}
				}
				else if(markdownEnabled) {
					return false;
				}
				else if("about:blank".equalsIgnoreCase(url)) {
					// Reopen the last URL; special schemes go back through this handler
					Uri lastUri = Uri.parse(lastUrl);
					// The scheme list matches the branches above plus andromo. For example, when
					// lastUrl is a mailto link it is re-dispatched to the mail intent instead of
					// loading in the WebView. The about:blank navigation itself is consumed in
					// both cases.
					boolean lastUrlSpecial = false;
					if(lastUri != null) {
						String lastUriScheme = lastUri.getScheme();
						lastUrlSpecial = "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
								"market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
								"sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
					}

					if (lastUrlSpecial) {
						handleUrlScheme(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}

					return true;
				}
			}

			// Ordinary links reach this point and load in the WebView.
			lastUrl = url;
			return false;
		}

		@Override
		public void onPageFinished(WebView view_, String url_) {
			// Collapses the refresh indicator that onPageStarted expanded, then flushes cookies to
			// storage.
			pageLoading = false;
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
			// Clearing history once the blank error page finishes makes canGoBack false, so the
			// back key leaves the activity instead of stepping through the blank page.
			if(url_.equals("about:blank")) {
				view_.clearHistory();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view_, int errorCode_, String description_, String failingUrl_) {
			// Both error overloads pass the failing URL to showRetryDialog.
			showRetryDialog(view_, failingUrl_);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			showRetryDialog(view, failingUrl);
		}

		private void showRetryDialog(final WebView view_, String failingUrl_) {
			// Only failures of the main page, the URL held in pageUrl, are handled here; failing
			// sub-resources such as images have other URLs and are ignored. The page is replaced
			// with about:blank, and the dialog is skipped while the activity is paused or
			// finishing.
			if(pageUrl != null && pageUrl.equals(failingUrl_)) {
				view_.loadUrl("about:blank");
				if(resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871571.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					DialogInterface.OnClickListener clickListener =
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (pageUrl != null) {
										// Retry reloads pageUrl, which still names the failed page
										// because onPageStarted ignores about:blank.
										view_.loadUrl(pageUrl);
									}
								}
							};
					builder.setPositiveButton("Retry", clickListener);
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
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    		// When the renderer dies, the WebView is removed from its parent, destroyed and
    		// nulled. Returning true tells the system the crash was handled so the app keeps
    		// running, and later code checks webView for null before using it.
    		if(webView != null) {
    			if(webView.getParent() instanceof ViewGroup) {
    				((ViewGroup) webView.getParent()).removeView(webView);
    			}
    			webView.destroy();
    			webView = null;
			}

    		return true;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Custompage871571_activity_title);

		// Creates the cookie sync instance that onPause, onResume and onPageFinished fetch later.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		// Both clients are attached before any load, so the first navigation already passes
		// through them.
		webView.setWebChromeClient(new PageChromeClient());
		if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content compatibility and third-party cookies are only set on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to an app that can view the URL with its MIME type; if no such app exists,
		// the URL is opened through IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String url = "";

		Intent intent = getIntent();
		if (intent != null) {
			// The navigation extra is a path appended to this page's asset folder. For example,
			// "/index.html" gives a file URL ending in Custompage871571/index.html, while an extra
			// containing a ".." segment is discarded.
			url = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
		}

		String fullUrl = null;
		if (url != null && !url.equals("")) {
			fullUrl = "file:///android_asset/Custompage871571" + url;
			if (hasParentSegment(fullUrl)) {
				fullUrl = null;
			}
		}

		if (fullUrl != null) {
			webView.loadUrl(fullUrl);
		}
		else {
			// Without a usable extra, the state saved by onSaveInstanceState is restored; a fresh
			// start loads the default content string resource.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Custompage871571_webview_content));
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	/**
	 * Splits the URL's path on forward and back slashes and reports whether any segment is exactly
	 * "..". For example, "/Custompage871571/../x" returns true while "/Custompage871571/a..b"
	 * returns false. A URL with no path part also returns true, so onCreate drops it.
	 */
	private static boolean hasParentSegment(String fileUrl) {
		String path = Uri.parse(fileUrl).getPath();
		if (path == null) {
			return true;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu_) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu_);
		refreshItem = menu_.findItem(R.id.refresh);
		// The menu can be created after a load has already started, so the loading indicator is
		// applied again.
		if(pageLoading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu_);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Repeats the ad load from onCreate when the base class signals a delayed ad load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}
	
	@Override
	public void onDestroy() {
		// Nulling the destroyed view makes the null checks in late callbacks skip it.
		if(webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode_, KeyEvent event_) {
		// Back first steps through the WebView's history and falls back to the default behavior
		// only when there is none.
		if (keyCode_ == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode_, event_);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem_) {
		if(menuItem_.getItemId() == R.id.refresh) {
			if(webView != null) {
				// Refresh loads pageUrl instead of calling reload, because after an error the
				// WebView shows about:blank; reload is used only before any page has started.
				if(pageUrl != null) {
					webView.loadUrl(pageUrl);
				}
				else {
					webView.reload();
				}
			}

			return true;
		}
		else {
			return super.onOptionsItemSelected(menuItem_);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Cleared after pausing so error dialogs are not shown on a hidden activity.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode_, String[] permissions_, int[] grantResults_) {
		// Answers only when a geolocation callback is parked. Every grant result must be granted,
		// and an empty results array, which means the request was interrupted, counts as a denial.
		if(requestCode_ == PERMISSION_FINE_LOCATION_REQUEST_CODE && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean isGranted = true;

			if (grantResults_.length > 0) {
				for (int result : grantResults_) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						isGranted = false;
						break;
					}
				}
			} else {
				isGranted = false;
			}

			pendingLocationCallback.invoke(pendingLocationOrigin, isGranted, false);
			pendingLocationCallback = null;
			// The parked fields are cleared after answering, so a later result with the same code
			// does nothing here.
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode_, permissions_, grantResults_);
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
	public void onSaveInstanceState(Bundle outState_) {
		super.onSaveInstanceState(outState_);
		if(webView != null) {
			// This saved state is what onCreate restores when no page extra is given.
			webView.saveState(outState_);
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
		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

				@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return getString(R.string.Custompage871571_activity_title);
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Custom Page";
		}

	/**
	 * One checker is shared by all instances; isParentReachable queries it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
		@Override
		protected boolean isParentReachable() {
			return parentChecker.isReachable(this, "material");
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}
}

/*
 * Hosts one web page in a WebView and decides for each link whether the WebView loads it or
 * another app opens it. The start page comes from a navigation extra inside the bundled assets,
 * then from saved WebView state, then from a string resource. PageWebViewClient tracks the current
 * and last URLs, sends non-web schemes to intents and replaces failed pages with about:blank plus
 * a retry dialog. PageChromeClient handles storage quota and geolocation prompts, and holds a
 * pending location callback until onRequestPermissionsResult answers it. The loading flag,
 * refreshItem and resumed are shared between the activity lifecycle and both clients.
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

public class Custompage871533 extends AndromoActivity {

	private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	private static ParentChecker reachabilityChecker = new ParentChecker();

	private String currentUrl;

	private boolean resumed;

	WebView webView;
	int currentState = -1;

	// Refresh menu item
	MenuItem refreshItem;

	// Whether a file URL resolves to a location below the asset folder
	private static boolean isInsideAssetFolder(String url) {
		// A backslash anywhere rejects the URL outright, because the path-segment checks below
		// only see forward-slash splits.
		if (url.indexOf('\\') >= 0) {
			return false;
		}
		Uri uri = Uri.parse(url);
		for (String segment : uri.getPathSegments()) {
			if ("..".equals(segment) || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by name, ignoring failures
	private void callWebViewMethod(String name) {
		// Does nothing once webView is null, which happens after onDestroy or onRenderProcessGone.
		// Looking the method up by name means a missing method or a throwing call is silently
		// ignored instead of crashing a lifecycle callback.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			// Expanding the refresh action view shows it as busy; onPageFinished collapses it
			// again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage871533_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	private int lastCode = -1;

	// If set, links are handed to external apps
	private boolean externalHandling = false;

	// Currently loading a page?
	private boolean loading = false;

	// Whether geolocation is enabled for the web container
	private boolean geolocationEnabled = false;

	// Whether the user has enabled zooming for the web container
	private boolean zoomEnabled = true;

	// Callback for location request
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Custompage871533_activity_title);

		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		// Set the chrome client
		webView.setWebChromeClient(new PageChromeClient());
		// geolocationEnabled starts false, so the WebView setting is only switched on when the
		// field is set before this point; the chrome client checks the same flag per prompt.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		// Set the web view client
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Turn on zoom if enabled
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in pinch zoom stays active while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false); // Otherwise will
																// always show
																// Android
																// controls
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Set our download handler
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				// Downloads go to whatever app handles the URL and MIME type. If none matches, the
				// URL is passed to IntentUtils.openUrl instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException ex) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String startPage = "";
		Intent i = getIntent();
		if (i != null) {
			// getStringExtra returns null when the extra is absent, which the check below allows
			// for.
			startPage = i.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
		}

		if (startPage != null && !startPage.equals("") && isInsideAssetFolder("file:///android_asset/" + "Custompage871533" + startPage)) {
			final String fileUrl = "file:///android_asset/" + "Custompage871533" + startPage;
			webView.loadUrl(fileUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage871533_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Set up refresh menu item
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after onPageStarted already ran, so the busy refresh state is
		// applied here if a load is in progress.
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
	public void onDestroy() {
		if (this.webView != null) {
			// The WebView is released before super.onDestroy, and the field is nulled so later
			// null checks skip it.
			this.webView.destroy();
			this.webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history and only leaves the activity when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return (true);
		}

		return (super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// currentUrl never holds about:blank, so after an error page was blanked this
				// reloads the real page; reload() would reload the blank one.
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

		// Pause the web view and turn off sync manager
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		// Cleared so that showOfflineDialog does not open a dialog while the activity is not in
		// the foreground.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the code used by the geolocation prompt; other results go to the
		// superclass.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
			boolean allPermissionsGranted = true;

			// An empty result array means the request was interrupted and counts as a denial.
			// Otherwise every entry must be granted, so [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						allPermissionsGranted = false;
						break;
					}
				}
			} else {
				allPermissionsGranted = false;
			}

			// The last argument false means the WebView does not remember the decision for this
			// origin. The pending callback is then cleared so it is answered only once.
			locationCallback.invoke(locationOrigin, allPermissionsGranted, false);
			locationCallback = null;
			locationOrigin = null;

			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resume the web view, and turn on sync manager
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		if (webView != null) {
			// Saves the WebView's back/forward list. onCreate only restores it when no start-page
			// extra is present.
			webView.saveState(save);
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

	final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for. For example, an estimate of 5 MB gives a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// When both location permissions are already held, the origin is allowed at once
				// without storing anything.
				if (ContextCompat.checkSelfPermission(Custompage871533.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage871533.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Callback and origin are kept so onRequestPermissionsResult can answer the
					// page after the system dialog.
					locationCallback = callback;
					locationOrigin = origin;

					// When no rationale is needed, the system permission dialog is shown directly.
					// Otherwise the app's rationale comes first, and OK there leads to the same
					// request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871533.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871533.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Custompage871533.this, locationPermissions, 1);
					} else {
						String rationale = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage871533.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or dismissing the rationale denies the page; the
									// stored callback is not cleared on this path.
									locationCallback.invoke(locationOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Custompage871533.this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}

	final class PageWebViewClient extends WebViewClient {

		// Shows the offline dialog if the failing URL is the current URL
		private void showOfflineDialog(final WebView webView, final String url) {

			// Is this the current URL?
			if (currentUrl == null || !currentUrl.equals(url))
				return;

			// Replaces the browser's error page. onPageStarted leaves currentUrl untouched for
			// about:blank, so Retry still targets the failed page.
			webView.loadUrl("about:blank");

			// The dialog needs a visible, non-finishing activity to attach to.
			if (resumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871533.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (currentUrl != null)
							webView.loadUrl(currentUrl);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		// Launch an intent to handle an activity URL scheme
		private boolean launchActionIntent(String action, Uri uri, int failMessageId) {
			// Recorded before launching so that a later about:blank navigation can re-run this
			// intent through handleUrl.
			lastLoadedUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return (true);
			} catch (Exception ex) {
				// An id of 0 suppresses the failure toast.
				if (failMessageId != 0)
					Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
			}

			return (false);
		}

		// Launch an intent to handle a text messaging URL scheme
		private boolean launchIntent(Uri uri, String scheme) {
			// Same pattern as launchActionIntent, but IntentUtils.createIntent builds the intent
			// from the scheme, and failure always shows the generic toast.
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return (true);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return (false);
		}

		/**
		 * Last URL handed to handleUrl, whether opened inside or outside; the about:blank branch
		 * replays it.
		 */
		String lastLoadedUrl = "";

		// Attempt to handle the URI
		private boolean handleUrl(WebView view, Uri uri) {
			// Get the scheme and full string URI
			String scheme = uri.getScheme();
			// A return value of true stops the WebView from loading the URI, and false lets it
			// load it. The checks run in a fixed order, and the first matching scheme wins.
			String uriString = uri.toString();

			// Handle Andromo URL scheme
			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Custompage871533.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastLoadedUrl = uri.toString();
				return true;
			}

			// Handle telephone numbers
			if ("tel".equals(scheme)) {
				launchActionIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Handle SMS links
			if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			// Handle email addresses
			if ("mailto".equals(scheme)) {
				launchActionIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			// Handle map locations
			if ("geo".equals(scheme)) {
				launchActionIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Handle Marketplace URLs
			if ("market".equals(scheme)) {
				launchActionIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// YouTube
			if ("vnd.youtube".equals(scheme)) {
				launchActionIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// All other links...
			if (externalHandling) {
				Uri formattedUri = null;
				String formattedUriString = null;

				try {
					// URIs the WebView loads itself
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = uriString;
						return (false);
					}

					// Format URI and re-extract the new String version
					formattedUri = IntentFactory.toExternalUri(uri);
					formattedUriString = formattedUri.toString();

					// Open the formatted URI in an external app
					try {
						IntentUtils.openUrl(view.getContext(), formattedUriString);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastLoadedUrl = formattedUriString;
					return (true);
				} catch (Exception ex) {
				}

				// If we get here then the URI could not be opened
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else {
					// A URI that converted but failed to open is still blocked and recorded under
					// its converted form.
					if (formattedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(formattedUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = formattedUriString;
						return (true);
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastLoadedUrl = uriString;
				return (true);
			}

			// This exact asset URL is always loaded internally.
			if ("file:///android_asset/webkit/".equals(uriString))
				return (false);

			// Special case for about:blank - re-handle or reload the last URL
			if ("about:blank".equalsIgnoreCase(uriString)) {
				// about:blank is never loaded as a link. For example, if the last URL was
				// "tel:123" the dial intent runs again, while a last http URL is reloaded in the
				// view.
				Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean os_handled_link = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();

					os_handled_link = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				if (os_handled_link) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				return (true);
			}

			// If we get here then we want to handle the URL internally
			lastLoadedUrl = uriString;

			// Allow the URL to be handled internally by this WebView client
			return (false);
		}

		public void onLoadResource(WebView view, String url) {
		}

		public void onPageFinished(WebView view, String url) {
			// Called for the blank page too, so the refresh indicator also stops after an error.
			loading = false;

			// Finished loading, so stop spinning refresh
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Flush cookies
			CookieSyncManager.getInstance().sync();

			// If the URL was reset to blank, then we should clear the webView
			// history
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Save the current page URL
			if (!url.equals("about:blank"))
				currentUrl = url;

			loading = true;
			startRefreshAnimation();
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback, which reports only main-frame failures.
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Newer callback that also fires for subresources; passing the request URL lets
			// showOfflineDialog filter those out.
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Detaches and destroys the dead WebView and nulls the field, so later lifecycle calls
			// skip it. Returning true tells the system the app handled the loss, instead of the
			// app process being killed.
			if (webView != null) {
				if (webView.getParent() instanceof ViewGroup) {
					((ViewGroup) webView.getParent()).removeView(webView);
				}
				// Tell the WebView to clean up its resources
				webView.destroy();

				// Drop the reference to it
				webView = null;
			}

			// Report that the crash has been handled
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);

		}

		// Determine whether this URL should be handled here or externally
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Request-based variant used on API 24 and later; it shares the routing in handleUrl.
			return handleUrl(view, request.getUrl());
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and recorded as the last URL instead of being parsed.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastLoadedUrl = url;
			}

			return (true);
		}

	}
}

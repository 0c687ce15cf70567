/*
 * Shows one in-app web page in a WebView. The page is an asset page named by the launching intent,
 * or else the WebView state saved before a restart, or else a default URL from resources. The
 * chrome client grants storage quota and runs the location permission flow, and
 * onRequestPermissionsResult finishes any prompt left pending. The view client sends each
 * navigation either to the WebView or to another app, chosen by URI scheme. Page start and finish
 * events update the loading flag, the last main-page URL and the refresh animation, which the
 * refresh item and the retry dialog reuse. Lifecycle calls are passed on to the WebView and cookie
 * syncing, and the WebView field becomes null once destroyed, so later callbacks check it first.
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

@SuppressWarnings("deprecation")
public class Custompage871560 extends AndromoActivity {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True between onPageStarted and onPageFinished; it lets onCreateOptionsMenu start the refresh
	 * animation for a load already under way.
	 */
	private boolean loading;
	/**
	 * Set in onResume and cleared in onPause; the retry dialog is shown only while this is true.
	 */
	private boolean resumed;
	/**
	 * Last main-page URL seen by onPageStarted, never about:blank, so refresh and retry go back to
	 * the real page after the error placeholder is shown.
	 */
	private String pageUrl;
	MenuItem refreshItem;
	/**
	 * Null after onDestroy or after the render process is lost, so each later use checks it.
	 */
	WebView webView;

	int lastResultCode = -1;
	private int pendingCode = -1;
	private boolean useExternalHandler = false;

	/**
	 * Requested together with request code 1, which onRequestPermissionsResult matches to finish a
	 * pending location prompt.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending WebView location callback and its origin, held while a system permission request or
	 * rationale dialog is open and cleared once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Custompage871560_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which throw if no instance was created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());
	    // Geolocation is turned on only when the flag is set; the chrome client checks the same
	    // flag before granting a location prompt.
	    if (geolocationEnabled) {
	    	webView.getSettings().setGeolocationEnabled(true);
	    }
		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and the third-party cookie setting exist only from Lollipop on, hence
		// the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, overview mode and wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

	        @Override
	        public void onDownloadStart(String url, String userAgent, String contentDisposition,
	                                    String mimetype, long contentLength) {

	            // Asks another app to open the download by URL and MIME type; if no activity
	            // handles it, the URL goes to IntentUtils.openUrl instead.
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
	        }
	    });

		String navigationPage = "";
		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			navigationPage = callingIntent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
		}
		String urlToLoad = null;
		if (navigationPage != null && !navigationPage.equals("")) {
			String candidateUrl = "file:///android_asset/Custompage871560";
			candidateUrl = candidateUrl.concat(navigationPage);
			if (isAssetUrl(candidateUrl)) {
				urlToLoad = candidateUrl;
			}
		}
		if (urlToLoad != null) {
			webView.loadUrl(urlToLoad);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage871560_webview_content));
		}
	
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	// Returns true if the url is a file url that stays within the app's asset folder
	private static boolean isAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null) {
			return false;
		}
		String authority = uri.getAuthority();
		if (authority != null && !authority.equals("")) {
			return false;
		}
		// Backslashes become slashes first, so a segment such as ..\x splits into .. and x and is
		// caught by the loop below.
		path = path.replace('\\', '/');
		if (!path.startsWith("/android_asset/")) {
			return false;
		}
		// A single .. segment could climb out of the asset folder, so one is enough to reject the
		// URL.
		for (String segment : path.split("/")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDestroy() {
		// Destroying releases the WebView; nulling the field makes the checks elsewhere skip it
		// afterwards.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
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
	public void onResume() {
		super.onResume();
		// The WebView pause and resume calls go through reflection, so a missing method is skipped
		// rather than failing.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves history and page state so that onCreate can restore them when the intent names no
		// page.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage871560_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be built after a page has started loading, at a time when onPageStarted
		// found no item to animate.
		if (loading) {
			animateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	  	// Back first walks the WebView history; only when none is left does the activity handle
	  	// it.
	  	if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
    		if (webView != null && webView.canGoBack()) { 
  	  			webView.goBack(); 
  	  			return true; 
  	  		}
  	   	 } 
  	   return super.onKeyDown(keyCode, event); 
	}

	// Calls a WebView lifecycle method by reflection, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looks up a public no-argument method by name; lookup, access and invocation
				// failures are all swallowed, so a failed call has no effect.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {}
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()){
	    case R.id.refresh:
			if (webView != null) {
				// Reloads the last real page when one is known, so a refresh from the blank error
				// placeholder fetches the failed page again instead of about:blank.
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
				} else {
					webView.reload();
				}
			}
	        return true;
	    default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	protected final void animateRefreshIcon() {
		// Does nothing until the options menu has been created.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted to allow at once; the
				// false last argument tells WebView not to retain the answer.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871560.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
								(android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871560.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so the answer can be given later, from the dialog or from
					// onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;
					// When the system says a rationale should be shown, a dialog explains the
					// request first; OK starts the system request, while Cancel or dismissing
					// denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871560.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage871560.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage871560.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						(new android.support.v7.app.AlertDialog.Builder(Custompage871560.this)).setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						ActivityCompat.requestPermissions(Custompage871560.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation off, each origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback is handled here; other results go to the
		// superclass.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean allowGeolocation = true;
			// Every result must be granted, and an empty array, as from an interrupted request,
			// counts as a denial; for example, [granted, denied] gives false.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allowGeolocation = false;
						break;
					}
				}
			} else {
				allowGeolocation = false;
			}

			geoCallback.invoke(geoOrigin, allowGeolocation, false);

			// Cleared so that a later result cannot answer the same prompt twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the same ad slot as onCreate.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL the client loaded or handed off; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		private boolean startIntentSafely(String action, Uri data, int messageResourceId) {
			// Recorded before the launch, so a failed launch is still the one replayed after
			// about:blank.
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// A resource id of 0 means the failure is silent.
				if (messageResourceId != 0) {
					Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private boolean startActivityForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Decides where a navigation goes: true means the WebView must not load it, and false lets
		 * the WebView load it. Branches are tried in order, so app links win over every scheme,
		 * and sms links go to another app only when the external handler is off.
		 */
		private boolean handleUrlLoad(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Custompage871560.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startIntentSafely(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startActivityForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentSafely(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentSafely(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentSafely(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentSafely(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler){
				Uri handoffUri = null;
				String handoffUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					handoffUri = IntentFactory.toExternalUri(uri);
					handoffUrl = handoffUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), handoffUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = handoffUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else if (handoffUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(handoffUri)), Toast.LENGTH_SHORT).show();
						lastUrl = handoffUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean isSpecialUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						isSpecialUrl = true;
					}
				}
				if (isSpecialUrl) {
					handleUrlLoad(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL loads in the WebView and becomes the one to replay.
				lastUrl = url;
				return false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String theUrl) {
			// Null or empty URLs are consumed so the WebView never tries to load them.
			if (theUrl == null || theUrl.equals("")) {
				lastUrl = theUrl;
				return true;
			}

			return handleUrlLoad(view, Uri.parse(theUrl));
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads lead into handleUrlLoad, so scheme routing is the same on every API
			// level.
			return handleUrlLoad(view, request.getUrl());
		}

		private void showRetryDialog(final WebView view, String failingUrl) {
			// Error from anything other than the main page though should be ignored
			if ((pageUrl == null) || !pageUrl.equals(failingUrl))
				return;
			
			// Replaces the error page with a blank one; onPageStarted skips about:blank, so
			// pageUrl still names the failed page for Retry.
			view.loadUrl("about:blank");
			// The dialog appears only while the activity is in the foreground and not finishing;
			// otherwise the page just stays blank.
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871560.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (pageUrl != null) {
								view.loadUrl(pageUrl);
							}
						}
					});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
				builder.create().show();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// This overload also reports errors for subresources; showRetryDialog ignores any URL
			// other than the main page.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Detaches and destroys the dead WebView, then returns true to report the crash as
			// handled; the field becomes null so later calls skip it.
			if (webView != null) {
				if (webView.getParent() instanceof ViewGroup) {
					((ViewGroup) webView.getParent()).removeView(webView);
				}
				webView.destroy();
				webView = null;
			}
	        return true; // The app continues executing.
	    }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never stored, which keeps pageUrl on the real page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            animateRefreshIcon();
        }

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
			// Flushes cookies after each finished page.
			CookieSyncManager.getInstance().sync();
            // Clearing history on the blank placeholder keeps back from returning to it, and it
            // also drops earlier entries.
            if (url.equals("about:blank")) {
            	view.clearHistory();
			}
        }
	}
}

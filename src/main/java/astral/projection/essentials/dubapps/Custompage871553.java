/*
 * Shows one page in a WebView and keeps it in step with the activity lifecycle. onCreate sets up
 * scripting, storage, zoom, cookies and downloads, then loads one of three things: an asset page
 * named by the launching intent, the saved state, or a URL from resources. CustomWebViewClient
 * tracks currentUrl and loading for the refresh item and the error dialog, and sends each
 * navigation through handleUrl, which passes non-web schemes to other apps. CustomWebChromeClient
 * answers geolocation prompts and parks the callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult settles it under request code 1.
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

/**
 * Activity that shows a custom page in a {@link android.webkit.WebView WebView}
 * driven by a {@link android.webkit.WebViewClient WebViewClient}.
 */
public class Custompage871553 extends AndromoActivity {

	/**
	 * Both location permissions are requested together under request code 1. The page gets access
	 * only if every returned result is granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	WebView webView;
	int pendingCode = -1;
	/**
	 * Last non-blank URL whose load started. onPageStarted skips about:blank, so the error page
	 * never replaces it, and refresh and the Retry button can reload the real page.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause. handleLoadError shows its dialog only while this holds,
	 * so a backgrounded activity gets no dialog.
	 */
	private boolean resumed;
	private int pendingIndex = -1;
	/**
	 * When true, handleUrl keeps URIs that UriUtils.isWebUri accepts in the WebView and sends
	 * other unmatched URIs to an external app. sms and smsto links then take that path instead of
	 * launchUri.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it to expand
	 * the refresh item if the menu is built while a page is loading.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate. The on-screen zoom buttons stay
	 * hidden either way.
	 */
	private boolean zoomEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Custompage871553_activity_title); 

		// CookieSyncManager must exist before onPause, onResume and onPageFinished call
		// getInstance() on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new CustomWebChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Databases go under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and the third-party cookie setting exist only from Lollipop on, hence
		// the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT >Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView does not save downloads itself. Each one is offered to another app as a VIEW
		// intent with the server's MIME type, and if no app accepts that type the URL is opened
		// through IntentUtils instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
		    }
		});

		String fileName = "";
		Intent launchingIntent = this.getIntent();
		if (launchingIntent != null) {
			fileName = launchingIntent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
		}

		if (fileName != null && !fileName.equals("")) {
			// This case is when the activity was launched programmatically from another activity
			fileName = "file:///android_asset/" + "Custompage871553" + fileName;
			webView.loadUrl(fileName);
		} else {
			// restore the page content
			if (savedInstanceState != null) {
				// Restores the back/forward list saved by onSaveInstanceState. The start URL from
				// resources is not loaded in this case.
				webView.restoreState(savedInstanceState);
			} else {
				String url = getString(R.string.Custompage871553_webview_content);
				webView.loadUrl(url);
			}
		}
		
		// Load un-delayed ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	
	/*
	 * Calls a WebView lifecycle method by name through reflection.
	 */
	private void invokeWebViewMethod(String methodName) {
		// The lifecycle method is looked up by name at run time and every reflection failure is
		// ignored. A WebView without the method is skipped quietly, and so is a null webView after
		// the renderer has gone.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				if (method != null) {
					method.invoke(webView);
				}
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The WebView pauses along with the activity, and cookie syncing stops until onResume
		// restarts it.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so that page-load callbacks can expand and collapse the refresh item later. It is
		// null until the menu is built, which is why every user checks it.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	MenuItem refreshItem;
	
	/**
	 * Expanding the refresh action view serves as the in-progress indicator; onPageFinished
	 * collapses it again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem); 
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate, and is skipped once the WebView has been
			// dropped.
			webView.saveState(outState);
		}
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}
	
	@Override protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage871553_activity_title);
	}
	
	final class CustomWebChromeClient extends WebChromeClient {
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
	        // Every quota request is granted at twice the estimated size. For example, an estimate
	        // of 5 MB yields a 10 MB quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }
	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin,
	    		final GeolocationPermissions.Callback callback) {

			// With geolocation off, every prompt is denied at once. Otherwise the prompt is
			// answered at once if both permissions are already held, or put off until a runtime
			// permission request returns.
			if (geolocationEnabled) {
				// Android 6 runtime permissions
				if (android.support.v4.content.ContextCompat.checkSelfPermission(
						Custompage871553.this, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(
								Custompage871553.this, Manifest.permission.ACCESS_COARSE_LOCATION)
									== PackageManager.PERMISSION_GRANTED)
				{
					// Location permissions already granted
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are parked in fields because the answer arrives
					// later, either from onRequestPermissionsResult or from the rationale dialog's
					// buttons.
					geoCallback = callback;
					geoOrigin = origin;
					// If the system asks for a rationale for either permission, the user first
					// sees an explanation dialog. OK requests the permissions, while Cancel or
					// dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871553.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage871553.this,
								Manifest.permission.ACCESS_COARSE_LOCATION))	
					{
						String message = getString(astral.projection.essentials.dubapps.R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        switch (which){
						        case DialogInterface.BUTTON_POSITIVE:
						        	ActivityCompat.requestPermissions(Custompage871553.this,
									locationPermissions,
									1);
						            break;
						        case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
						            break;
						        }
						    }
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder =
							new AlertDialog.Builder(Custompage871553.this);
						builder.setMessage(message)
						    	.setPositiveButton(android.R.string.ok, dialogClickListener)
						    	.setNegativeButton(android.R.string.cancel, dialogClickListener)
						    	.setOnCancelListener(cancelListener)
						    	.create()
						    	.show();
					} else {
						// No rationale is needed, so both permissions are requested straight away
						// under code 1.
						ActivityCompat.requestPermissions(Custompage871553.this,
								locationPermissions,
								1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
	    }
	}
	
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
        // Only code 1 with a parked callback is handled here; anything else goes to the
        // superclass. An empty results array counts as denied, and a single denial among the
        // results also denies.
        if (requestCode == 1 &&
        		geoCallback != null && geoOrigin != null) {
        	boolean granted = false;
            if (grantResults.length > 0) {
            	granted = true;
            	for (int grantResult: grantResults) {
    	            if (grantResult != PackageManager.PERMISSION_GRANTED) {
        	        	granted = false;
        	            break;
    	            }
            	}
            }
        	// The third argument false stops the WebView from remembering the decision. The fields
        	// are cleared afterwards so a later code-1 result cannot answer the same prompt twice.
        	geoCallback.invoke(geoOrigin, granted, false);
        	geoCallback = null;
        	geoOrigin = null;
        } else {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}	
	
	/**
	 * This class handles page load, error and URL loading events.
	 */
	final class CustomWebViewClient extends WebViewClient {

		/**
		 * Last URL handled or launched, starting as the empty string. When the page navigates to
		 * about:blank, handleUrl replays it.
		 */
		String lastUrl = "";
		
		private void handleLoadError(final WebView view, final String failingUrl) {
			// Only a failure of the URL recorded in currentUrl triggers the error handling;
			// failures of other URLs are ignored. The view is blanked first, and the Retry dialog
			// then appears only while the activity is resumed and not finishing.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (!resumed || isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871553.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (currentUrl != null) {
							// Retry reloads currentUrl. onPageStarted left it unchanged during the
							// blank load because about:blank is never recorded.
							view.loadUrl(currentUrl);
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,  int id) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		/**
		 * Older callback that passes the failing URL as a string; the overload below passes a
		 * request object instead. Both end in handleLoadError.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the crash was handled. The WebView is detached and
		 * destroyed, so later code must check webView for null, as invokeWebViewMethod, onKeyDown,
		 * onOptionsItemSelected and onDestroy do.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Drop the WebView once its renderer process is gone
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
		public void onLoadResource (WebView view, String url) {
			// Do nothing
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies set by the page are synced to storage after every finished load.
			CookieSyncManager.getInstance().sync();
			// Dropping the back/forward list once the blank page has loaded stops Back from
			// returning to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
	    }
	    
	    /**
	     * For API level 24 and above
	     */
	    @TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	// Newer callback; both overloads route into handleUrl, and the string overload also
	    	// swallows null or empty URLs.
	    	return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for an empty URL cancels the navigation without loading anything.
			if (url == null || url.equals("")) {
				// Do nothing
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}
		
		/**
		 * Returns true when the navigation is handled here and the WebView must not load it, and
		 * false to let the WebView load it. Branches are checked in order: app links first, then
		 * the listed intent schemes (sms and smsto only when openExternally is off), then the
		 * openExternally handling, the WebView's own asset URL and about:blank. Every other URL
		 * loads in place.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppLink(uri)) {
				// A failed app-link open only shows a toast; the URL is still treated as handled.
				if (!IntentUtils.openAppLink(Custompage871553.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}	        		
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Open URL
				launchIntent(Intent.ACTION_DIAL, 
						IntentFactory.prepareUri(
											UriUtils.toDialUri(uri), 
											5432), 
											R.string.dialer_not_available);
				// ACTION_DIAL with the converted dial URI opens the dialer with the number filled
				// in rather than placing the call. Like the branches below, it returns true even
				// if no app started.
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Open URL
				launchUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Open URL
				launchIntent(Intent.ACTION_VIEW, 
						IntentFactory.prepareUri(uri, 5418), 
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Open URL
				launchIntent(Intent.ACTION_VIEW, 
						IntentFactory.prepareUri(uri, 5418), 
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, 
						IntentFactory.prepareUri(uri, 5432), 
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, 
						IntentFactory.prepareUri(
											uri, 
											5383), 
											R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				String newUrl = null;
				Uri newUri = null;
				try {
					// With openExternally set, URIs that UriUtils.isWebUri accepts still load in
					// the WebView. Any other URI is converted by IntentFactory and handed to
					// IntentUtils.openUrl.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					// Open URL in external Browser
					newUri = IntentFactory.toExternalUri(uri);
					newUrl = newUri.toString(); 
					try {
						IntentUtils.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException e) {
				        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				} catch (Exception ex)
				{							
					// Report the URL that could not be opened
					if (UriUtils.isWebUri(uri)) {
						// The toast names the URI at the stage that failed: the original web URI,
						// the converted URI if conversion succeeded, or otherwise the original
						// URI.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();							
						lastUrl = url;
					}	
					return true;
				}
			}  else if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView load this asset URL itself
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Navigation to about:blank is replaced by lastUrl. If lastUrl has one of the
				// intent schemes checked here, handleUrl runs again on it to relaunch the app;
				// otherwise lastUrl is loaded in the view.
				Uri uriLastUrl = Uri.parse(lastUrl);
				boolean isIntent = false;
				if (uriLastUrl != null) {
					String uriScheme = uriLastUrl.getScheme();
					isIntent = "andromo".equals(uriScheme) || "tel".equals(uriScheme) || "mailto".equals(uriScheme) || "geo".equals(uriScheme) || "market".equals(uriScheme) || "vnd.youtube".equals(uriScheme) || "sms".equals(uriScheme) || "smsto".equals(uriScheme);
				}

				if (isIntent) {
					// Handle the last intent URL again
					handleUrl(view, uriLastUrl);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}
		}

		// Send intent for URI, and return TRUE if the activity was started
		private boolean launchUri(Uri uri, String scheme) {
			// Recording lastUrl before launching lets a later about:blank navigation relaunch this
			// URI. Any failure ends in a toast and false, and handleUrl ignores the return value.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
		        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}	
		}
				
		// Send intent from the specified action and URI, and return TRUE if the activity was started
		private boolean launchIntent(String action, Uri uri, int messageId) {
			// Works like launchUri but with an explicit action. A messageId of 0 suppresses the
			// toast.
			lastUrl = uri.toString();
			boolean running = false;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				running = true;
			} catch (Exception ex) {
				if (messageId != 0) {
			        Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
			}
			return running;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Back steps through the WebView history first. The activity handles the key only when there
	 * is no history or the WebView is gone.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Navigate back in the WebView history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {	        
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Refresh reloads currentUrl rather than the page on screen, so after an error
				// page it retries the failed URL. reload() is used only before any page has
				// started.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load a delayed ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before super.onDestroy and then nulled so later calls skip it.
		// It is already null if the renderer died.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
}

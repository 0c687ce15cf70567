/*
 * Shows a single web page in a WebView inside a toolbar activity, with a refresh menu item and a
 * content ad. NavigationClient decides for each link whether the WebView loads it or it goes out
 * as an intent to another app, and on a load error it swaps the page for about:blank and offers a
 * retry. ChromeClient answers geolocation prompts, parking the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult completes it.
 * currentUrl, set in onPageStarted, is what retry and refresh reload. pageLoading and refreshItem
 * keep the refresh animation right whether the menu is created before or after loading starts.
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

public class Custompage871556 extends AndromoActivity {
	/**
	 * Set to null after onRenderProcessGone or onDestroy, so every later use checks for null
	 * first.
	 */
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last page the WebView began loading, never about:blank, so retry and refresh go back to the
	 * real page after an error.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the error dialog is only shown while it is true.
	 */
	private boolean resumed;
	int pageIndex = -1;
	private int pendingRequestCode = -1;
	/**
	 * While false, sms and smsto links are sent to another app and the generic unknown-scheme
	 * branch in handleUrlOverride is skipped.
	 */
	private boolean handleUnknownSchemes = false;
	/**
	 * Passed to requestPermissions; the result handler treats the location as available only if
	 * every entry here is granted.
	 */
	private static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Lets onCreateOptionsMenu restart the refresh animation when a load began before the menu
	 * existed.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, ChromeClient denies every geolocation prompt at once and onCreate leaves
	 * WebView geolocation off.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomSupported = true;
	/**
	 * Held from a geolocation prompt until the permission dialog ends; the result handler invokes
	 * it and then clears it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	final class NavigationClient extends WebViewClient {
		/**
		 * Last URI that handleUrlOverride handled or let through; the about:blank branch replays
		 * it.
		 */
		String lastUrl = "";

	    /**
	     * Acts only when the failed URL equals currentUrl, so failures of subresources or of pages
	     * already left are ignored. The page is replaced with about:blank, and the dialog is built
	     * only while the activity is resumed and not finishing.
	     */
	    private void showConnectionErrorDialog(final WebView view, String url) {
	        // Ignore errors from after we navigated to another page.
	        if (currentUrl != null && currentUrl.equals(url)) {
	            // The blank load reaches onPageStarted without touching currentUrl, and
	            // onPageFinished then clears the back history.
	            view.loadUrl("about:blank");

	            if (resumed && !isFinishing()) {
	                AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(Custompage871556.this);
	                errorDialogBuilder.setTitle("No Internet connection");
	                errorDialogBuilder.setMessage("Please check your connection and try again.");
	                errorDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	if (currentUrl != null) {
	                            // Retry reloads currentUrl, which still holds the failed page
	                            // because about:blank never replaces it.
	                            view.loadUrl(currentUrl);
	                    	}
	                    }
	                });
	                errorDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                errorDialogBuilder.create().show();
	            }
	        }
	    }

	    /**
	     * Returns true when the intent built by IntentUtils.createIntent starts; any exception
	     * shows a toast and returns false. handleUrlOverride ignores the result and consumes the
	     * link either way.
	     */
	    private boolean openExternalUri(final Uri url, final String escapedScheme) {
            // Remember the URI so the web view can return to it after the other app.
            lastUrl = url.toString();

            try {
                Intent intent = IntentUtils.createIntent(url, escapedScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
	    }

		/**
		 * Returns true when the link was consumed and the WebView must not load it, false to let
		 * the WebView load it. The checks run in a fixed order: app links, then tel, sms/smsto,
		 * mailto, geo, market and vnd.youtube, then the unknown-scheme branch, then about:blank
		 * recovery, and last a plain in-place load.
		 */
		private boolean handleUrlOverride(WebView view, Uri url) {
			String scheme = url.getScheme();
		    final String strUrl = url.toString();


			// Check for andromo app uris
			if (UriUtils.isAppLink(url)) {
                // The link counts as consumed even when opening fails; the user just gets a toast.
                if (!IntentUtils.openAppLink(Custompage871556.this, url)) {
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
				lastUrl = url.toString();
				return true;
			}

		    // Check for Telephone links.
		    if ("tel".equals(scheme)) {
		        // The tel URI is rewritten by UriUtils.toDialUri and opened with ACTION_DIAL, so
		        // the dialer opens without placing the call.
		        launchIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
		        return true;
		    }

            // Check for SMS links.
            if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepareUri(url, 5432), scheme);
                return true;
            }

            // Check for mail links.
            if ("mailto".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Check for geo links.
            if ("geo".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs still load in place. Anything else is converted by
            // IntentFactory.toExternalUri and opened in another app, with lastUrl set to the
            // converted form.
            if (handleUnknownSchemes) {
                // For other links when the handleUnknownSchemes option is set, try launching the URL in another app.
                Uri newUri = null;
                String newUrl = null;
                try {
                    // URIs the web view handles itself are loaded in place.
                    if (UriUtils.isWebUri(url)) {
                        lastUrl = strUrl;
                        return false;
                    }

                    // Open anything else in another app.
                    newUri = IntentFactory.toExternalUri(url);

                    newUrl = newUri.toString();
                    try {
                        // A missing handler only shows a toast; the link is still consumed and
                        // lastUrl still takes the converted URL.
                        IntentUtils.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    // Handle errors.
                    if (UriUtils.isWebUri(url)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = strUrl;
                    return true;
                }
            }

			if ("file:///android_asset/webkit/".equals(strUrl)) {
		    	// Refuse to load that "file:///android_asset/webkit/" directory.
		    	return false;
		    }

			if ("about:blank".equalsIgnoreCase(strUrl)) {
                // Try to open the last URL.
                // We assume that the last attempt to open it caused it to get to "about:blank", and in that case the URL is still the one
                // that we want to open.
                Uri lastUri = Uri.parse(lastUrl);
                boolean uriWasHandledLocally = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    uriWasHandledLocally = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (uriWasHandledLocally) {
                    // Let the app handle it, instead of just loading it again in the web view.
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

		    // The default case records the URL and returns false, so the WebView loads it itself.
		    lastUrl = strUrl;
			return false;
		}

		/**
		 * Starts an intent with the given action and URI and returns whether it started. A zero
		 * errorMessageResId turns off the failure toast.
		 */
		private boolean launchIntentForUri(String intentAction, Uri uri, int errorMessageResId) {
			// Remember the URI so the web view can return to it after the other app.
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
			}
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		    // Ends the refresh animation that onPageStarted began and clears the flag that
		    // onCreateOptionsMenu checks.
		    pageLoading = false;
		    if (refreshItem != null) {
		        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		    }
			// Writes cookies gathered during the load to persistent storage; this needs the
			// instance created in onCreate.
			CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history here keeps the Back handling in onKeyDown from stepping onto
                // the blank error page, but it also drops all earlier entries.
                view.clearHistory();
            }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    // about:blank is skipped so currentUrl keeps pointing at the page that failed.
		    if (!url.equals("about:blank")) {
                currentUrl = url;
            }
		    pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String url) {
		    // Older callback that gets only the URL string; it goes through the same currentUrl
		    // filter as the request-based version below.
		    showConnectionErrorDialog(view, url);
		}

		@Override @TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
		    // request.getUrl() may be a subresource, and showConnectionErrorDialog then ignores it
		    // because it differs from currentUrl.
		    showConnectionErrorDialog(view, request.getUrl().toString());
		}

		/**
		 * Detaches and destroys the dead WebView and returns true, so the renderer crash does not
		 * take the app down. After this the refresh, back key, pause/resume and save handlers skip
		 * their work because webView is null.
		 */
		@Override
	    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	        // Let the host application know that we've handled this error
	        // and that it shouldn't crash.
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

		@Override @TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
			// Check for some URI schemes and launch intents for them.
			if ((strUrl != null) && (!strUrl.equals(""))) {
				// Both shouldOverrideUrlLoading variants route through handleUrlOverride.
				return handleUrlOverride(view, Uri.parse(strUrl));
			} else {
				// A null or empty URL is recorded and consumed, so nothing loads.
				lastUrl = strUrl;
			}
			return true;
		}
	}

	final class ChromeClient extends WebChromeClient {
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the estimated size; for example, an estimate of 5,000,000 bytes gets a
	        // quota of 10,000,000.
	        quotaUpdater.updateQuota(estimatedSize * 2); // just give 2 x requested size
	    }

	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	    	if (!geolocationEnabled) {
	            callback.invoke(origin, false, false);
	            return;
	    	}

	    	final boolean fineLoc = ContextCompat.checkSelfPermission(Custompage871556.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	    	final boolean coarseLoc = ContextCompat.checkSelfPermission(Custompage871556.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	    	if (fineLoc && coarseLoc) {
	            callback.invoke(origin, true, false);
	            return;
	    	}

    		pendingGeoCallback = callback;
    		pendingGeoOrigin = origin;
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871556.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871556.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		    	String msg = getString(R.string.location_permission_request);
		    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	        switch (which) {
		    	        // Request code 1 is the value onRequestPermissionsResult checks before it
		    	        // completes the stored callback.
		    	        case DialogInterface.BUTTON_POSITIVE:
		    	            // Yes button clicked
		    	            ActivityCompat.requestPermissions(Custompage871556.this, locationPermissions, 1);
		    	            break;

		    	        case DialogInterface.BUTTON_NEGATIVE:
		    	            // No button clicked
		    	            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
		    	            break;
		    	        }
		    	    }
		    	};
		    	AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871556.this);
		    	builder.setMessage(msg)
	    	    .setPositiveButton(android.R.string.ok, dialogClickListener)
	    	    .setNegativeButton(android.R.string.cancel, dialogClickListener)
	    	    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog without a button counts as a refusal, so the page
						// is not left waiting.
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
	    	    })
	    	    .create().show();
	    	} else {
	           	ActivityCompat.requestPermissions(Custompage871556.this, locationPermissions, 1);
	    	}
	    }
	}

	/**
	 * Calls a public no-argument WebView method by name. A missing or failing method is silently
	 * skipped, so onPause and onResume go on either way.
	 */
	private void invokeWebViewMethod(final String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Does nothing until onCreateOptionsMenu sets refreshItem; that method restarts the animation
	 * if pageLoading is still true.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage871556_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * One static helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Custompage871556_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		// Both clients are installed before any URL is loaded below, so the first navigation
		// already goes through them.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new NavigationClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the database path from the package name, e.g. "/data/data/<package>/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Available on Android 5.0+.
		if (Build.VERSION.SDK_INT >= 21) {
			// Allows some HTTP content on HTTPS pages and accepts third-party cookies in this
			// WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
		}
		// Available on Android 2.2+.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all zoom settings; pinch zoom works while the on-screen zoom buttons
		// stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomSupported);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomSupported);
		webView.getSettings().setLoadWithOverviewMode(zoomSupported);
		webView.getSettings().setUseWideViewPort(zoomSupported);
		// Downloads go to another app as ACTION_VIEW with the server's MIME type; if none matches,
		// IntentUtils.openUrl is tried with the bare URL.
		webView.setDownloadListener(
			new DownloadListener() {
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					// File download was initiated, open it in another activity
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), mimetype);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// No application can handle the download, try forcing a browser to handle it.
						IntentUtils.openUrl(webView.getContext(), url);
					}
				}
			}
		);
		String uri = "";
		Intent intent = getIntent();
		if (intent != null) uri = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
		// Without that extra, saved WebView state is restored after recreation; on a fresh start
		// the default URL from resources is loaded.
		if ((uri == null) || (uri.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage871556_webview_content));
			}
		} else {
			uri = "file:///android_asset/Custompage871556" + uri;
			webView.loadUrl(uri);
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu may be created after the first page has started loading, so the animation is
        // restarted here from pageLoading.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed and dropped before super.onDestroy.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and only leaves the activity when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
    		if (webView != null) {
    			// currentUrl is preferred over reload() because after an error the WebView shows
    			// about:blank, which reload() would just load again.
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
		// Forwards the pause to the WebView, stops cookie syncing, and clears resumed so no error
		// dialog opens while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	// Only request code 1 with a stored callback is handled here; anything else goes to the
    	// superclass.
    	if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		return;
    	}
    	// Location is available only if every result is granted; for example, [GRANTED, DENIED]
    	// gives false. An empty array, as when the request is interrupted, also counts as refused.
    	boolean available = true;
		if (grantResults.length > 0) {
			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) {
					available = false;
					break;
				}
			}
		} else {
			available = false;
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, available, false);
		// Clearing both fields means a later result cannot invoke the same callback a second time.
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
		if (webView != null) {
			// Matched by restoreState in onCreate, which is used when the intent carries no
			// navigation extra.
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

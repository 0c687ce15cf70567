/*
 * Shows one custom page in a WebView inside the activity, with toolbar, refresh menu item, ads and
 * back-key history navigation. onCreate configures the WebView, attaches PageChromeClient and
 * PageWebViewClient, then loads an asset page named by the launching intent, the saved WebView
 * state, or a default URL from resources. PageWebViewClient sends every navigation through
 * handleUrl, which either lets the WebView load it or hands it to another app through an intent.
 * The activity and the clients share pageUrl, loading and lastLoadedUrl, which drive the refresh
 * indicator, the retry dialog and recovery from the about:blank error placeholder.
 * PageChromeClient also runs the location-permission flow, whose result arrives in
 * onRequestPermissionsResult.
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

/**
 * Shows a custom page in a WebView.
 */
public class Custompage871551 extends AndromoActivity {

	// Views and layouts
	WebView webView;
	/**
	 * Set in onCreateOptionsMenu; stays null until the menu exists, so each use checks it first.
	 */
	MenuItem refreshItem;

	/**
	 * URL of the last real page started, never about:blank; refresh and the retry dialog reload it
	 * instead of the current page.
	 */
	private String pageUrl;
	int defaultIndex = -1;
	private int cachedIndex = -1;
	private boolean resumed;
	private boolean openExternalLinks = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can still show the
	 * refresh indicator.
	 */
	private boolean loading = false;

	/**
	 * While false, every page geolocation prompt is denied at once in
	 * onGeolocationPermissionsShowPrompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied to the zoom, overview and wide-viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;

	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult treats only this code
	 * as a geolocation answer.
	 */
	private static final int REQUEST_LOCATION_PERMISSIONS = 1;
	/**
	 * Callback and origin of the geolocation prompt awaiting the system permission dialog; both
	 * are cleared once the answer is passed on.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection; lookup or invocation
	 * failures are swallowed, and nothing happens once webView has been destroyed and set to null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; onPageFinished collapses it
	 * again.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage871551_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Custompage871551_activity_title);

		// Must run before CookieSyncManager.getInstance is used in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client is attached before the geolocation setting so prompts always reach
		// PageChromeClient.
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's private databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed content and third-party cookies only have these settings from Lollipop on,
			// hence the version check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when enabled; only the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are handed to an app that views the URL with the server's MIME type;
				// if no app claims it, the plain URL is opened instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (final ActivityNotFoundException e) {
					// No app handles this type; fall back to opening the URL
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// Page source priority: a non-empty navigation extra wins, then saved WebView state, then
		// the default resource URL.
		String source = "";
		Intent intent = getIntent();
		if (intent != null) {
			source = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
		}
		if (source != null && !source.equals("")) {
			String url = "file:///android_asset/" + Custompage871551.class.getSimpleName() + source;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage871551_webview_content));
		}

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a load has started, so the indicator is started here if
		// onPageStarted already ran.
		if (loading) {
			startRefreshIndicator();
		}
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	@Override
	public void onDestroy() {
		// Destroying and nulling the WebView releases it; every other method checks webView for
		// null afterwards.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only reaches the activity once no earlier page
		// is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (webView != null) {
			// pageUrl is preferred over reload because after a load error the WebView shows
			// about:blank and reload would only reload the blank page.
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
		// Pauses the WebView and cookie syncing alongside the activity; resumed gates whether the
		// retry dialog may be shown.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or an answer arriving with no pending geolocation prompt, is
        // left to the base class.
        if (requestCode != REQUEST_LOCATION_PERMISSIONS || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as a denial; otherwise every requested permission must be
        // granted.
        boolean allSuccess = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allSuccess = false;
                break;
            }
        }
        // The last argument false means the WebView does not remember this answer for the origin,
        // so the page asks again next time.
        geoCallback.invoke(geoOrigin, allSuccess, false);
        geoCallback = null;
        geoOrigin = null;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView and cookie syncing, and marks the activity as able
		// to show dialogs.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (webView != null) {
			// Saved here so onCreate can restore the history when no navigation extra is given.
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

	final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, so an estimated 500,000 bytes raises the quota to
			// 1,000,000.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The system permission dialog is needed if either fine or coarse location is
                // missing; with both granted the page is allowed straight away.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871551.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871551.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored so onRequestPermissionsResult or the dialog buttons can answer this
                    // prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system suggests a rationale, the explanation dialog comes first,
                    // and only OK goes on to the permission request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871551.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage871551.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickL = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage871551.this, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSIONS);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny the page
                                        // without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelL = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage871551.this).setMessage(message).setPositiveButton(android.R.string.ok, clickL).setNegativeButton(android.R.string.cancel, clickL).setOnCancelListener(cancelL).create().show();

                    } else {
                        ActivityCompat.requestPermissions(Custompage871551.this, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSIONS);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
		}
	}

	/**
	 * Decides, for each navigation, whether the WebView loads the URL or another app handles it,
	 * and recovers from load errors through an about:blank placeholder.
	 */
	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL navigated to or launched, used to recover when navigation reaches about:blank.
		 */
		String lastLoadedUrl = "";

		private void showRetryDialog(final WebView view, String failingUrl) {
            // Only a failure of the main page counts; failed sub-resources, whose URLs differ from
            // pageUrl, are ignored.
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                // The placeholder hides the WebView error page; handleUrl and onPageFinished treat
                // about:blank specially.
                view.loadUrl("about:blank");
                // A dialog is only shown to a resumed activity that is not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871551.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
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

		/**
		 * Returns true when the URL was handled here and the WebView must not load it, false to
		 * let the WebView load it itself. Schemes are tested in order, so a tel URI is dialed even
		 * when openExternalLinks is true.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlStr = uri.toString();

			// App links go to another app; lastLoadedUrl is recorded even when opening fails and a
			// toast is shown instead.
			if (UriUtils.isAppLink(uri)) {
				boolean handled = IntentUtils.openAppLink(Custompage871551.this, uri);
				if (!handled) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto links are launched only while openExternalLinks is false;
                // otherwise they fall to the external-links branch.
                launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternalLinks) {
                // Declared outside the try so the failure handling below can report the converted
                // URI.
                Uri loadUrl = null;
                String urlToLoad = null;
				try {
					// Web URIs still load inside the WebView; any other scheme is converted and
					// opened in an external app.
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = urlStr;
						return false;
					} else {
						loadUrl = IntentFactory.toExternalUri(uri);
                        urlToLoad = loadUrl.toString();
					}

					try {
						IntentUtils.openUrl(view.getContext(), urlToLoad);
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = urlToLoad;
					return true;
				} catch (final Exception e) {
					// Fall through to the failure message below
				}

				// Choose the failure text: a web URI is formatted for display, a converted URI is
				// reported and counted as handled, otherwise the raw URI is shown.
				final String toastMsg;
				if (UriUtils.isWebUri(uri)) {
					toastMsg = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
				} else if (loadUrl != null) {
					toastMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(loadUrl));
					Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
					lastLoadedUrl = urlToLoad;
					return true;
				} else {
					toastMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
				}
				Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
				lastLoadedUrl = urlStr;
				return true;
			} else {
				// The WebView's own internal asset URL always loads normally.
				if ("file:///android_asset/webkit/".equals(urlStr)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(urlStr)) {
					// Reaching about:blank means the error placeholder is being left, so the last
					// real URL is replayed instead of the blank page.
					uri = Uri.parse(this.lastLoadedUrl);
					if (uri != null) {
						scheme = uri.getScheme();
					} else {
						scheme = "";
					}
					// Re-handle the last URL if it used one of the schemes handled above
					boolean validScheme = false;
					if ("andromo".equals(scheme)) {
						validScheme = true;
					} else if ("tel".equals(scheme)) {
						validScheme = true;
					} else if ("mailto".equals(scheme)) {
						validScheme = true;
					} else if ("geo".equals(scheme)) {
						validScheme = true;
					} else if ("market".equals(scheme)) {
						validScheme = true;
					} else if ("vnd.youtube".equals(scheme)) {
						validScheme = true;
					} else if ("sms".equals(scheme) || "smsto".equals(scheme)) {
						validScheme = true;
					}
					// A listed scheme goes back through handleUrl so its app is launched again;
					// anything else is reloaded in the WebView.
					if (validScheme) {
						handleUrl(view, uri);
					} else {
						view.loadUrl(this.lastLoadedUrl);
					}
					return true;
				} else {
					// Ordinary URLs load in the WebView and become the new recovery target.
					lastLoadedUrl = urlStr;
					return false;
				}
			}
		}

		/**
		 * Records the URI before launching so the about:blank recovery can replay it; a toastMsg
		 * of 0 suppresses the failure toast. Returns whether an activity was started.
		 */
		private boolean launchIntentOrToast(String action, Uri uri, int toastMsg) {
            lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (toastMsg != 0) {
					Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

        /**
         * Same as launchIntentOrToast, but IntentUtils builds the intent from the URI and scheme,
         * and failure always shows the generic toast.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state and indicator, then flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			// Clearing history at the placeholder stops the back key from returning to pages
			// before the failure.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The placeholder never replaces pageUrl, so refresh and retry still target the failed
			// page.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			loading = true;
			startRefreshIndicator();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads end in showRetryDialog; this older one receives the failing URL
			// directly.
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Removes the dead WebView from its parent and destroys it; returning true tells the
			// system the app has handled the lost renderer, so it is not killed.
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
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as lastLoadedUrl and blocked without loading.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

	}
}

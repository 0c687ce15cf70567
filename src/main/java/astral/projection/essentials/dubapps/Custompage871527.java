/*
 * Hosts one WebView screen that loads a bundled asset page named in the launching intent, a saved
 * state, or a default URL from resources, and routes link clicks through an inner WebViewClient.
 * That client's handleUrl sends phone, mail, map, store, video and SMS links to other apps through
 * intents and lets ordinary URLs load in place, remembering the last URL in lastUrl so that an
 * about:blank load can be replaced or dispatched again. Page start and finish callbacks set the
 * shared loading flag, toggle the refresh item's action view, and record currentUrl, which refresh
 * and the retry dialog reload. The inner chrome client answers geolocation prompts, parking the
 * WebView callback and origin in fields until the permission result or a rationale dialog settles
 * them. Lifecycle methods pause, resume, save and destroy the WebView and start or stop cookie
 * syncing.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Custompage871527 extends AndromoActivity
{
	/**
	 * Set in onCreate and set to null by onDestroy or onRenderProcessGone, so later key, menu and
	 * lifecycle code checks it for null first.
	 */
	WebView webView;

	/**
	 * Null until onCreateOptionsMenu caches it; its action view is expanded while a page loads and
	 * collapsed in onPageFinished.
	 */
	MenuItem refreshItem;

	/**
	 * -1 means unresolved; onCreate asks AdSlotResolver only while the value is still -1.
	 */
	int adMode = -1;

	private int pendingAdMode = -1;

	/**
	 * Last non-blank URL whose load started; refresh and Retry reload it, and showRetryDialog
	 * compares failing URLs against it.
	 */
	private String currentUrl;

	/**
	 * resumed is true between onResume and onPause and gates the retry dialog; loading is true
	 * between onPageStarted and onPageFinished. The other three are switches read in onCreate, the
	 * chrome client and handleUrl.
	 */
	private boolean resumed, externalSchemesEnabled = false, loading = false, geolocationEnabled = false, zoomEnabled = true;

	/**
	 * Pending geolocation answer, held while a runtime permission request or rationale dialog is
	 * open; onRequestPermissionsResult answers it with geoOrigin and clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so one checker serves every instance of this screen in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	/**
	 * Looks up a public no-argument WebView method by name and invokes it on webView; a missing
	 * method, an access failure or an exception thrown inside the call is swallowed, and nothing
	 * happens once the WebView is gone.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				return;
			}
		}
	}

	/**
	 * True when any path segment, after a further split on backslash characters, is exactly "..".
	 * For example "/a/../b" gives segments a, .., b and returns true, while "/a..b/c" returns
	 * false.
	 */
	private static boolean hasParentSegment(String url) {
		for (String segment : Uri.parse(url).getPathSegments()) {
			for (String part : segment.split("\\\\")) {
				if (part.equals("..")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * onCreateOptionsMenu also calls this when a load began before the menu existed.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage871527_activity_title);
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
		// Reachability of the parent screen is answered by the shared checker under the key
		// "material".
		return sharedHelper.isReachable(this, "material");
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
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A value already assigned to adMode before onCreate is kept.
		if (adMode == -1)
			adMode = AdSlotResolver.resolve(this);

		// set activity title
		setToolbarTitle(R.string.Custompage871527_activity_title);

		// Creates the cookie sync singleton that onResume, onPause and onPageFinished later fetch
		// with getInstance, so this must run before any of them.
		CookieSyncManager.createInstance(this);

		// The layout set in setContentView must contain webView1, or the settings calls below
		// throw.
		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());

		// The chrome client checks the same flag before asking for location permissions.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed HTTP and HTTPS content uses compatibility mode and this WebView
		// accepts third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Use mixed HTTP/HTTPS content
			webView.getSettings().setMixedContentMode(WebSettings
					.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Give current web view third party cookie support
			CookieManager.getInstance()
					.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Every zoom-related setting follows zoomEnabled, while the on-screen zoom buttons stay
		// hidden and pinch zoom alone remains.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hand the download to an external app, falling back to opening the url
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The URL and its MIME type form one view intent; if no activity takes that pair,
				// the bare URL is opened through IntentUtils instead.
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// pageName stays empty without an intent and becomes null when the extra is absent; both
		// cases take the else branch.
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
		}

		if (pageName != null && !pageName.equals("")
				&& !hasParentSegment("file:///android_asset/Custompage871527" + pageName)) {
			// Do not restore previous state if we are at an interior page...
			String url = "file:///android_asset/Custompage871527" + pageName;
			webView.loadUrl(url);
		} else {
			// Saved WebView state is restored only on re-creation; a first start loads the default
			// URL from resources.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage871527_webview_content));
			}
		}

		// The same layout is filled again in onDelayedAdLoad, both times with position NONE.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		// Load ad content
		AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// cache references
		refreshItem = menu.findItem(R.id.refresh);
		// A load can start before the menu exists, so the animation is started here if that load
		// is still running.
		if (loading) {
			// show loading animation
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		// Load ad content
		AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// After destroy the field is nulled so key, menu and state handlers skip the dead
			// WebView.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is none does the key reach the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		@IdRes int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				if (webView != null) {
					// Loading currentUrl instead of calling reload requests the real page again
					// after an error replaced it with about:blank; without a recorded URL the
					// shown page is reloaded.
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

		// Cookie syncing stops with the WebView, and resumed turns false so no retry dialog opens
		// while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 is the geolocation request. Permission counts as granted only when the array
			// is non-empty and every entry is PERMISSION_GRANTED: {GRANTED, DENIED} gives false,
			// and the empty array of a cancelled request also gives false. The answer is not
			// retained, and the pending pair is cleared afterwards.
			case 1: {
				if (geoCallback != null && geoOrigin != null) {
					// If request is cancelled, the result arrays are empty.
					boolean allowed = false;

					if (grantResults.length > 0) {
						allowed = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allowed = false;
								break;
							}
						}
					}

					geoCallback.invoke(geoOrigin, allowed, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// Without a pending geolocation prompt the result goes to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause: WebView resumed by reflection, cookie syncing restarted, and retry
		// dialogs allowed again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses this bundle when the activity is
		// re-created.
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

	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size each time a database exceeds its quota; an estimate
			// of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation on, the origin is allowed at once if both permissions are held;
			// otherwise the callback is parked and permission is requested, possibly after a
			// rationale dialog.
			if (geolocationEnabled) {
				// Check for permission
				if (ContextCompat.checkSelfPermission(Custompage871527.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Custompage871527.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The final false tells the WebView not to remember this decision for the
					// origin.
					callback.invoke(origin, true, false);
				} else {
					// Stored so onRequestPermissionsResult or the dialog listeners can answer
					// later.
					geoCallback = callback;
					geoOrigin = origin;

					// When neither permission needs a rationale, the system request is made
					// directly; otherwise a dialog explains first, its OK button makes the same
					// request, and Cancel or dismissal denies the origin.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871527.this, Manifest.permission.ACCESS_FINE_LOCATION)
						  && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871527.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Directly ask for the permission
						ActivityCompat.requestPermissions(Custompage871527.this, locationPermissions, 1);
					} else {
						String locationRequestText = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// User agrees, ask for the permission
										ActivityCompat.requestPermissions(Custompage871527.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// User denies permission request.
										geoCallback.invoke(geoOrigin, false, false);
										break;

									default:
										// Ignore other buttons
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dialog cancelled, deny permission request.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						// Prompt the user
						new android.support.v7.app.AlertDialog.Builder(Custompage871527.this)
								.setMessage(locationRequestText)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					}
				}
			} else {
				// With geolocation off, every origin is denied without storing anything.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Decides for each URL whether this WebView loads it or another app does, and keeps lastUrl so
	 * that about:blank loads can be replaced.
	 */
	final class PageWebViewClient extends WebViewClient
	{
		/**
		 * URL most recently handled by handleUrl or the start helpers; starts empty, and
		 * about:blank is replaced by it.
		 */
		String lastUrl = "";

		/**
		 * Errors for URLs other than currentUrl, such as subresources, are ignored. For the
		 * current page the WebView is blanked, and the dialog shows only while the activity is
		 * resumed and not finishing; Retry reads currentUrl at click time.
		 */
		private void showRetryDialog(final WebView view, String url) {
			// Only react to errors of the current page
			if (currentUrl != null && currentUrl.equals(url)) {
				// Stop showing the failed page
				view.loadUrl("about:blank");

				// inform user
				if (resumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder connectionStatusAlert = new android.support.v7.app.AlertDialog.Builder(Custompage871527.this);
					connectionStatusAlert.setTitle("No Internet connection");
					connectionStatusAlert.setMessage("Please check your connection and try again.");

					connectionStatusAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});

					connectionStatusAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					connectionStatusAlert.create().show();
				}
			}
		}

		/**
		 * Records the URI before launching, so a later about:blank dispatches it again; any
		 * failure to build or start the intent shows a toast and returns false.
		 */
		private boolean startExternalActivity(Uri uri, String scheme) {
			// Record this url so we don't reload it on an about:blank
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
		 * Like startExternalActivity but with a plain action intent; a message id of 0 suppresses
		 * the toast.
		 */
		private boolean startActivityWithFallback(String action, Uri uri, int errorMessageId) {
			// Record this url so we don't reload it on an about:blank
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the URL was consumed or handed to another app, false when the WebView
		 * should load it. Checks run in order: app links, fixed external schemes, then either the
		 * external-schemes branch or the about:blank handling.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Links that the app opens itself
			if (UriUtils.isAppLink(uri)) {
				// A failed app link still counts as handled; the toast shows the display form of
				// the URI.
				if (!IntentUtils.openAppLink(Custompage871527.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				// Record this url so we don't reload it on an about:blank
				lastUrl = uri.toString();
				return true;
			}

			// Each fixed scheme returns true whether or not an app was found. sms and smsto are
			// caught here only while externalSchemesEnabled is false; otherwise they reach the
			// branch below.
			if ("tel".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalActivity(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With external schemes on, web URIs load in place and other URIs are converted by
			// IntentFactory and opened externally; if the check or the conversion throws, the
			// labelled block is left and the failure toasts below run.
			if (externalSchemesEnabled) {
				String webUriString = null;
				Uri webUri = null;

				openExternally: {
					try {
						if (UriUtils.isWebUri(uri)) {
							// Do not override, to be handled by this WebView
							lastUrl = uriString;
							return false;
						}

						webUri = IntentFactory.toExternalUri(uri);
						webUriString = webUri.toString();
					} catch (Exception e) {
						break openExternally;
					}

					try {
						try {
							// A missing handler only shows a toast; the URL still counts as
							// handled and is recorded.
							IntentUtils.openUrl(view.getContext(), webUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast
									.LENGTH_SHORT).show();
						}

						// Record this url so we don't reload it on an about:blank
						lastUrl = webUriString;
						return true;
					} catch (Exception e) {
						// Trap and continue
					}
				}

				// The url could not be opened, alert the user with a Toast
				String message;
				// Web URIs get a formatted display string; if a converted URI exists, it is shown
				// and recorded instead of the original; otherwise the original's display string is
				// used.
				if (UriUtils.isWebUri(uri)) {
					message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
				} else if (webUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(webUri)), Toast.LENGTH_SHORT).show();

					// Record this url so we don't reload it on an about:blank
					lastUrl = webUriString;
					return true;
				} else {
					message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
				}

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

				// Record this url so we don't reload it on an about:blank
				lastUrl = uriString;
				return true;
			} else {
				// This asset URL is left to the WebView before the about:blank check.
				if ("file:///android_asset/webkit/".equals(uriString)) {
					// Let the WebView load this page itself
					return false;
				}

				// 'about:blank' is loaded after a failed page or an external link
				if ("about:blank".equalsIgnoreCase(uriString)) {
					// Hide the 'about:blank' from the user...

					// Links with external schemes are dispatched again instead of being loaded
					boolean handled = false;

					// lastUrl decides what replaces about:blank: a link with one of the listed
					// external schemes goes through handleUrl again, anything else is loaded again
					// in the WebView. After a mailto link the mail intent fires again; after an
					// https page that page reloads.
					Uri oldUri = Uri.parse(lastUrl);
					if (oldUri != null) {
						String oldScheme = oldUri.getScheme();
						if ("andromo".equals(oldScheme) || "tel".equals(oldScheme) || "mailto".equals(oldScheme)
										|| "geo".equals(oldScheme) || "market".equals(oldScheme) || "vnd.youtube".equals(oldScheme)
									  || "sms".equals(oldScheme) || "smsto".equals(oldScheme)) {
							// Load this external link again
							handled = true;
						}
					}

					if (handled) {
						handleUrl(view, oldUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}

				// Record this url so we don't reload it on an about:blank
				lastUrl = uriString;

				// Do not override, to be handled by this WebView
				return false;
			}
		}

		/*
		 * --------------------------------------------
		 * Standard WebViewClient Overrides
		 * --------------------------------------------
		 */

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears loading, collapses the refresh animation and flushes cookies for every
			// finished page.
			loading = false;

			if (refreshItem != null) {
				// stop loading animation
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history after the blank page keeps Back from returning to the page it
			// replaced.
			if (url.equals("about:blank")) {
				// Clean the back stack if special /error page
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank never replaces currentUrl, so refresh and Retry still target the real
			// page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;

			// show loading animation
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; takes the same currentUrl check as the newer one below.
			showRetryDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// Uses the request URL, so failing subresources that differ from currentUrl are
			// ignored.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The dead WebView is detached from its parent and destroyed, and returning true
			// reports the crash as handled; later handlers see webView as null.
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
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@SuppressLint("NewApi")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed without loading and stored in lastUrl.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}
	}
}

/*
 * Shows one web page in an Android WebView activity that has a toolbar, a refresh action in the
 * options menu and an ad area. onCreate configures the WebView and attaches PageWebViewClient and
 * PageChromeClient. It then loads an asset page named by an intent extra, restores saved state, or
 * loads a URL from a string resource. PageWebViewClient hands tel, sms, mailto, geo and similar
 * links to other apps, records the current page in pageUrl and the last handled link in lastUrl,
 * and swaps a failed main page for a blank page and a retry dialog. A page prompt for location is
 * parked in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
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

public class Custompage871561 extends AndromoActivity
{
	/**
	 * Placeholder page loaded after a connection error. When it is requested, handleUrl replays
	 * lastUrl, and when it finishes loading, onPageFinished clears the history.
	 */
	private static final String EXTERNAL_URI_BLANK_PAGE = "about:blank";
	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to a location request made
	 * from PageChromeClient.
	 */
	private static final int LOCATION_REQUEST_CODE = 1;
	private static ParentChecker helper = new ParentChecker();
	/**
	 * Last URL reported by onPageStarted, excluding the blank page. Refresh and the Retry button
	 * load it, and showConnectionError reacts only to failures of this URL.
	 */
	private String pageUrl;
	int navigationIndex = -1;
	private int selectedIndex = -1;
	MenuItem refreshItem;
	WebView webView;
	/**
	 * True between onResume and onPause. It gates the error dialog so that a dialog is only built
	 * while the activity is in the foreground.
	 */
	private boolean resumed;
	/**
	 * When true, web links stay in the WebView, other links are converted and opened by other
	 * apps, and sms links fall to that generic branch instead of their own.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu checks it because
	 * the menu can be built after a page has already started loading.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting and whether a page's location prompt can ever
	 * be granted; when false, every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending prompt held while the rationale dialog or the system permission request is open. The
	 * permission result clears it after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The item is kept so that refreshMenuIcon and onPageFinished can expand or collapse it as
		// a loading indicator.
		refreshItem = menu.findItem(R.id.refresh);
		if(loading)
			refreshMenuIcon();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		// pageUrl is preferred over reload() because after an error the WebView shows the blank
		// page, and reloading that would not retry the real page.
		if(id == R.id.refresh)
		{
			if(webView != null)
			{
				if(pageUrl != null)
					webView.loadUrl(pageUrl);
				else
					webView.reload();
			}
		}
		else
			return super.onOptionsItemSelected(item);
		
		return true;
	}
	
	/**
	 * Expands the refresh item's action view to signal loading; it does nothing until the menu has
	 * been created.
	 */
	protected final void refreshMenuIcon()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@SuppressLint({"SetJavaScriptEnabled", "DefaultLocale"})
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Custompage871561_activity_title);
		// Must run before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		if(geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Databases go under this app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The mixed-content and third-party-cookie calls need API 21 or newer.
		if(Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// One flag drives zoom, overview mode and wide viewport; the on-screen zoom buttons stay
		// hidden, so zooming is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that views its URL and MIME type; if none matches, the
		// bare URL is opened through IntentUtils instead.
		webView.setDownloadListener(new DownloadListener() 
		{
			@Override
			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(intent);
				} 
				catch (ActivityNotFoundException e) 
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}

		});

		String navigationPage = "";
		Intent intent = getIntent();

		if(intent != null)
			navigationPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");

		if(navigationPage != null && !navigationPage.equals(""))
		{
			String path = "file:///android_asset/Custompage871561".concat(String.valueOf(navigationPage));
			webView.loadUrl(path);
		}
		else
		{
			// no navigation page given
			if(savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Custompage871561_webview_content));
		}

		// The same ad request is repeated in onDelayedAdLoad.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
	}
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
	}

	@Override
	public void onDestroy()
	{
		// Nulling the field makes callWebViewMethod, onSaveInstanceState and the back key skip the
		// destroyed view.
		if(webView != null)
		{
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history; only when it has no earlier entry does the
		// activity handle the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage871561_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper, passing a fixed key.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Decides which URLs stay in the WebView, records lastUrl for replay, drives the loading
	 * indicator and turns main-page errors into the retry dialog.
	 */
	final class PageWebViewClient extends WebViewClient
	{
		/**
		 * The last link either handed to another app or left to the WebView. A later request for
		 * the blank page replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) 
		{
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * If the renderer dies, the view is detached and destroyed, and returning true tells
		 * WebView that the app handled the crash. From then on, the webView field is null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if(webView != null)
			{
				if(webView.getParent() instanceof ViewGroup)
				{
					((ViewGroup) webView.getParent()).removeView(webView);
				}
				webView.destroy();
				webView = null;
			}

			return true;
		}

		/**
		 * Records the URI before launching so that a later blank-page request can replay it. On
		 * any failure it shows the toast unless the id is 0, then returns false; the callers in
		 * handleUrl ignore the result.
		 */
		private boolean launchAction(final String action, final Uri data, final int toastStringId)
		{
			lastUrl = data.toString();
			
			try
			{ 
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				if(toastStringId != 0)
					Toast.makeText(getApplicationContext(), toastStringId, Toast.LENGTH_SHORT).show();
				
				return false;
			}
		}
		
		/**
		 * Same as launchAction, but IntentUtils builds the intent from the URI and scheme, and
		 * every failure shows the no-app toast.
		 */
		private boolean launchIntentForUri(final Uri data, final String scheme)
		{
			lastUrl = data.toString();

			try
			{ 
				Intent intent = IntentUtils.createIntent(data, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * The API 24 overload passes the request's Uri straight to handleUrl; the string overload
		 * parses first.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
		{
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// A null or empty URL is consumed with true, so the WebView loads nothing, and it is
			// still stored as lastUrl.
			if(url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		/**
		 * Returns true when the link is consumed (handed to an app, replaced or replayed) and
		 * false when the WebView should load it. App links are checked before any scheme, and the
		 * sms branch applies only when openExternally is false.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			if(UriUtils.isAppLink(uri)) 
			{
				if(!IntentUtils.openAppLink(Custompage871561.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme)) 
			{
				// Converted to a dial URI and opened with ACTION_DIAL, which shows the number in
				// the dialer rather than placing the call.
				launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} 
			else if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) 
			{ 
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				launchIntentForUri(smsUri, scheme);
				return true;
			}
			else if("mailto".equals(scheme)) 
			{
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} 
			else if("geo".equals(scheme)) 
			{
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)) 
			{
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)) 
			{
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else
			{
				// With openExternally set, web URIs return false and load in place; all others go
				// through IntentFactory.toExternalUri and IntentUtils.openUrl.
				if(openExternally)
				{
					String urlToOpen = null;
					Uri uriToOpen = null;

					try
					{
						if(UriUtils.isWebUri(uri))
						{
							lastUrl = url;
							return false;
						}

						uriToOpen = IntentFactory.toExternalUri(uri);
						urlToOpen = uriToOpen.toString();

						try
						{
							IntentUtils.openUrl(view.getContext(), urlToOpen);
						} 
						catch (ActivityNotFoundException e) 
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = urlToOpen;
						return true;
					}
					catch(Exception e)
					{}

					// Reached only if something in the try block threw beyond
					// ActivityNotFoundException. The toast depends on how far the block got: a web
					// URI, a converted uriToOpen, or neither.
					if(UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if(uriToOpen != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uriToOpen)), Toast.LENGTH_SHORT).show();
						lastUrl = urlToOpen;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

					lastUrl = url;
					return true;
				}
				else
				{
					// This asset path always loads inside the WebView.
					if("file:///android_asset/webkit/".equals(url))
						return false;
					else if(EXTERNAL_URI_BLANK_PAGE.equalsIgnoreCase(url))
					{
						Uri currentLastUri = Uri.parse(lastUrl);

						boolean parsed = false;				
						if(currentLastUri != null)
						{
							String currentLastScheme = currentLastUri.getScheme();
							parsed = "andromo".equals(currentLastScheme) || "tel".equals(currentLastScheme)
									|| "mailto".equals(currentLastScheme) || "geo".equals(currentLastScheme)
									|| "market".equals(currentLastScheme) 
									|| "vnd.youtube".equals(currentLastScheme)
									|| "sms".equals(currentLastScheme) || "smsto".equals(currentLastScheme);
						}

						if(parsed)
							handleUrl(view, currentLastUri);
						else
							view.loadUrl(lastUrl);

						return true;
					}
					else
					{
						lastUrl = url;
						return false;
					}
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Clears the loading flag, collapses the indicator and flushes cookies to storage.
			loading = false;
			if(refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();

			// Clearing the history after the blank page means the back key cannot step back onto
			// the failed page.
			if(url.equals(EXTERNAL_URI_BLANK_PAGE))
				view.clearHistory();
		}

		private void showConnectionError(final WebView view, String url)
		{
			// Only a failure of the main page counts, so a failing image or script on that page
			// does not replace it. The blank page is loaded first, and onPageStarted leaves
			// pageUrl unchanged for it, so Retry still targets the real page.
			if(pageUrl != null && pageUrl.equals(url))
			{
				view.loadUrl(EXTERNAL_URI_BLANK_PAGE);

				// Building a dialog while the activity is paused or finishing is skipped.
				if(resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage871561.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if(pageUrl != null)
								view.loadUrl(pageUrl);
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					alertBuilder.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showConnectionError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// The blank page is not recorded, so refresh and Retry keep targeting the real page.
			if(!url.equals(EXTERNAL_URI_BLANK_PAGE))
				pageUrl = url;

			loading = true;
			refreshMenuIcon();
		}
	}

	final class PageChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; for example, an estimate of 5 MB allows 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if(geolocationEnabled)
			{
				// Granting needs both fine and coarse location. The third argument, false, asks
				// WebView not to remember the decision for the origin.
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871561.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871561.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					callback.invoke(origin, true, false);
				else
				{
					// Stored before any dialog or request, because both answer asynchronously
					// through these fields.
					geoCallback = callback;
					geoOrigin = origin;

					// When Android advises a rationale, OK continues to the permission request,
					// while Cancel or dismissing the dialog denies the page immediately.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Custompage871561.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage871561.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String request = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage871561.this, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage871561.this);
						alertBuilder.setMessage(request);
						alertBuilder.setPositiveButton(android.R.string.ok, onClickListener);
						alertBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
						alertBuilder.setOnCancelListener(onCancelListener);

						alertBuilder.create().show();
					}
					else
						ActivityCompat.requestPermissions(Custompage871561.this, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
				}
			}
			else
				callback.invoke(origin, false, false);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();

		// Pauses the WebView through reflection, then stops cookie syncing.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Handles only a pending location prompt. An empty grantResults counts as denied, and any
		// single denial fails the whole request; for example, [GRANTED, DENIED] gives false.
		if(requestCode == LOCATION_REQUEST_CODE && geoCallback != null && geoOrigin != null)
		{
			boolean match = true;

			if(grantResults.length > 0)
			{
				for(int result : grantResults)
				{
					if(result != PackageManager.PERMISSION_GRANTED)
					{
						match = false;
						break;
					}
				}
			}
			else
				match = false;

			geoCallback.invoke(geoOrigin, match, false);
			// Cleared so that a later permission result cannot answer the same prompt twice.
			geoCallback = null;
			geoOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The saved state is what onCreate restores when no navigation page is given.
		if(webView != null)
			webView.saveState(outState);
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Calls a public no-argument WebView method by name. Lookup or invocation failures are
	 * swallowed, and nothing happens once webView is null after onDestroy or a renderer crash.
	 */
	private void callWebViewMethod(String name)
	{
		if(webView != null)
		{
			try 
			{
				WebView.class.getMethod(name).invoke(webView);
			}
			catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e) 
			{}
		}
	}
}

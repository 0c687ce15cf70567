/*
 * Hosts a WebView page that opens a bundled asset named by an intent extra, a restored session or
 * a default page from a string resource. The inner WebClient decides for each link whether the
 * WebView loads it or another app gets it through an intent, and it reopens the last link when
 * about:blank is requested. The fields currentUrl, loading, resumed and refreshItem connect
 * page-load callbacks to the refresh menu item, the refresh action and the connection-error
 * dialog. Page geolocation prompts go through ChromeClient, which keeps the WebView callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it for request code 1.
 */
package astral.projection.essentials.dubapps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Custompage871558 extends AndromoActivity {
  
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  
  /**
   * Requested together under request code 1, and onRequestPermissionsResult grants the page access
   * only if every entry comes back granted.
   */
  private static String[] locationPermissions = new String[] {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };
  
  WebView webView;
  MenuItem refreshItem;

  /**
   * True between onResume and onPause, and showConnectionError only shows its dialog while this is
   * true, so no dialog is built for a paused activity.
   */
  private boolean resumed;
  /**
   * Holds the last URL whose load started, excluding about:blank. Refresh and Retry reload it, and
   * showConnectionError compares failing URLs against it.
   */
  private String currentUrl;

  int pendingNavigation = -1;
  private int requestCode = -1;
  /**
   * When true, handleUrl sends every non-web link, sms included, to another app and keeps only web
   * URIs in the view.
   */
  private boolean openExternally = false;

  /**
   * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it because the menu
   * can be created after a load has already started.
   */
  private boolean loading = false;

  /**
   * While false, onCreate leaves the WebView geolocation setting alone and ChromeClient denies
   * every prompt at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives four settings at once: zoom support, built-in zoom, overview mode and wide viewport.
   */
  private boolean zoomEnabled = true;

  /**
   * geoCallback and geoOrigin hold one pending prompt at a time and are set to null again once
   * onRequestPermissionsResult has answered it.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  /**
   * Calls a public no-argument WebView method looked up by name through reflection. A missing
   * method, an access error or an exception thrown inside the call is swallowed, so the call does
   * nothing in those cases, and it also does nothing after webView was set to null.
   */
  private void invokeWebViewMethod(String method) {
    if (webView != null) {
      try {
        WebView.class.getMethod(method).invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  /**
   * Expands the refresh item's action view to show that a page is loading. It does nothing until
   * onCreateOptionsMenu has found the item.
   */
  protected final void updateRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage871558_activity_title);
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

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

	setToolbarTitle(R.string.Custompage871558_activity_title);

    // The sync manager is created here before onResume, onPause and onPageFinished call
    // CookieSyncManager.getInstance() on it.
    CookieSyncManager.createInstance(this);

    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());

	if (geolocationEnabled) {
	  webView.getSettings().setGeolocationEnabled(true);
	}

    webView.setWebViewClient(new WebClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // Stores web databases under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookies are set only on API 21 and later, where these
    // calls exist.
    if (Build.VERSION.SDK_INT >= 21) { // Build.VERSION_CODES.LOLLIPOP
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) { // Build.VERSION_CODES.ECLAIR_MR1
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden in every case.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);

    webView.getSettings().setSupportZoom(zoomEnabled);

    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are handed to any app that can view the URL with its MIME type. If no app can,
    // IntentUtils.openUrl gets the bare URL instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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
      url = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
    }

    if (url != null && !url.equals("")) {
      url = "file:///android_asset/" + "Custompage871558" + url;
      webView.loadUrl(url);
    }
    else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Custompage871558_webview_content));
    }

    // The same ad load runs again in onDelayedAdLoad.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    // If a load began before the menu existed, the updateRefreshItem call in onPageStarted found
    // no item, so the item is expanded here instead.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      updateRefreshItem();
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
      // The field is set to null after destroy so that invokeWebViewMethod, onKeyDown, refresh and
      // onSaveInstanceState skip the dead view.
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first steps through the WebView history, and the activity handles it only when no
    // history is left.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh: { //clicked refresh button
        if (webView != null) {
          if (currentUrl != null) {
            // Loads currentUrl rather than calling reload because an error swaps the page for
            // about:blank, and reload would then only reload the blank page.
            webView.loadUrl(currentUrl);
          }
          else {
            webView.reload();
          }
        }
        return true;
      }

      default: {
    	return super.onOptionsItemSelected(item);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    invokeWebViewMethod("onPause");

    // Cookie syncing stops while paused and starts again in onResume.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a prompt still pending is handled here, and every other result goes
    // to the superclass.
    if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // An empty result array, as from an interrupted request, counts as denied. For {GRANTED,
    // DENIED} the loop ends with granted false.
    boolean granted = false;
    if (grantResults.length > 0) {
      granted = true;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
    }

    // The answer is given with retain set to false, so the WebView asks again on the next prompt,
    // and the pending pair is then cleared.
    geoCallback.invoke(geoOrigin, granted, false);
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
    if (webView != null) {
      // Saves the WebView state into the same bundle that onCreate later passes to restoreState.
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
    // The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
    setContentView(R.layout.webview_main);
  }

  final class WebClient extends WebViewClient {

    /**
     * Holds the last URL handleUrl decided on, including links sent to other apps, so that an
     * about:blank request can reopen it.
     */
    String lastUrl = "";

    private void showConnectionError(final WebView view, String url) {
      // Acts only when the failing URL equals currentUrl, so failures reported for any other URL
      // are ignored. The page is replaced with about:blank, and the dialog's Retry reloads
      // currentUrl.
      if (currentUrl != null && currentUrl.equals(url)) {
        view.loadUrl("about:blank");

        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871558.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (currentUrl != null) {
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

    private boolean launchIntent(Uri contentUri, String scheme) {
      // lastUrl is set before the attempt, so a link is remembered even if no app opens it.
      lastUrl = contentUri.toString();

      try {
        Intent intent = IntentUtils.createIntent(contentUri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    private boolean startActionIntent(String action, Uri contentUri, int errorMessage) {
      lastUrl = contentUri.toString();

      try {
        Intent intent = new Intent(action, contentUri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        // An errorMessage of 0 fails with no toast.
        if (errorMessage != 0) {
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Returns true when the WebView must not load the URL, either because it was handled here or
     * dropped, and false to let the WebView load it. The checks run in a fixed order: app links,
     * then the listed schemes, then openExternally, then the asset and about:blank cases.
     */
    private boolean handleUrl(WebView view, Uri contentUri) {
      final String scheme = contentUri.getScheme();
      final String url = contentUri.toString();

      // An app link is always consumed, even when opening it fails, and in that case a toast shows
      // the link's display form.
      if (UriUtils.isAppLink(contentUri)) {
        if (!IntentUtils.openAppLink(Custompage871558.this, contentUri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(contentUri)), Toast.LENGTH_SHORT).show();
        }

        lastUrl = contentUri.toString();
        return true;
      }

      // if scheme is tel..
      if ("tel".equals(scheme)) {
        // A tel link only opens the dialer with the number filled in, through ACTION_DIAL; no call
        // is placed from here.
        Uri newUri = IntentFactory.prepareUri(UriUtils.toDialUri(contentUri), 5432);
        startActionIntent(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
        return true;
      }

      // if scheme is sms..
      if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri newUri = IntentFactory.prepareUri(contentUri, 5432);;
        launchIntent(newUri, scheme);
        return true;
      }

      // if scheme is mailto..
      if ("mailto".equals(scheme)) {
        Uri newUri = IntentFactory.prepareUri(contentUri, 5418);
        startActionIntent(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
        return true;
      }

      // if scheme is geo..
      if ("geo".equals(scheme)) {
        Uri newUri = IntentFactory.prepareUri(contentUri, 5418);
        startActionIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
        return true;
      }

      // if scheme is market..
      if ("market".equals(scheme)) {
        Uri newUri = IntentFactory.prepareUri(contentUri, 5432);
        startActionIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
        return true;
      }

      // if scheme is vnd.youtube..
      if ("vnd.youtube".equals(scheme)) {
        Uri newUri = IntentFactory.prepareUri(contentUri, 5383);
        startActionIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
        return true;
      }

      // is open externally selected..
      if (openExternally) {
        String message = null;
        Uri newUri = null;

        try {
          // content that stays in the webview..
          if (UriUtils.isWebUri(contentUri)) {
            lastUrl = url;
            return false;
          }

          newUri = IntentFactory.toExternalUri(contentUri);
          message = newUri.toString();

          try {
            IntentUtils.openUrl(view.getContext(), message);
          }
          catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          lastUrl = message;
          return true;
        }
        catch (Exception e) {
          // In the catch, a web URI is reported in formatted display form. If conversion produced
          // newUri but opening it threw, newUri is reported and the method returns at once;
          // otherwise the original URI is shown.
          if (UriUtils.isWebUri(contentUri)) {
            message = UriUtils.formatForDisplay(UriUtils.toDisplayString(contentUri));
          }
          else {
            if (newUri != null) {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
              lastUrl = message;
              return true;
            }
            else {
              message = UriUtils.toDisplayString(contentUri);
            }
          }
        }

        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, message), Toast.LENGTH_SHORT).show();

        lastUrl = url;
        return true;
      }

      // if resource is content/app/assets/webkit/..
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }

      // if referenced url is about:blank..
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri last = Uri.parse(lastUrl);
        if (last != null) {
          final String lastScheme = last.getScheme();
          boolean isRedirect = "andromo".equals(lastScheme)
                               || "tel".equals(lastScheme)
                               || "mailto".equals(lastScheme)
                               || "geo".equals(lastScheme)
                               || "market".equals(lastScheme)
                               || "vnd.youtube".equals(lastScheme)
                               || "sms".equals(lastScheme)
                               || "smsto".equals(lastScheme);
          if (isRedirect) {
            handleUrl(view, last);
          }
          else {
            view.loadUrl(lastUrl);
          }
        }
        return true;
      }

      // Any other URL loads in the WebView and becomes lastUrl.
      lastUrl = url;
      return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;

      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      CookieSyncManager.getInstance().sync();

      // When the about:blank placeholder finishes loading, the history is cleared so Back cannot
      // step through the blank page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is never stored, so refresh and Retry still target the real page.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }

      loading = true;
      updateRefreshItem();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String url) {
      showConnectionError(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // The newer callback reports the request URL, which goes through the same currentUrl
      // comparison.
      showConnectionError(view, request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The dead view is detached and destroyed, and the field is set to null. Returning true
      // reports the crash as handled, so the app process is not killed with it.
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

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading and is recorded as lastUrl.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      return handleUrl(view, Uri.parse(url));
    }
  }

  final class ChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants double the page's estimated size, so an estimate of 5 MB gets a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
      // Prompt flow: denied at once when the feature is off, and allowed at once when both
      // permissions are already held. Otherwise the callback is kept and the permissions are
      // requested, either directly or after a rationale dialog whose OK requests them and whose
      // Cancel or back press denies.
      if (!geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }

      if ((android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871558.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
          (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871558.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

        callback.invoke(origin, true, false);
        return;
      }

      geoCallback = callback;
      geoOrigin = origin;

      if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871558.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
          !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871558.this, Manifest.permission.ACCESS_COARSE_LOCATION)){
        ActivityCompat.requestPermissions(Custompage871558.this, locationPermissions, 1);
        return;
      }

      String message = getString(R.string.location_permission_request);      
      
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case Dialog.BUTTON_NEGATIVE: {
              geoCallback.invoke(geoOrigin, false, false);
              break;
            }

            case Dialog.BUTTON_POSITIVE: {
              ActivityCompat.requestPermissions(Custompage871558.this, locationPermissions, 1);
              break;
            }
          }
        }
      };
      
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          geoCallback.invoke(geoOrigin, false, false);
        }
      };
      
      new android.support.v7.app.AlertDialog.Builder(Custompage871558.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
  }

}

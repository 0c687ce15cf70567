/*
 * Shows one page in a WebView inside an activity and decides, link by link, whether the view loads
 * it or another app opens it. PageClient sends dial, SMS, mail, map, store, video and app links to
 * outside apps and keeps ordinary web links in the view. It replaces a failed main page with a
 * blank page and offers a retry dialog. ChromeClient connects page location requests to runtime
 * permissions, and the answer comes back through onRequestPermissionsResult. The activity's
 * lifecycle methods pass pause and resume to the view, save and restore its state, and expand the
 * refresh menu item while a page loads.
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

public class Custompage871564 extends AndromoActivity {

  /**
   * Set in onCreate and set to null in onDestroy and onRenderProcessGone, so the code that runs
   * later checks it for null before use.
   */
  WebView webView;
  /**
   * Stays null until onCreateOptionsMenu runs; startRefreshing and onPageFinished skip it while it
   * is null.
   */
  MenuItem refreshMenuItem;

  int pendingIndex = -1;
  private int spareIndex = -1;

  /**
   * Holds the last URL that began loading other than about:blank; the refresh item and the Retry
   * button reload it, and handleErrorPage compares errors against it.
   */
  private String pageUrl;
  /**
   * When true, sms and smsto links skip launchUriIntent, and any non-web link reaches the
   * external-open path at the end of handleUrl instead of loading in the view.
   */
  private boolean externalLinks = false;

  /**
   * True from onPageStarted until onPageFinished, so a menu built during a load can expand its
   * refresh item at once.
   */
  private boolean isLoading = false;
  /**
   * Read only in onCreate and in onGeolocationPermissionsShowPrompt; while false, every location
   * prompt is answered with a denial.
   */
  private boolean geolocationEnabled = false;
  /**
   * Kept by onResume and onPause so the error dialog appears only while the activity is in the
   * foreground.
   */
  private boolean resumed;
  /**
   * One flag drives all five zoom and viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;

  /**
   * Both permissions are requested together under request code 1, and onRequestPermissionsResult
   * matches that code.
   */
  private static String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * Holds the WebView's location callback while a permission request is pending;
   * onRequestPermissionsResult answers it and then clears it together with geoOrigin.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  /**
   * Owns navigation for the view: each link is dispatched by scheme, and lastUrl remembers the
   * last link handled so a blank error page can retry it.
   */
  final class PageClient extends WebViewClient {

    /**
     * Starts empty; every branch of handleUrl that consumes or loads a link records it here first.
     */
    String lastUrl = "";

    /**
     * API 24+ entry point; it passes the request's Uri to the same dispatcher as the string
     * variant.
     */
    @TargetApi(android.os.Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    /**
     * Older string entry point. A null or empty URL is consumed (true) and nothing is loaded.
     */
    @Override
    public boolean shouldOverrideUrlLoading (final WebView view, String url) {
      if(url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);
      }
      else {
        lastUrl = url;
        return true;
      }
    }

    /**
     * Returns true when the link is consumed (sent to another app or dropped) and false when the
     * WebView should load it. The order of the checks matters: app links are tested first, then
     * the fixed schemes, and only then the web handling. For example, "mailto:x@y" goes to
     * launchActionIntent with ACTION_VIEW and returns true, so it never reaches the view.
     */
    private boolean handleUrl(final WebView view, final Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      if(UriUtils.isAppLink(uri)) {
        // A failed app link still counts as consumed, so the view never tries to load it.
        if(!IntentUtils.openAppLink(Custompage871564.this, uri)) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      else if("tel".equals(scheme)) {
        // toDialUri feeds ACTION_DIAL, which opens the dialer with the number filled in and does
        // not place the call.
        launchActionIntent(Intent.ACTION_DIAL,
            IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
            R.string.dialer_not_available);

        return true;
      }
      else if(!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        // This branch only runs while externalLinks is false; otherwise SMS links fall through to
        // the external-open path.
        launchUriIntent(
            IntentFactory.prepareUri(uri, 5432), scheme);

        return true;
      }
      else if("mailto".equals(scheme)) {
        launchActionIntent(Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5418),
            R.string.no_email_clients_configured);

        return true;
      }
      else if("geo".equals(scheme)) {
        launchActionIntent(Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5418),
            R.string.no_app_found_to_open_map_location);

        return true;
      }
      else if("market".equals(scheme)) {
        launchActionIntent(Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5432),
            R.string.no_app_found_to_open_market_link);

        return true;
      }
      else if("vnd.youtube".equals(scheme)) {
        launchActionIntent(Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5383),
            R.string.no_app_found_to_open_url);

        return true;
      }
      else if(!externalLinks) {
        // This exact asset URL loads in the view and leaves lastUrl unchanged.
        if("file:///android_asset/webkit/".equals(url))
          return false;
        else if("about:blank".equalsIgnoreCase(url)) {
          // An error page replaced the last link; retry it as an app link or reload it
          Uri lastUri = Uri.parse(lastUrl);
          boolean lastUrlValid = false;
          if(lastUri != null) {
            String lastScheme = lastUri.getScheme();
            lastUrlValid = "andromo".equals(lastScheme)
                || "tel".equals(lastScheme)
                || "mailto".equals(lastScheme)
                || "geo".equals(lastScheme)
                || "market".equals(lastScheme)
                || "vnd.youtube".equals(lastScheme)
                || "sms".equals(lastScheme)
                || "smsto".equals(lastScheme);
          }
          if(lastUrlValid) {
            handleUrl(view, lastUri);
          }
          else {
            view.loadUrl(lastUrl);
          }
          return true;
        }
        else {
          // Records the link and then lets the WebView load it.
          lastUrl = url;
          return false;
        }
      }
      // Reached only when externalLinks is true. Web URIs still load in the view, and anything
      // else is converted by IntentFactory.toExternalUri and handed to IntentUtils.openUrl.
      Uri externalUri = null;
      String externalUrl = null;
      try {
        if(UriUtils.isWebUri(uri)) {
          lastUrl = url;
          return false;
        }
        externalUri = IntentFactory.toExternalUri(uri);
        externalUrl = externalUri.toString();
        try {
          IntentUtils.openUrl(view.getContext(), externalUrl);
        }
        catch(ActivityNotFoundException anf) {
          Toast.makeText(getApplicationContext(),
              R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
        lastUrl = externalUrl;
        return true;
      }
      catch(Exception e) {
        if(UriUtils.isWebUri(uri)) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
        }
        else if(externalUri != null) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
          lastUrl = externalUrl;
          return true;
        }
        else {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
      }
      lastUrl = url;
      return true;
    }

    /**
     * Sets lastUrl before the attempt so that a later about:blank retry can repeat it. Any
     * exception from building or starting the intent becomes a toast. Returns whether an activity
     * was started.
     */
    private boolean launchUriIntent(Uri uri, String scheme) {
      boolean returnResult = false;
      lastUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
        returnResult = true;
      }
      catch(Exception anf) {
        Toast.makeText(getApplicationContext(),
            R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return returnResult;
    }

    /**
     * Same contract as launchUriIntent, but the intent is built from a fixed action. A toastTextId
     * of 0 suppresses the failure toast.
     */
    private boolean launchActionIntent(String action, Uri uri, int toastTextId) {
      boolean returnResult = false;
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        returnResult = true;
      }
      catch(Exception e) {
        if(toastTextId != 0)
          Toast.makeText(getApplicationContext(), toastTextId, Toast.LENGTH_SHORT).show();
      }
      return returnResult;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      return;
    }

    /**
     * about:blank is not stored, so after an error pageUrl still names the real page for refresh
     * and retry.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if(!url.equals("about:blank"))
        pageUrl = url;
      isLoading = true;
      startRefreshing();
    }

    /**
     * Collapses the refresh item that onPageStarted expanded and syncs cookies. Clearing history
     * on the blank page stops Back from stepping onto the blank error page.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      isLoading = false;
      if(refreshMenuItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      CookieSyncManager.getInstance().sync();
      if(url.equals("about:blank"))
        view.clearHistory();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Legacy error callback; the same filter applies as for the newer variant.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      handleErrorPage(view, failingUrl);
    }

    /**
     * On API 23+ this fires for subresources as well, so handleErrorPage filters by URL.
     */
    @TargetApi(android.os.Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      String url = request.getUrl().toString();
      handleErrorPage(view, url);
    }

    /**
     * Acts only when the failing URL equals pageUrl, so a failed image or script leaves the page
     * alone. The page is swapped for about:blank, and the dialog is shown only while the activity
     * is resumed and not finishing.
     */
    private void handleErrorPage(final WebView view, String url) {
      if(pageUrl == null || !pageUrl.equals(url))
        return;

      view.loadUrl("about:blank");
      if(resumed && !isFinishing()) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871564.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Retry reloads pageUrl, which still holds the failed page because onPageStarted
            // ignores about:blank.
            if(pageUrl != null) {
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

    /**
     * Removes the view from its parent, destroys it and sets the field to null. Returning true
     * tells the system the app handled the crash, so the process keeps running without a view.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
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

  final class ChromeClient extends WebChromeClient {
    /**
     * Grants twice the estimated size. For example, an estimate of 5,000,000 bytes gives a quota
     * of 10,000,000.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // When both permissions are already held, the origin is allowed and the grant is not
      // retained (third argument false). Otherwise the callback is stored and the permissions are
      // requested, with a rationale dialog first when the system asks for one. The answer arrives
      // in onRequestPermissionsResult.
      if(geolocationEnabled) {
        if(android.support.v4.content.ContextCompat.checkSelfPermission(
            Custompage871564.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && android.support.v4.content.ContextCompat.checkSelfPermission(
              Custompage871564.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        }
        else {
          geoCallback = callback;
          geoOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(
              Custompage871564.this, Manifest.permission.ACCESS_FINE_LOCATION)
              || ActivityCompat.shouldShowRequestPermissionRationale(
              Custompage871564.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String reason = getString(R.string.location_permission_request);
            // OK starts the permission request, whose result answers the stored callback later;
            // Cancel denies the origin at once.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Custompage871564.this, locationPermissions, 1);
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                  default:
                    break;
                }
              }
            };
            // Dismissing the dialog without a button also denies the origin, so the page is not
            // left waiting.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871564.this)
              .setMessage(reason)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener);
            builder.create().show();
          }
          else
            ActivityCompat.requestPermissions(Custompage871564.this, locationPermissions, 1);
        }
      }
      else
        callback.invoke(origin, false, false);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Both clients are attached before any load, so the first page already goes through
    // PageClient. The navigation extra takes priority over saved state, and saved state over the
    // default page resource.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Custompage871564_activity_title);

    // Creates the cookie sync singleton that onPageFinished, onResume and onPause later fetch with
    // getInstance.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if(geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);
    webView.setWebViewClient(new PageClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content and third-party cookie settings exist only from API 21.
    if(Build.VERSION.SDK_INT >= 21) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if(Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download first tries an app that can view the URL with its MIME type; if no activity
    // matches, the URL goes to IntentUtils.openUrl.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
          return;
        }
        catch(ActivityNotFoundException anf) {
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });
    String initialUrl = "";
    Intent intent = getIntent();
    if(intent != null)
      initialUrl = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
    if(initialUrl != null && !initialUrl.equals("")) {
      initialUrl = "file:///android_asset/Custompage871564" + initialUrl;
      webView.loadUrl(initialUrl);
    }
    else if(savedInstanceState != null)
      webView.restoreState(savedInstanceState);
    else
      webView.loadUrl(getString(R.string.Custompage871564_webview_content));

    // Loads the ad into contentAdLayout when the activity is created; onDelayedAdLoad repeats the
    // same call.
    AdLoader.loadAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout),
        AdConfig.AdPosition.NONE,
        false);
	}

  @Override
  protected String getActivityTitleForAnalytics(){
    return getString(R.string.Custompage871564_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics(){
    return "Custom Page";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * A single static checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshMenuItem = menu.findItem(R.id.refresh);
    // If loading began before the menu existed, startRefreshing found no item then, so the item is
    // expanded here.
    if(isLoading)
      startRefreshing();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView's history first and falls to the default handling only when
    // there is none or the view is gone.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.refresh:
        if(webView != null) {
          // Reloading pageUrl rather than calling reload() recovers from the blank error page.
          // reload() is used only before any page has started.
          if(pageUrl != null)
            webView.loadUrl(pageUrl);
          else
            webView.reload();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    return;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout),
        AdConfig.AdPosition.NONE,
        false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // WebView state is saved so onCreate can restore the page when no navigation extra is given.
    if(webView != null)
      webView.saveState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * The refresh item stays expanded while a page loads; onPageFinished collapses it.
   */
  protected final void startRefreshing() {
    if(refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The WebView is paused and resumed with the activity through reflection; cookie syncing runs
    // only between onResume and onPause.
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
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // The view is destroyed before super.onDestroy and the field is set to null, so callbacks that
    // arrive late skip it.
    if(webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  // Calls a no-argument WebView method by name, ignoring it if unavailable
  private void invokeWebViewMethod(String name) {
    // Looks the method up by name and invokes it. A missing method, an access failure and any
    // exception thrown inside the method are all ignored.
    if(webView != null) {
      try {
        WebView.class.getMethod(name).invoke(webView);
      }
      catch(NoSuchMethodException nsme) {
      }
      catch(IllegalAccessException iae) {
      }
      catch(InvocationTargetException ite) {
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // Request code 1 with a pending callback is answered here. The origin is allowed only when
        // every result is granted, so [GRANTED, DENIED] gives false. An empty result array, which
        // means the request was interrupted, denies it. Clearing the pending pair afterwards keeps
        // a later result from reusing it.
        if(geoCallback != null && geoOrigin != null) {
          if (grantResults.length > 0) {
            boolean granted = true;
            for (int wasGranted : grantResults) {
              if (wasGranted != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
              }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
          } else {
            geoCallback.invoke(geoOrigin, false, false);
            geoCallback = null;
            geoOrigin = null;
          }
        }
        else
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
  }
}

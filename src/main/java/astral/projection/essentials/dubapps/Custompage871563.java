/*
 * Shows one web page in a WebView and routes its links, errors and geolocation prompts through the
 * app. The first page comes from an intent extra (an asset path), saved state or a configured URL,
 * in that order. UrlWebViewClient decides for each navigation whether the WebView loads it or
 * another app opens it. It shares currentUrl, loading and resumed with the activity, so the Retry
 * dialog, the refresh menu and its spinner follow the page in progress. ChromeClient parks a
 * geolocation callback in geoCallback/geoOrigin until the permission dialog or
 * onRequestPermissionsResult (request code 1) answers it.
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
 * Screen with configurable URL.
 */
public class Custompage871563 extends AndromoActivity {

  /**
   * Static, so all instances share it; only isParentReachable uses it, with the "material" key.
   */
  static private AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

  /**
   * Both permissions are requested together under request code 1, and onRequestPermissionsResult
   * treats the prompt as granted only if every entry comes back granted.
   */
  private static String[] locationPermissions = new String[] {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Null until onCreate finds the view, and set back to null when the render process dies or in
   * onDestroy, so every later use checks for null first.
   */
  WebView webView;
  int pendingState = -1;
  private int pendingId = -1;
  /**
   * The last non-blank URL whose load started. It decides whether an error belongs to the main
   * page, and it is what Retry and the refresh item reload.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; the error dialog is shown only while this is true.
   */
  private boolean resumed;

  /**
   * When true, handleUrl sends non-web URIs to other apps, and sms/smsto take that external branch
   * instead of their own.
   */
  private boolean openExternalLinks = false;
  /**
   * True from onPageStarted until onPageFinished, so a menu created mid-load can restore the
   * spinner.
   */
  private boolean loading = false;
  /**
   * Null until onCreateOptionsMenu runs; showRefreshing and onPageFinished both check it.
   */
  MenuItem refreshItem;

  /**
   * While false, the WebView setting is left off and every page prompt is denied at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives four zoom and viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;

  final class ChromeClient extends WebChromeClient
  {
    /**
     * Example: an estimated size of 1,000,000 bytes grants a quota of 2,000,000, whatever the
     * current or total use.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // request twice the estimated size
      quotaUpdater.updateQuota(2 * estimatedSize);
    }

    /**
     * Answers the prompt in one of three ways: deny when the feature is off, grant when both
     * permissions are held, or defer to a system request, with or without a rationale dialog
     * first.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (!geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }

      // Both permissions must already be granted. The retain flag is false, so the WebView asks
      // again on its next prompt.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871563.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
          android.support.v4.content.ContextCompat.checkSelfPermission(Custompage871563.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
        return;
      }

      // Stored before asking, because the answer arrives later in a dialog listener or in
      // onRequestPermissionsResult; a second prompt before then overwrites the pair.
      geoCallback = callback;
      geoOrigin = origin;
      // Should we show an explanation?
      if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871563.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
          !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871563.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        // No rationale is needed, so the system dialog opens directly; its result comes back with
        // request code 1.
        ActivityCompat.requestPermissions(Custompage871563.this, locationPermissions, 1);
        return;
      }

      String message = getString(R.string.location_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Custompage871563.this, locationPermissions, 1);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              geoCallback.invoke(geoOrigin, false, false); // user rejected
              break;
          }
        }
      };

      // Dismissing the dialog by back or an outside tap counts as a refusal, so the page is not
      // left waiting.
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          geoCallback.invoke(geoOrigin, false, false); // user cancelled
        }
      };

      new android.support.v7.app.AlertDialog.Builder(Custompage871563.this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create().show();
    }
  }

  final class UrlWebViewClient extends WebViewClient
  {

    /**
     * The last URL handled here or handed to another app. The about:blank branch of handleUrl
     * replays it; it starts empty.
     */
    String lastUrl = "";

    /**
     * Records lastUrl before trying, so it is set even when the launch fails. Any exception shows
     * messageId as a toast unless it is 0, and returns false; handleUrl ignores the result.
     */
    private boolean launchActivityForUri(String action, Uri uri, int messageId)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        if (messageId != 0)
        {
          Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Builds the intent with IntentUtils.createIntent, passing the scheme as the default; any
     * failure shows the generic no-app toast.
     */
    private boolean openUri(Uri uri, String defaultScheme)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = IntentUtils.createIntent(uri, defaultScheme);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Errors for URLs other than currentUrl, such as subresources, are ignored. Loading
     * about:blank hides the error page. Because onPageStarted skips blank pages, currentUrl still
     * names the failed page for Retry.
     */
    private void showErrorDialog(final WebView wv, String failingUrl)
    {
      if ((currentUrl == null) || (!currentUrl.equals(failingUrl)))
      {
        return;
      }
      wv.loadUrl("about:blank");
      // The blank page is loaded even when the dialog is then skipped for a paused or finishing
      // activity.
      if (!resumed || isFinishing())
      {
        return;
      }

      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage871563.this);
      builder.setTitle("No Internet connection");
      builder.setMessage("Please check your connection and try again.");
      builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which)
        {
          // Reads currentUrl when the button is clicked, not when the dialog was built.
          if (currentUrl != null)
          {
            wv.loadUrl(currentUrl);
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView webView, final WebResourceRequest request, WebResourceError error) {
        int errorType = error.getErrorCode();
        showErrorDialog(webView, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(final WebView wv, final int errorCode, final String description, final String failingUrl)
    {
      showErrorDialog(wv, failingUrl);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
    }

    /**
     * Stops the spinner and pushes cookies to storage. When the blank page finishes it clears the
     * whole back list, so Back cannot return to the failed page or anything before it.
     */
    @Override
    public void onPageFinished(WebView view, String url)
    {
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank"))
      {
        view.clearHistory();
      }
    }

    /**
     * Detaches and destroys the dead view and nulls the field so lifecycle and menu code skip it.
     * Returning true tells the system the crash was handled here.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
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
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // about:blank is excluded so an error page swap keeps the failed URL as currentUrl.
      if (!url.equals("about:blank"))
      {
        currentUrl = url;
      }
      loading = true;
      showRefreshing();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return handleUrl(webView, uri);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView wv, String newUrl)
    {
      // A null or empty URL is blocked, and lastUrl records it as given.
      if (newUrl == null || "".equals(newUrl)) {
        lastUrl = newUrl;
        return true;
      }

      Uri uri = Uri.parse(newUrl);
      return handleUrl(wv, uri);
    }

    // Returns true when the URL was handled here, false when the WebView should load it
    @SuppressWarnings("deprecation")
    private boolean handleUrl(final WebView wv, Uri uri) {
      String scheme = uri.getScheme();
      String origUrl = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        if (!IntentUtils.openAppLink(Custompage871563.this, uri))
        {
          Toast.makeText(getApplicationContext(),
              getString(
                  R.string.failed_to_open_url,
                  UriUtils.toDisplayString(uri)),
              Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme))
      {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing a call.
        Uri intentUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
        launchActivityForUri(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
        return true;
      }
      else if (!openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
      {
          openUri(IntentFactory.prepareUri(uri, 5432), scheme);
          return true;
      }
      else if ("mailto".equals(scheme))
      {
        Uri intentUri = IntentFactory.prepareUri(uri, 5418);
        launchActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme))
      {
        launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme))
      {
        launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme))
      {
        launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      else if (openExternalLinks)
      {
        // Declared outside the try so the catch can tell whether the conversion had already
        // succeeded.
        Uri tempUri = null;
        String tempUrl = null;
        try
        {
          // Web URIs still load inside the WebView even with external links on.
          if (UriUtils.isWebUri(uri))
          {
            lastUrl = origUrl;
            return false;
          }
          tempUri = IntentFactory.toExternalUri(uri);
          tempUrl = tempUri.toString();
          try
          {
            // A missing handler only shows a toast and still returns true; other exceptions reach
            // the outer catch.
            IntentUtils.openUrl(wv.getContext(), tempUrl);
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = tempUrl;
          return true;
        }
        catch (Exception e)
        {
          // For a web URI, or when the conversion failed, lastUrl falls back to the original URL.
          // When conversion succeeded it keeps the converted one; both paths block the load.
          if (UriUtils.isWebUri(uri))
          {
            Toast.makeText(
                getApplicationContext(),
                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                Toast.LENGTH_SHORT).show();
          }
          else if (tempUri != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(tempUri)), Toast.LENGTH_SHORT).show();
            lastUrl = tempUrl;
            return true;
          }
          else
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          }
          lastUrl = origUrl;
          return true;
        }
      }
      else if ("file:///android_asset/webkit/".equals(origUrl))
      {
        // Left for the WebView to load itself.
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(origUrl))
      {
        // Reached when the WebView navigates to a blank page; it replays lastUrl instead. Example:
        // lastUrl "tel:555" recurses into the tel branch and opens the dialer, while a plain web
        // URL is loaded again.
        boolean useCustomHandling = false;
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          useCustomHandling = "andromo".equals(lastScheme) ||
              "tel".equals(lastScheme) ||
              "mailto".equals(lastScheme) ||
              "geo".equals(lastScheme) ||
              "market".equals(lastScheme) ||
              "vnd.youtube".equals(lastScheme) ||
              "sms".equals(lastScheme) ||
              "smsto".equals(lastScheme);
        }
        if (useCustomHandling)
        {
          handleUrl(wv, lastUri);
        }
        else
        {
          wv.loadUrl(lastUrl);
        }
        return true;
      }
      else
      {
        // Any other URL is recorded and loaded by the WebView.
        lastUrl = origUrl;
        return false;
      }
    }
  }

  @Override
  protected void setContentView()
  {
    // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
    setContentView(R.layout.webview_main);
  }
  
  /**
   * Calls a public no-argument WebView method by name through reflection. Any reflection failure
   * is swallowed, so the lifecycle callback carries on.
   */
  private void invokeWebViewMethod(String action)
  {
    if (webView != null)
    {
      try
      {
        WebView.class.getMethod(action).invoke(webView);
      }
      catch (NoSuchMethodException e)
      {
      }
      catch (IllegalAccessException e)
      {
      }
      catch (InvocationTargetException e)
      {
      }
    }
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
  protected boolean getHandleCustomWindowColor()
  {
  	return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }
  
  @Override
  protected boolean isParentReachable() {
  	return themeHelper.isReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage871563_activity_title);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Both clients are installed before any load so the first page already passes through them.
    // The cookie manager is created here, before onPageFinished or onResume call getInstance.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Custompage871563_activity_title);
    
    CookieSyncManager.createInstance(this);
    
    webView = (WebView) findViewById(R.id.webView1);

    webView.setWebChromeClient(new ChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(geolocationEnabled);
    }

    webView.setWebViewClient(new UrlWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from the package name, giving each installed app its own
    // directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Lollipop and later allow mixed content in compatibility mode and accept third-party cookies
    // for this view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7)
    {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Built-in zoom stays active but the on-screen buttons are hidden, leaving pinch zoom only.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);    
    webView.getSettings().setDisplayZoomControls(false);

    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    
    // Hands each download to an app that views its URL and MIME type; if none exists,
    // IntentUtils.openUrl tries the bare URL.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent,
          String contentDisposition, String mimetype,
          long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);        
        i.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });
    
    String page = "";

    Intent intent = getIntent();
    if (intent != null) {
      page = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
    }
    
    if (page != null && !page.equals("")) {
      String pageUrl = "file:///android_asset/Custompage871563" + page;
      webView.loadUrl(pageUrl);
    } else if(savedInstanceState != null) {
    	webView.restoreState(savedInstanceState);
    }
    else {
    	webView.loadUrl(getString(R.string.Custompage871563_webview_content));
    }

    // Fills contentAdLayout with an ad; onDelayedAdLoad repeats the same call.
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdConfig.AdPosition.NONE, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdConfig.AdPosition.NONE, false);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // Captured so page callbacks can expand or collapse the spinner; a load already running when
    // the menu appears restores it at once.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) showRefreshing();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          if (currentUrl != null) {
            // Loading currentUrl instead of reloading returns to the failed page after an error,
            // when the WebView shows about:blank; reload is used only before any page has started.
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

  protected final void showRefreshing() {
    if (refreshItem != null) {
      // Expanding the action view shows the spinner; onPageFinished collapses it.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public void onDestroy()
  {
    // The view is destroyed before the superclass teardown and nulled so late callbacks skip it.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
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
  public void onResume()
  {
    super.onResume();
    // Resumes the WebView and cookie syncing first, then sets resumed so error dialogs are allowed
    // again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Mirrors onResume in the same order, and clears resumed so later errors only load the blank
    // page.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }
    
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // onCreate restores this state only when no page extra is supplied.
    super.onSaveInstanceState(outState);
    if ( webView != null )
      webView.saveState(outState);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back walks the WebView history first and leaves the screen only when no history remains.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The pending geolocation prompt. ChromeClient sets it and onRequestPermissionsResult clears it
   * after answering; the dialog listeners answer it but do not clear it.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // For code 1 with a pending prompt, it grants only if at least one result exists and all are
    // granted, so an empty (cancelled) result denies. With no pending prompt, control falls
    // through to the superclass.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (geoCallback != null && geoOrigin != null) {
          boolean granted = grantResults.length > 0;
          for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
              granted = false;
              break;
            }
          }
          geoCallback.invoke(geoOrigin, granted, false);
          geoCallback = null;
          geoOrigin = null;
          break;
        }
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}

/*
 * Hosts a single web view that shows bundled asset pages or configured start content, and decides
 * how each link is handled. ChromeWebClient answers storage-quota requests and geolocation
 * prompts, bridging them to runtime location permissions. PageWebViewClient tracks the current
 * page and loading state, routes special schemes to other apps, and replaces failed main pages
 * with a retry dialog. The activity configures the view, restores or picks the first page, and
 * forwards lifecycle, back-key, refresh-menu and permission-result events to it. The geolocation
 * callback and origin, the current URL and the loading flag are shared between the clients and the
 * activity.
 */
package astral.projection.essentials.dubapps;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import java.util.List;

public class Custompage871542 extends AndromoActivity
{
  /**
   * Both permissions must be granted before a page gets a location, and the whole array is
   * requested at once with request code 1.
   */
  private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  /**
   * Shared by every instance of this activity and used only by isParentReachable.
   */
  private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

  int unusedCounter = -1;

  private int unusedIndex = -1;
  /**
   * When true, sms and smsto links skip their own branch, and non-web links are sent to other apps
   * by the external-handling branch of handleUrlOverride.
   */
  private boolean useExternalHandling = false;

  /* Current page url and loading display flag. Used for page refresh
   * functionality. */
  private String currentUrl;
  /**
   * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to restart
   * the refresh animation when the menu is built during a load.
   */
  private boolean pageLoading = false;

  /**
   * While false, onCreate leaves geolocation off in the settings and every page prompt is denied
   * at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
   * onCreate.
   */
  private boolean zoomSupported = true;
  /**
   * True between onResume and onPause; the load-error dialog is raised only while it is true.
   */
  private boolean resumed;
  /**
   * Null until onCreateOptionsMenu runs, so every use checks it first.
   */
  MenuItem refreshItem;
  WebView webView;

  /**
   * Holds a geolocation request still waiting on the permission flow; the dialog listeners and
   * onRequestPermissionsResult answer it later, and a newer prompt overwrites an unanswered one.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  
  final class ChromeWebClient extends WebChromeClient
  {
    public final void onExceededDatabaseQuota(String url,
      String databaseIdentifier, long currentQuota, long estimatedSize,
      long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the size the page asks for, so a request for 5 MB sets the quota to 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // Verify permissions
      if (geolocationEnabled) {
        // With both permissions held, the page gets its location at once; the last argument,
        // false, keeps the browser engine from remembering the answer for the origin.
        if ((ContextCompat.checkSelfPermission(Custompage871542.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) &&
            (ContextCompat.checkSelfPermission(Custompage871542.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
        } else {
          // Stored so the dialog listeners and the permission result can answer this origin after
          // the asynchronous steps finish.
          geoCallback = callback;
          geoOrigin = origin;

          // When either permission needs a rationale, the explanation dialog is shown before the
          // system request.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage871542.this, locationPermissions[0]) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Custompage871542.this, locationPermissions[1])) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // Request code 1 matches the case handled in onRequestPermissionsResult, which
                    // answers the stored callback.
                    ActivityCompat.requestPermissions(Custompage871542.this, locationPermissions, 1);
                    break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE: {
                    // Declining the explanation denies the page's request without asking the
                    // system.
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                  }
                }
              }
            };
            // Dismissing the dialog with back or an outside tap also denies, so the page is not
            // left waiting for an answer.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871542.this);
            builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
          } else {
            // We are being asked to get permissions for the first time or the user has denied us
            // with don't ask again. See if we can get permission.
            ActivityCompat.requestPermissions(Custompage871542.this, locationPermissions, 1);
          }
        }
      } else {
        // With geolocation disabled, the page is refused without any permission request.
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Reads the parent activity class names from a string array resource.
   */
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Tracks the main page URL and loading state for refresh, retry and the refresh animation, and
   * decides through handleUrlOverride which links stay in the web view.
   */
  final class PageWebViewClient extends WebViewClient
  {
    /**
     * The last link seen by the override logic; a later request for about:blank replays it.
     */
    String lastUrl = "";

    public final void onLoadResource(WebView view, String url)
    {
    }

    public final void onPageFinished(WebView view, String url)
    {
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Writes the session's cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();
      // about:blank is loaded over failed pages, so clearing history here keeps back navigation
      // from landing on the blank placeholder.
      if (url.equals("about:blank"))
        view.clearHistory();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // Keep about:blank out of the url used for refresh and retry.
      if (!url.equals("about:blank")) {
        // currentUrl keeps the last real page, so refresh and Retry reload that page and not the
        // blank placeholder.
        currentUrl = url;
      }

      pageLoading = true;
      startRefreshAnimation();
    }

    /**
     * Clears the failed main page and shows an AlertDialog that offers the
     * user to retry loading it. This method is called from the overridden
     * onReceivedError method specific to each API version.
     */
    private void showLoadErrorDialog(final WebView view, String failingUrl)
    {
      // Only deal with the main page being processed
      if (currentUrl == null || !currentUrl.equals(failingUrl)) {
        // Failures of subresources such as images or scripts have URLs other than currentUrl and
        // are ignored.
        return;
      }

      // Clear any current error page
      view.loadUrl("about:blank");
      // The blank page is loaded even when no dialog follows; the dialog is skipped for an
      // activity that is paused or finishing.
      if (!resumed || isFinishing()) {
        return;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871542.this);

      builder.setTitle("No Internet connection");
      builder.setMessage("Please check your connection and try again.");
      builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int id) {
          if (currentUrl != null) {
            // Retry reloads the page that failed; currentUrl never holds about:blank.
            view.loadUrl(currentUrl);
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });

      builder.create().show();
    }

    @TargetApi(24)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // Uses the request URL as a string so the same comparison with currentUrl applies as in the
      // older callback.
      showLoadErrorDialog(view, request.getUrl().toString());
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      // Callback form used on API levels below 24.
      showLoadErrorDialog(view, failingUrl);
    }

    /**
     * Returning true reports the renderer loss as handled; webView becomes null afterward, and the
     * null checks in the back key, refresh, pause, resume, save and destroy paths then skip it.
     */
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Drop the crashed web view instead of letting the app crash.
      if (webView != null) {
        if (webView.getParent() instanceof ViewGroup) {
          ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        webView = null;
      }

      return true;
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Records the link first, returns true only if startActivity did not throw, and shows a toast
     * for any exception.
     */
    private boolean openUriWithApp(Uri uri, String scheme) {
      lastUrl = uri.toString();
      boolean launchable = false;
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
        launchable = true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return(launchable);
    }

    /**
     * Like openUriWithApp but with an explicit action; an errorResource of 0 suppresses the
     * failure toast.
     */
    private boolean startActivityWithAction(String name, Uri uri, int errorResource) {
      lastUrl = uri.toString();
      boolean throwable = false;
      try {
        Intent intent = new Intent(name, uri);
        startActivity(intent);
        throwable = true;
      } catch (Exception e) {
        if (errorResource != 0) {
          Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
        }
      }
      return(throwable);
    }

    /**
     * Its result follows the shouldOverrideUrlLoading contract: true keeps the web view from
     * loading the URI, false lets it load. Checks run in order: app links, fixed schemes, external
     * handling, the webkit asset URL, about:blank, then everything else.
     */
    private boolean handleUrlOverride(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String strUri = uri.toString();

      // Check if the user should go outside
      if (UriUtils.isAppLink(uri)) {
        // A failed app link shows a toast, but the link still counts as handled and is not loaded
        // in the web view.
        if (!IntentUtils.openAppLink(Custompage871542.this, uri)) {
          Toast.makeText(getApplicationContext(),
            getString(R.string.failed_to_open_url,  UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }

        lastUrl = uri.toString();
        return(true);
      }

      if ("tel".equals(scheme)) {
        // For a tel scheme
        Uri tel = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
        // The tel link is turned into a dial URI and opened with ACTION_DIAL; without a dialer a
        // toast appears and the link is still consumed.
        int errorId = R.string.dialer_not_available;
        startActivityWithAction(Intent.ACTION_DIAL, tel, errorId);
        return(true);
      } else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        // For a sms scheme
        Uri sms = IntentFactory.prepareUri(uri, 5432);
        // sms and smsto links go to a messaging app and return true whether or not an app was
        // found.
        openUriWithApp(sms, scheme);
        return(true);
      } else if ("mailto".equals(scheme)) {
        // For a mailto scheme
        Uri mailto = IntentFactory.prepareUri(uri, 5418);
        // The scheme branches below all open with ACTION_VIEW and show their own toast when no app
        // takes the link.
        int errorId = R.string.no_email_clients_configured;
        startActivityWithAction(Intent.ACTION_VIEW, mailto, errorId);
        return(true);
      } else if ("geo".equals(scheme)) {
        // Map location
        Uri geo = IntentFactory.prepareUri(uri, 5418);
        int errorId = R.string.no_app_found_to_open_map_location;
        startActivityWithAction(Intent.ACTION_VIEW, geo, errorId);
        return(true);
      } else if ("market".equals(scheme)) {
        // Market (Google Play)
        Uri market = IntentFactory.prepareUri(uri, 5432);
        int errorId = R.string.no_app_found_to_open_market_link;
        startActivityWithAction(Intent.ACTION_VIEW, market, errorId);
        return(true);
      } else if ("vnd.youtube".equals(scheme)) {
        // Youtube (use the app if installed)
        Uri youtube = IntentFactory.prepareUri(uri, 5383);
        int errorId = R.string.no_app_found_to_open_url;
        startActivityWithAction(Intent.ACTION_VIEW, youtube, errorId);
        return(true);
      } else if (useExternalHandling) {
        // Send it off to another application for external handling.
        String link = null;
        Uri transformed = null;
        try {
          // Web links stay in the web view even in external-handling mode.
          if (UriUtils.isWebUri(uri)) {
            // Load it in the web view.
            lastUrl = strUri;
            return(false);
          } else {
            // Other links are converted and handed to another app; a missing app only shows a
            // toast, and the link still counts as handled.
            transformed = IntentFactory.toExternalUri(uri);
            link = transformed.toString();
            try {
              Context context = view.getContext();
              IntentUtils.openUrl(context, link);
            } catch (ActivityNotFoundException anfe) {
              String s = getString(R.string.no_app_found_to_open_url);
              Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
            }
            lastUrl = link;
            return(true);
          }
        } catch (Exception e) {
          // The fallback depends on how far the try block got: a non-null transformed means the
          // conversion worked, so lastUrl keeps the converted link.
          if (UriUtils.isWebUri(uri)) {
            String link2 = UriUtils.toDisplayString(uri);
            String name = UriUtils.formatForDisplay(link2);
            Context context = getApplicationContext();
            String s = getString(R.string.failed_to_open_url, name);
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
          } else if (transformed != null) {
            Context context = getApplicationContext();
            String s = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(transformed));
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            lastUrl = link;
            return(true);
          } else {
            Context context = getApplicationContext();
            String s = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
          }
          lastUrl = strUri;
          return(true);
        }
      } else if ("file:///android_asset/webkit/".equals(strUri)) {
        // This asset URL always loads in the web view.
        return(false);
      } else if ("about:blank".equalsIgnoreCase(strUri)) {
        // A request for about:blank replays the previous link, so if lastUrl was tel:123 the
        // dialer opens again through a second pass of handleUrlOverride instead of a blank page.
        Uri previous = Uri.parse(lastUrl);
        if (previous != null) {
          String preScheme = previous.getScheme();
          if ("andromo".equals(preScheme) ||
              "tel".equals(preScheme) ||
              "mailto".equals(preScheme) ||
              "geo".equals(preScheme) ||
              "market".equals(preScheme) ||
              "vnd.youtube".equals(preScheme) ||
              "sms".equals(preScheme) ||
              "smsto".equals(preScheme)
            ) {
            handleUrlOverride(view, previous);
          } else {
            view.loadUrl(lastUrl);
          }
        } else {
          view.loadUrl(lastUrl);
        }
        // about:blank itself is never loaded through this path.
        return(true);
      } else {
        // Any other link is remembered and loaded in the web view.
        lastUrl = strUri;
        return(false);
      }
    }

    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri item = request.getUrl();
      // API 24 and later pass the request object; older versions use the string overload below.
      return(handleUrlOverride(view, item));
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is consumed and nothing loads.
      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        return(handleUrlOverride(view, uri));
      } else {
        lastUrl = url;
        return(true);
      }
    }
  }

  private static boolean isInAssetFolder(String url) {
    Uri uri = Uri.parse(url);
    if (!"file".equals(uri.getScheme())) {
      return(false);
    }
    List<String> segments = uri.getPathSegments();
    if (segments.isEmpty() || !"android_asset".equals(segments.get(0))) {
      return(false);
    }
    for (String segment : segments) {
      if ("..".equals(segment) || ".".equals(segment) || segment.indexOf('\\') >= 0) {
        return(false);
      }
    }
    return(true);
  }

  /**
   * Calls a no-argument WebView method by name through reflection and ignores the lookup and
   * invocation exceptions; nothing happens when webView is null.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Class webViewClass = WebView.class;
        Method method = webViewClass.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException nsme) {
      } catch (IllegalAccessException iae) {
      } catch (InvocationTargetException ite) {
      }
    }
  }

  /**
   * Returns the activity title reported to analytics.
  */
  protected String getActivityTitleForAnalytics() {
    return(getString(astral.projection.essentials.dubapps.R.string.Custompage871542_activity_title));
  }

  /**
   * Returns a string representing the type of activity that this is.
  */
  protected String getActivityTypeForAnalytics() {
    return("Custom Page");
  }

  /**
   * Returns a flag indicating whether or not the toolbar/app bar should handle
   * following the custom theme colors of the app.
  */
  protected boolean getHandleCustomWindowColor() {
    return(false);
  }

  protected boolean isDetailActivity() {
    return(false);
  }

  /**
   * Returns a flag indicating whether or not the parent activity can be
   * reached; this depends on the "material" theme.
  */
  protected boolean isParentReachable() {
    // Reachability is checked against the "material" theme through the shared checker.
    return(themeChecker.isReachable(Custompage871542.this, "material"));
  }

  /**
   * Returns a flag indicating if the app bar/toolbar should be enabled.
  */
  protected boolean isToolbarEnabled() {
    return(true);
  }

  /**
   * Method for processing a back button click event.
  */
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The initial activity creation handler.
  */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Custompage871542_activity_title);
    // The sync manager must exist before getInstance is used in onPageFinished, onResume and
    // onPause.
    CookieSyncManager.createInstance(this);

    WebView wv1 = (WebView)findViewById(R.id.webView1);
    // Clients are attached before any loadUrl below, so even the first page passes through them.
    wv1.setWebChromeClient(new ChromeWebClient());

    webView = wv1;

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    
    wv1.setWebViewClient(new PageWebViewClient());

    wv1.getSettings().setJavaScriptEnabled(true);
    wv1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    wv1.getSettings().setLightTouchEnabled(true);
    wv1.getSettings().setDatabaseEnabled(true);
    // Web databases go under the app's private data directory for its package name.
    wv1.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    wv1.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies are set only on API 21 and later.
    if (Build.VERSION.SDK_INT >= 21) {
      wv1.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(wv1, true);
    }
    
    if (Build.VERSION.SDK_INT > 7) {
      wv1.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    
    wv1.getSettings().setBuiltInZoomControls(zoomSupported);
    // Pinch zoom stays available while the on-screen zoom buttons are hidden.
    wv1.getSettings().setDisplayZoomControls(false);
    wv1.getSettings().setSupportZoom(zoomSupported);
    wv1.getSettings().setLoadWithOverviewMode(zoomSupported);
    wv1.getSettings().setUseWideViewPort(zoomSupported);

    // Downloads go to an app that views the URL with its MIME type; when none exists, the URL is
    // opened through IntentUtils.openUrl instead.
    wv1.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Context context = webView.getContext();
          IntentUtils.openUrl(context, url);
        }
      }
    });

    /* Retrieve a possible navigation page pass-in from another activity. */
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra returns null when the extra is absent, which the check below treats like an
      // empty page.
      navigationPage = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
    }

    /* Resolve what content should be populated in the web view. */
    if (navigationPage != null && !navigationPage.equals("")) {
      // Load a sub-page from the assets using the navigation page param
      String path = "file:///android_asset/Custompage871542";
      String filePath = path + navigationPage;
      if (isInAssetFolder(filePath)) {
        wv1.loadUrl(filePath);
      } else {
        wv1.loadUrl(getString(R.string.Custompage871542_webview_content));
      }
    } else {
      // Restore the saved page or load the initial content.
      if (savedInstanceState != null) {
        // Saved web view state is restored only when no navigation page was passed in.
        wv1.restoreState(savedInstanceState);
      } else {
        wv1.loadUrl(getString(R.string.Custompage871542_webview_content));
      }
    }

    LinearLayout anchor = (LinearLayout)findViewById(R.id.contentAdLayout);
    // The ad is placed in contentAdLayout; onDelayedAdLoad repeats the same call.
    AdLoader.loadAd(this, anchor, AdConfig.AdPosition.NONE, false);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    
    // The menu can be built after a load has started, so the animation is restarted here when
    // pageLoading is already true.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      startRefreshAnimation();
    }
    
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout anchor = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, anchor, AdConfig.AdPosition.NONE, false);
  }

  public void onDestroy()
  {
    // The web view is destroyed and released before the superclass teardown.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      // Back first walks the web view's own history and leaves the activity only when there is
      // none.
      webView.goBack();
      return(true);
    }
    
    // If it was not the Back button or there's no web page history, bubble up to the default
    // system bahavior (probably exit the activity)
    return(super.onKeyDown(keyCode, event));
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // currentUrl is preferred because after a load error the view shows about:blank, which a
          // plain reload would reload.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          } else {
            webView.reload();
          }
        }
        return(true);
      default:
        return(super.onOptionsItemSelected(item));
    }
  }

  public void onPause() {
    super.onPause();
     
    // Pause the webview
    invokeWebViewMethod("onPause");
    // Cookie syncing stops while paused and resumes in onResume; resumed turning false blocks new
    // error dialogs.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted = false;

    switch (requestCode) {
      case 1: {
        // The result is used only while a geolocation request is pending; otherwise it goes to the
        // superclass.
        if (geoCallback != null && geoOrigin != null) {
          // An empty result array, as from an interrupted request, counts as denied, and a single
          // denied entry denies the whole request.
          if (grantResults.length > 0) {
            granted = true;
            for (int permission : grantResults) {
              if (permission != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
              }
            }
          }

          // The pending request is answered once and then cleared, so a later result cannot reuse
          // it.
          geoCallback.invoke(geoOrigin, granted, false);
          geoCallback = null;
          geoOrigin   = null;
        } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  public void onResume() {
    super.onResume();
     
    // Resume the webview
    invokeWebViewMethod("onResume");
    // Restarts the cookie syncing stopped in onPause and allows error dialogs again.
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (webView != null) {
      // The web view's history goes into the same bundle that onCreate restores when no navigation
      // page is given.
      webView.saveState(bundle);
    }
  }

  public void onStart()
  {
    super.onStart();
  }

  public void onStop()
  {
    super.onStop();
  }

  /**
   * Updates the toolbar refresh item to show that a page is loading. This
   * gets called whenever a page has begun loading.
  */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      // Expanding the refresh item's action view shows loading; onPageFinished collapses it again.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  /**
   * Special call for page and fragment specific content view. Calls the
   * default setContentView with specific layout resource allocation.
  */
  protected void setContentView() {
    // Uses the web view layout that supplies webView1 and contentAdLayout.
    setContentView(R.layout.webview_main);
  }
}

/*
 * Shows a single page in a WebView inside a toolbar activity and decides, link by link, whether
 * the WebView loads a URL itself or hands it to another app through an Intent. PageViewClient
 * records the latest handled address in lastUrl so that a later request for about:blank can replay
 * an app link or reload that address. It also sets homeUrl on every non-blank page start, which
 * the refresh item and the load-error retry dialog both use. ChromeClient answers geolocation
 * prompts and stores the callback and origin in fields until onRequestPermissionsResult delivers
 * the user's answer. The lifecycle methods pause and resume the WebView and cookie syncing, and
 * set the resumed flag that gates the error dialog.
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

public class Custompage871572 extends AndromoActivity {

  /**
   * Request code for the location permission request; onRequestPermissionsResult compares it to
   * decide whether the result belongs to a pending geolocation prompt.
   */
  private static final int
          PERMISSION_REQUEST_LOCATION = 1;

  /**
   * Both location permissions are requested together, and the web origin is granted access only if
   * every entry in the result is granted.
   */
  private static String[] locationPermissions = {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private static ParentChecker parentChecker = new ParentChecker();

  WebView webView;
  MenuItem refreshItem;

  int lastState = -1;

  /**
   * Set in onPageStarted to each started URL other than about:blank, so it holds the latest real
   * page rather than the first one loaded.
   */
  private String homeUrl;
  /**
   * True between onResume and onPause; the load-error dialog is shown only while this is set.
   */
  private boolean resumed;

  private int unusedCounter = -1;
  /**
   * When true, any non-web URL not caught by an earlier scheme check is sent to an external app,
   * and sms links reach that generic branch instead of their own.
   */
  private boolean externalHandling = false;

  /**
   * Set while a page is loading so that a menu built mid-load can still start the refresh
   * animation.
   */
  private boolean loadingPage = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  /**
   * The callback and origin of a geolocation prompt waiting on the runtime permission dialog; both
   * are cleared once the result is delivered.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  /** Returns true if the given file URL has no path segment that leads out of its folder. */
  private static boolean hasNoParentSegments(String url) {
    // A URL with no path, such as one that is only a scheme, counts as unsafe and returns false.
    String path = Uri.parse(url).getPath();
    if( path == null ) {
      return false;
    }
    // Splits on both forward and back slashes, so "/a/../b.html" and "/a\\..\\b.html" each yield a
    // ".." segment and return false.
    for( String segment : path.split("[/\\\\]") ) {
      if( "..".equals(segment) ) {
        return false;
      }
    }
    return true;
  }

  /** Calls a method on the webview by name. */
  private void callWebViewMethod(String methodName ) {
    // Looks the method up by name with no parameters, so only zero-argument WebView methods such
    // as onPause and onResume can be called this way.
    if( webView != null ) {
      try {
        WebView.class.getMethod( methodName ).invoke(webView);
      }
      catch (NoSuchMethodException e) {
      }
      catch (IllegalAccessException e) {
      }
      catch (InvocationTargetException e) {
      }
    }
  }

  /* Rotate the refresh icon to indicate that the page is loading */
  protected final void startRefreshAnimation() {
    // refreshItem is null until onCreateOptionsMenu has run, so a page that starts loading before
    // the menu exists starts no animation here.
    if( refreshItem != null ) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  /**
   * Handles browser-chrome events for the page: storage quota growth and geolocation prompts.
   */
  final class ChromeClient extends WebChromeClient {

    @Override
    public final void onExceededDatabaseQuota(String url,
                                        String databaseIdentifier,
                                        long currentQuota,
                                        long estimatedSize,
                                        long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater){
      // Grants twice the size the page estimates; for an estimated 5 MB the new quota is 10 MB,
      // whatever the current quota.
      long newQuota = estimatedSize * 2;
      quotaUpdater.updateQuota(newQuota);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if( !geolocationEnabled ) {
        // Default behaviour
        callback.invoke(origin, false, false);
      }
      else {
        // Do we already have the necessary permissions?  If so - we
        // can just invoke and be done.
        //
        if( ContextCompat.checkSelfPermission(Custompage871572.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(Custompage871572.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED
           ) {
          callback.invoke(origin, true, false);
        }
        else {
          // We need permissions from the user.  First stash away the
          // info required for when the user hits "OK".
          //
          geoCallback = callback;
          // These fields are read later either by the dialog listeners below or by
          // onRequestPermissionsResult, whichever completes the prompt.
          geoOrigin = origin;

          // Now we need to ask for permissions - and do we show an
          // explanatory dialog first?
          //
          if( !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871572.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
              !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871572.this, Manifest.permission.ACCESS_COARSE_LOCATION)
             ) {
            // No rationale is needed, so the system dialog is shown straight away and the answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Custompage871572.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
          }
          else {
              // The rationale dialog comes first; OK moves on to the system permission request,
              // while Cancel denies the origin at once without asking.
              final String message = getString(R.string.location_permission_request);
              DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int button) {
                      switch( button ) {
                          case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Custompage871572.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                              geoCallback.invoke(geoOrigin, false, false);
                              break;
                          default: // Unknown option
                              break;
                      }
                  }
              };
              // Dismissing the dialog with back or an outside tap counts as a refusal, so the page
              // is never left waiting on its callback.
              DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                      geoCallback.invoke(geoOrigin, false, false);
                  }
              };

              AlertDialog.Builder builder = new AlertDialog.Builder(Custompage871572.this);
              builder.setMessage(message)
                  .setPositiveButton(android.R.string.ok, clickListener)
                  .setNegativeButton(android.R.string.cancel, clickListener)
                  .setOnCancelListener(onCancelListener);
              AlertDialog alert = builder.create();
              alert.show();
          }
        }
      }
    }
  }


  /**
   * Routes each navigation through shouldOverrideUri and turns load errors for the current page
   * into a retry dialog.
   */
  final class PageViewClient extends WebViewClient {

    /**
     * The last URL handled or allowed; it starts empty and is replayed or reloaded when the page
     * asks for about:blank.
     */
    String lastUrl = "";

    private void handleLoadError( final WebView view, String url ) {
      // Only a failure of the current page (homeUrl) is handled; a failing sub-resource or any
      // other URL is ignored.
      if( homeUrl != null && homeUrl.equals(url) ) {
        // The original page couldn't be loaded - prompt the user to retry.
        view.loadUrl("about:blank");

        // Show an alert to prompt the user to try reloading the page.
        if( resumed && !isFinishing() ) {
          // The page is replaced by about:blank first, so the dialog appears over an empty view,
          // and Retry loads homeUrl again.
          AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( Custompage871572.this );
          dlgBuilder.setTitle( "No Internet connection" );
          dlgBuilder.setMessage( "Please check your connection and try again." );
          dlgBuilder.setPositiveButton( "Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if( homeUrl != null ) {
                view.loadUrl(homeUrl);
              }
            }
          });
          dlgBuilder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          dlgBuilder.create().show();
        }
      }
    }

    /**
     * Records the URI before launching, so it is replayed on a later about:blank even if no app
     * can handle it.
     */
    private boolean launchExternalIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch( Exception e ) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return false;
    }

    /**
     * Returns true when the app has dealt with the URI itself, or false to let the WebView load
     * it; branch order matters because the scheme-specific checks run before the generic
     * externalHandling branch.
     */
    private boolean shouldOverrideUri(WebView view, Uri u) {
      String scheme = u.getScheme();
      String strUrl = u.toString();

      // App links are consumed even when opening fails; the user gets a toast naming the link
      // instead.
      if( UriUtils.isAppLink(u) ) {
        if( !IntentUtils.openAppLink(Custompage871572.this, u) ) {
          String good = UriUtils.toDisplayString(u);
          String error = getString( R.string.failed_to_open_url, good);
          Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
        }
        lastUrl = u.toString();
        return true;
      }
      else if( "tel".equals(scheme) ) {
        // Phone links open the dialer with the number filled in rather than placing a call.
        startIntentOrToast( "android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(u), 5432),  R.string.dialer_not_available );
        return true;
      }
      else if( !externalHandling && ("sms".equals(scheme)  || "smsto".equals(scheme) ) ) {
        // The result is ignored; if no app is found, launchExternalIntent has already shown a
        // toast.
        launchExternalIntent(IntentFactory.prepareUri(u, 5432), scheme);
        return true;
      }
      else if( "mailto".equals(scheme) ) {
        startIntentOrToast( android.content.Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5418), R.string.no_email_clients_configured );
        return true;
      }
      else if( "geo".equals(scheme) ) {
        startIntentOrToast( android.content.Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5418), R.string.no_app_found_to_open_map_location );
        return true;
      }
      else if( "market".equals(scheme) ) {
        startIntentOrToast( android.content.Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5432), R.string.no_app_found_to_open_market_link );
        return true;
      }
      else if( "vnd.youtube".equals(scheme) ) {
        startIntentOrToast( android.content.Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5383), R.string.no_app_found_to_open_url );
        return true;
      }
      else if( externalHandling ) {
        String good = null;
        Uri goodUri = null;

        // Web URIs still load inside the WebView here; every other URI is converted and opened
        // outside.
        try {
          if( UriUtils.isWebUri(u) ) {
            lastUrl = strUrl;
            return false;
          }

          goodUri = IntentFactory.toExternalUri(u);
          good = goodUri.toString();

          try {
            IntentUtils.openUrl(view.getContext(), good);
          }
          catch( android.content.ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = good;
          return true;
        }
        catch( Exception e ) {
          String error;
          if( UriUtils.isWebUri(u) ) {
            String name = UriUtils.formatForDisplay(UriUtils.toDisplayString(u));
            error = getString( R.string.failed_to_open_url, name);
          } else if( goodUri != null ) {
            // The converted URI is shown in the toast and recorded as lastUrl, since it is the
            // address that failed to open.
            String name = UriUtils.toDisplayString(goodUri);
            error = getString( R.string.failed_to_open_url, name);
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            lastUrl = good;
            return true;
          } else {
            String name = UriUtils.toDisplayString(u);
            error = getString( R.string.failed_to_open_url, name);
          }
          Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
          lastUrl = strUrl;
          return true;
        }
      }
      else if( "file:///android_asset/webkit/".equals(strUrl) ) {
        // Let the webview load the bundled webkit folder itself
        return false;
      }
      else if( "about:blank".equalsIgnoreCase(strUrl) ) {
        boolean handleUri = false;
        // A redirect to about:blank after an app-link navigation is replaced by opening that link
        // again, so the page does not go blank.
        Uri lastUri = Uri.parse(lastUrl);

        // Try to handle certain overrides again (mailto, sms, etc)
        if( lastUri != null ) {
          String lastUrlScheme = lastUri.getScheme();

          // These are the schemes that earlier branches turn into Intents; only they are replayed,
          // while any other last URL is simply loaded again.
          if( "andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) ||
              "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) ||
              "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) ||
              "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme)
             ) {
            handleUri = true;
          }
        }
        if( handleUri ) {
          // Handle the last URL again instead of showing about:blank
          shouldOverrideUri(view, lastUri);
        }
        else {
          // Nothing to handle - so just load the last page we saw before about:blank
          view.loadUrl(lastUrl);
        }
        // about:blank itself is never loaded through this path.
        return true;
      }

      // Otherwise let the webview handle it.
      lastUrl = strUrl;
      // Reached for ordinary web URLs when externalHandling is off, and for any other scheme not
      // matched above.
      return false;
    }

    /**
     * Returns true if an activity was started; on any failure it shows the given toast, and
     * passing 0 suppresses the toast.
     */
    private boolean startIntentOrToast(String action, Uri data, int notFoundToastId) {
      lastUrl = data.toString();
      try {
        Intent intent = new Intent(action, data);
        startActivity(intent);
        return true;
      }
      catch( Exception e ){
        // A zero id means no message resource, so the failure stays silent.
        if( notFoundToastId != 0 ) {
          Toast.makeText(getApplicationContext(), notFoundToastId, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    /**
     * Returning true tells the system the app has handled the lost renderer, so the app process is
     * not killed with it. The view is detached and destroyed, and every later use of webView in
     * this class checks for null.
     */
    @Override
    public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
      if( webView != null ) {
        if( webView.getParent() instanceof ViewGroup ) {
          ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        webView = null;
      }
      return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // Clearing the flag here stops a later onCreateOptionsMenu from restarting the refresh
      // animation.
      loadingPage = false;
      if( refreshItem != null ) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Flushes cookies to storage as each page finishes, so a session survives the app being
      // killed.
      CookieSyncManager.getInstance().sync();

      if( url.equals("about:blank") ) {
        // about:blank is only loaded to cancel a page, so keep it out of the history.
        view.clearHistory();
      }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is loaded after errors and to cancel pages, so it must not replace the address
      // that refresh and retry use.
      if( !url.equals("about:blank") ) {
        homeUrl = url;
      }

      loadingPage = true;
      startRefreshAnimation();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The older callback reports only the failing URL, which goes through the same homeUrl check
      // as the newer overload.
      handleLoadError( view, failingUrl );
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // The request URL can be a sub-resource, but handleLoadError only acts when it equals
      // homeUrl.
      handleLoadError( view, request.getUrl().toString() );
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest( view, url );
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Both shouldOverrideUrlLoading overloads go through shouldOverrideUri, so scheme handling
      // is the same on every API level.
      return shouldOverrideUri(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Empty or null URLs are swallowed rather than loaded, and lastUrl is set to that value.
      if( url == null || url.equals("") ) {
        lastUrl = url;
        return true;
      }
      else {
        Uri u = Uri.parse(url);
        return shouldOverrideUri(view, u);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage871572_activity_title);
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
    // Passes this activity and a fixed style key to the shared static checker.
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

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Cookie syncing has to be set up before the WebView starts loading, because onPageFinished,
    // onPause and onResume all use the CookieSyncManager instance.
    setToolbarTitle( R.string.Custompage871572_activity_title );

    // Ensure the cookie sync manager has been created
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(R.id.webView1);
    // Both clients are attached before any loadUrl or restoreState call so that the very first
    // navigation is routed through them.
    webView.setWebChromeClient(new ChromeClient());

    // geolocationEnabled starts false, so unless it is changed the WebView setting stays off and
    // ChromeClient denies every prompt.
    if( geolocationEnabled ) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient( new PageViewClient() );

    webView.getSettings().setJavaScriptEnabled(true);

    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases are stored in the app's own private databases folder.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

    //By default, HTML5 local storage is disabled. To use the localStorage database, you must turn it on using WebSettings.setDomStorageEnabled(true).
    //(HTML5 local storage is an alternative simple storage solution of cookies.) After that, your application can check if local storage is enabled.
    webView.getSettings().setDomStorageEnabled(true);

    // Enable third party cookies and mixed content in websites.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
      // Mixed content and third-party cookies only have these settings from Lollipop onward; older
      // releases keep their defaults.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Plugin state is only set above API 7.
    if( android.os.Build.VERSION.SDK_INT > 7 ) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // A single flag controls built-in zoom, zoom support, overview mode and wide viewport
    // together; the on-screen zoom buttons stay hidden in every case.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);

    webView.getSettings().setDisplayZoomControls(false);

    webView.getSettings().setSupportZoom(zoomEnabled);

    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are handed to an app that can view the file's MIME type, falling back to opening
    // the URL if no such app exists.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch(ActivityNotFoundException ex) {
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });

    // Load the page - if passed in, otherwise fallback to res string
    //
    String pageUrl = "";
    Intent intent = getIntent();
    if( intent != null ) {
      pageUrl = intent.getStringExtra("astral.projection.essentials.dubapps.NAVIGATION_PAGE" );
    }
    if( pageUrl != null && !pageUrl.equals("") && hasNoParentSegments("file:///android_asset/Custompage871572" + pageUrl) ) {
      pageUrl = "file:///android_asset/Custompage871572" + pageUrl;
      webView.loadUrl(pageUrl);
    }
    else if( savedInstanceState != null ) {
      // Saved state is restored only when no page was passed in, so an intent extra wins over the
      // restored history.
      webView.restoreState(savedInstanceState);
    }
    else {
      // First launch with no extra loads the address from the string resource.
      webView.loadUrl( getString(R.string.Custompage871572_webview_content) );
    }

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // Loads an ad into the content ad layout using the NONE position; onDelayedAdLoad repeats the
    // same call.
    AdLoader.loadAd(this, layout, AdConfig.AdPosition.NONE, false);
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // The menu can be built after a page has already started loading, so the animation is started
    // here if a load is in progress.
    refreshItem = menu.findItem(R.id.refresh);
    if( loadingPage ) {
      startRefreshAnimation();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdConfig.AdPosition.NONE, false);
  }

  @SuppressWarnings("static-access")
  @Override
  public void onDestroy() {
    // Destroying and clearing the WebView before super.onDestroy lets the null checks elsewhere
    // skip any late callbacks.
    if( webView != null ) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key moves back through the WebView history first, and only leaves the activity when
    // there is no earlier page.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if( id == R.id.refresh ) {
      if( webView != null ) {
        // Refresh loads the latest non-blank page again; this also recovers after an error has
        // replaced the page with about:blank.
        if( homeUrl != null ) {
          webView.loadUrl(homeUrl);          
        }
        else {
          webView.reload();
        }
      }
    }
    else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @SuppressWarnings("static-access")
  @Override
  public void onPause() {
    super.onPause();

    String methodName = "onPause";

    // Pauses the WebView's own processing, such as timers and media, while the activity is in the
    // background.
    callWebViewMethod(methodName);

    // Cookie syncing stops while paused and restarts in onResume.
    CookieSyncManager.getInstance().stopSync();

    // Clearing the flag keeps load errors that arrive in the background from showing a dialog.
    resumed = false;
  }

  /** Handles result of request user granted permissions - passes the result to the pending geolocation callback */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    boolean launched = false;
    // A location result is taken only while a prompt is pending; any other request code, or one
    // with no stored callback, goes to the superclass.
    if( requestCode == PERMISSION_REQUEST_LOCATION && geoCallback != null && geoOrigin != null ) {
      if( grantResults.length > 0 ) {
        int i=0;
        // Stops at the first denied entry: for [GRANTED, DENIED] the loop ends with i = 1, which
        // is less than 2, so access is refused.
        for( i=0; i<grantResults.length; i++ ) {
          if( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
            break;
          }
        }
        if( i >= grantResults.length ) {
          // All permissions granted
          launched = true;
        }
      }
      // The page always gets an answer, including a refusal when grantResults is empty because the
      // request was interrupted.
      geoCallback.invoke(geoOrigin, launched, false);
      // Clearing the pending prompt means a repeated result with the same request code goes to the
      // superclass instead.
      geoCallback = null;
      geoOrigin = null;
    }
    else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    String methodName = "onResume";

    // Resumes the WebView that onPause paused by reflection.
    callWebViewMethod(methodName);

    CookieSyncManager.getInstance().startSync();

    // From here on, load errors on the current page may show the retry dialog.
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The saved WebView state is what onCreate restores when the activity is recreated without a
    // page extra.
    if( webView != null ) {
      webView.saveState(outState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @SuppressWarnings("static-access")
  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }
}

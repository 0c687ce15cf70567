/*
 * Shows one page in a WebView inside a toolbar activity, and decides for each link the page
 * follows whether the WebView loads it or another app opens it through an intent. onCreate
 * configures the WebView and installs two clients. The chrome client answers storage-quota and
 * geolocation prompts. The view client routes URLs, tracks when pages start and finish, and shows
 * a retry dialog when the main page fails. The first content comes from an asset path extra, from
 * saved state or from a string resource. Location permission goes from the chrome client's prompt
 * to requestPermissions with request code 1, then to onRequestPermissionsResult, which uses the
 * callback and origin fields stored by the prompt.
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

public class Custompage871566 extends AndromoActivity
{
   /**
    * Both location permissions are requested together under request code 1, and
    * onRequestPermissionsResult grants the page access only if every returned result is granted.
    */
   private static String [] locationPermissions = new String [] {
   	android.Manifest.permission.ACCESS_FINE_LOCATION,
   	android.Manifest.permission.ACCESS_COARSE_LOCATION
   };

   /**
    * One instance is shared by every activity instance and is used only by isParentReachable.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   @Override
   protected String getActivityTypeForAnalytics ()
   {
      return "Custom Page";
   }

   @Override
   protected String getActivityTitleForAnalytics ()
   {
      return getString(R.string.Custompage871566_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor ()
   {
      return false;
   }
   
   @Override
   protected void setContentView ()
   {
      // The layout must hold a WebView with id webView1 and a LinearLayout with id
      // contentAdLayout, because onCreate casts both lookups to those types.
      setContentView (R.layout.webview_main);
   }

   /**
    * Set in onCreate and set to null by onRenderProcessGone or onDestroy, so the back key,
    * refresh, lifecycle forwarding and state saving check for null before using it.
    */
   WebView    webView;
   /**
    * Stays null until onCreateOptionsMenu runs, and updateRefreshItem and onPageFinished skip it
    * while it is null.
    */
   MenuItem   refreshItem;

   int        pendingRequest = -1;
   private int            lastResult = -1;
   /**
    * While false, sms and smsto links go to launchIntent, and the branch that hands non-web URLs
    * to an external app is skipped.
    */
   private boolean        openExternally = false;
   /**
    * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
    * still expand the refresh item.
    */
   private boolean        loading = false;
   /**
    * Last URL other than about:blank reported by onPageStarted, which makes it the page whose
    * errors trigger the retry dialog and the target of Retry and refresh.
    */
   private String         pageUrl;
   /**
    * True between onResume and onPause, and the error dialog is shown only while it is true.
    */
   private boolean        resumed;
   /**
    * Fixed at false, so onCreate leaves WebView geolocation off and the chrome client denies every
    * location prompt at once.
    */
   private boolean        geolocationEnabled = false;
   /**
    * When true, onCreate turns on pinch zoom, overview mode and the wide viewport, and the
    * on-screen zoom buttons stay hidden either way.
    */
   private boolean        zoomEnabled = true;
   /**
    * Holds a location prompt while the permission request or rationale dialog is still open, and
    * is cleared once onRequestPermissionsResult answers it.
    */
   private GeolocationPermissions.Callback locationCallback = null;
   private String           locationOrigin = null;

   final class PageChromeClient extends WebChromeClient
   {
      @Override
      public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
         // Grants twice the size the page estimated it needs, so an estimate of 5 MB yields a 10
         // MB quota.
         quotaUpdater.updateQuota (2 * estimatedSize);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback)
      {
         // The page only gets location when the feature is enabled and the app holds both fine and
         // coarse permission at runtime.
         if (geolocationEnabled)
         {
            // First check if the app already holds the location permissions
            //
            if (android.support.v4.content.ContextCompat.checkSelfPermission (Custompage871566.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
             && android.support.v4.content.ContextCompat.checkSelfPermission (Custompage871566.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
               )
            {
               // Both permissions are already held, so the origin is allowed straight away, and
               // the false argument keeps the WebView from remembering the decision.
               callback.invoke (origin, true, false);
               return;
            }

            // Store for when we get permissions
            //
            locationCallback = callback;
            // Callback and origin are stored because the permission request answers later and
            // asynchronously, in onRequestPermissionsResult or in the dialog listeners below.
            locationOrigin = origin;

            // The rationale dialog is shown only when the system asks for a rationale for at least
            // one of the two permissions; otherwise the request is made directly.
            if (! ActivityCompat.shouldShowRequestPermissionRationale (Custompage871566.this, Manifest.permission.ACCESS_FINE_LOCATION)
             && ! ActivityCompat.shouldShowRequestPermissionRationale (Custompage871566.this, Manifest.permission.ACCESS_COARSE_LOCATION)
               )
            {
               // No rationale needed, request directly
               //
               ActivityCompat.requestPermissions (Custompage871566.this, locationPermissions, 1);
            }
            else
            {
               String message = getString (R.string.location_permission_request);
               final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick (DialogInterface dialog, int which)
                  {
                     // OK makes the same request as the direct path, Cancel denies the stored
                     // prompt, and any other button does nothing.
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions (Custompage871566.this, locationPermissions, 1);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                           locationCallback.invoke (locationOrigin, false, false);
                           break;
                     }
                  }
               };
               // Dismissing the dialog without a button also denies, so the page's prompt does not
               // stay unanswered.
               DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel (DialogInterface dialog)
                  {
                     locationCallback.invoke (locationOrigin, false, false);
                  }
               };
               new android.support.v7.app.AlertDialog.Builder (Custompage871566.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener)
                  .setOnCancelListener(cancelListener)
                  .create().show ();
            }
         }
         else
         {
            // With geolocation disabled the prompt is denied and the denial is not remembered.
            callback.invoke (origin, false, false);
         }
      }
   }

   /**
    * Decides for each URL whether the WebView loads it, and records in lastUrl the latest URL it
    * handled so the about:blank case can replay it.
    */
   final class PageWebViewClient extends WebViewClient
   {
      String lastUrl = "";
      
      /**
       * Starts an activity for the action and URI and returns true on success. Any exception shows
       * the given message as a toast, unless the resource id is 0, and returns false. lastUrl is
       * set before the attempt, so it is set even when the launch fails.
       */
      private boolean launchActivity (String action, Uri uri, int error_message_resid)
      {
         lastUrl = uri.toString();

         try
         {
            Intent intent = new Intent (action, uri);
            startActivity (intent);
            return true;
         }
         catch (Exception e)
         {
            if (error_message_resid != 0)
            {
               Toast.makeText (getApplicationContext(), error_message_resid, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }
      
      /**
       * Works like launchActivity, but IntentUtils.createIntent builds the intent from the URI and
       * scheme, and any failure always shows the no-app toast.
       */
      private boolean launchIntent (Uri uri, String scheme)
      {
         lastUrl = uri.toString();

         try
         {
            Intent intent = IntentUtils.createIntent (uri, scheme);
            startActivity (intent);
            return true;
         }
         catch (Exception e)
         {
            Toast.makeText (getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      @TargetApi (24)
      @Override
      public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
      {
         // Newer request-based callback, reduced to its URI so both overloads share handleUrl.
         return handleUrl (view, request.getUrl ());
      }

      @Override
      public boolean shouldOverrideUrlLoading (WebView view, String url)
      {
         // Returning true stops the WebView from loading the URL
         //
         if (url != null && ! url.equals (""))
         {
            // A null or empty URL skips handleUrl and is blocked by the true return below, with
            // lastUrl set to that value.
            return handleUrl (view, Uri.parse (url));
         }
         lastUrl = url;
         return true;
      }

      /**
       * Tests are made in a fixed order: app links, tel, sms/smsto, mailto, geo, market,
       * vnd.youtube, the openExternally branch, the asset webkit URL, about:blank, then the
       * default. It returns true when it consumed the URL and false to let the WebView load it.
       * The order matters: with openExternally true, an sms link skips launchIntent and reaches
       * the external branch.
       */
      private boolean handleUrl (WebView view, Uri uri)
      {
         String scheme = uri.getScheme ();
         final String url = uri.toString ();

         // App links open through IntentUtils.openAppLink, and a failure shows the URI's display
         // form; the URL is consumed either way.
         if (UriUtils.isAppLink (uri))
         {
            if (! IntentUtils.openAppLink (Custompage871566.this, uri))
            {
               Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         }
         else if ("tel".equals (scheme))
         {
            // The URI is converted with UriUtils.toDialUri and passed through
            // IntentFactory.prepareUri, and ACTION_DIAL opens the dialer without placing the call.
            launchActivity (Intent.ACTION_DIAL, IntentFactory.prepareUri (UriUtils.toDialUri (uri), 5432), R.string.dialer_not_available);
            return true;
         }
         else if (! openExternally &&
                  (("sms".equals (scheme)) ||
                   ("smsto".equals (scheme)))
               )
         {
            launchIntent (IntentFactory.prepareUri (uri, 5432), scheme);
            return true;
         }
         else if ("mailto".equals (scheme))
         {
            // mailto, geo, market and vnd.youtube all use ACTION_VIEW, each with its own error
            // message, and are consumed whether or not the launch succeeds.
            launchActivity (Intent.ACTION_VIEW, IntentFactory.prepareUri (uri, 5418), R.string.no_email_clients_configured);
            return true;
         }
         else if ("geo".equals (scheme))
         {
            launchActivity (Intent.ACTION_VIEW, IntentFactory.prepareUri (uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         else if ("market".equals (scheme))
         {
            launchActivity (Intent.ACTION_VIEW, IntentFactory.prepareUri (uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         else if ("vnd.youtube".equals (scheme))
         {
            launchActivity (Intent.ACTION_VIEW, IntentFactory.prepareUri (uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }
         else if (openExternally)
         {
            // Web URIs stay in the WebView, and other URIs are converted with
            // IntentFactory.toExternalUri and opened by IntentUtils.openUrl.
            String newUrl = null;
            Uri retry = null;
            try
            {
               if (UriUtils.isWebUri (uri))
               {
                  // Let the WebView load this URL itself
                  //
                  lastUrl = url;
                  return false;
               }
               // If the conversion throws, retry stays null and the catch below falls back to the
               // original URI for its message.
               retry = IntentFactory.toExternalUri (uri);
               newUrl = retry.toString ();
               try
               {
                  IntentUtils.openUrl (view.getContext(), newUrl);
               }
               catch (android.content.ActivityNotFoundException e)
               {
                  // When no app can handle the converted URL, a toast is shown and the URL is
                  // still consumed.
                  Toast.makeText (getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
               }
               lastUrl = newUrl;
               return true;
            }
            catch (Exception e)
            {
               // The failure message shows the formatted web URI, or the converted URI if the
               // conversion succeeded, or else the original URI, and every path consumes the URL.
               if (UriUtils.isWebUri (uri))
               {
                  Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, UriUtils.formatForDisplay (UriUtils.toDisplayString (uri))), Toast.LENGTH_SHORT).show ();
               }
               else if (retry != null)
               {
                  Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (retry)), Toast.LENGTH_SHORT).show ();
                  lastUrl = newUrl;
                  return true;
               }
               else
               {
                  Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (uri)), Toast.LENGTH_SHORT).show ();
               }
               lastUrl = url;
               return true;
            }
         }
         else if ("file:///android_asset/webkit/".equals (url))
         {
            // Leave this URL to the WebView
            //
            return false;
         }
         else if ("about:blank".equalsIgnoreCase (url))
         {
            // Retry the last URL: special schemes are handled again, anything else is reloaded
            boolean launched = false;
            // A navigation to about:blank replays the last recorded URL. A listed special scheme
            // is sent through handleUrl again, so "mailto:..." relaunches the mail app, while
            // anything else, such as an https page, is loaded again in the WebView.
            Uri lastUri = Uri.parse (lastUrl);
            if (lastUri != null)
            {
               String lastScheme = lastUri.getScheme ();
               if ("andromo".equals (lastScheme)
                || "tel".equals (lastScheme)
                || "mailto".equals (lastScheme)
                || "geo".equals (lastScheme)
                || "market".equals (lastScheme)
                || "vnd.youtube".equals (lastScheme)
                || "sms".equals (lastScheme)
                || "smsto".equals (lastScheme)
                  )
               {
                  launched = true;
               }
            }
            if (launched)
            {
               handleUrl (view, lastUri);
            }
            else
            {
               view.loadUrl (lastUrl);
            }
            return true;
         }
         // Let the WebView load everything else
         //
         lastUrl = url;
         // Anything not matched above is recorded and left for the WebView to load.
         return false;
      }

      @Override
      public void onLoadResource (WebView view, String url)
      {
      }

      /**
       * Reacts only to errors for the main page, meaning a URL equal to pageUrl, so errors on
       * images or scripts are ignored.
       */
      private void handleLoadError (final WebView view, String url)
      {
         // Only interested in main page
         //
         if (pageUrl != null && pageUrl.equals (url))
         {
            // onPageStarted does not store about:blank as pageUrl, and onPageFinished clears
            // history for it, so Retry and refresh still target the failed page.
            view.loadUrl ("about:blank");

            // The dialog is shown only while the activity is in the foreground and not closing.
            if (resumed && ! isFinishing ())
            {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder (Custompage871566.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick (DialogInterface dialog, int which)
                  {
                     if (pageUrl != null)
                     {
                        // pageUrl is read when the button is clicked, so Retry loads whatever main
                        // page was last started.
                        view.loadUrl (pageUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick (DialogInterface dialog, int which)
                  {
                     dialog.dismiss ();
                  }
               });
               builder.create().show ();
            }
         }
      }
      
      @TargetApi (24)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
         // Passes the failing request's URL to handleLoadError, which acts only if it is the main
         // page.
         int errorCode = error.getErrorCode();
         final String url = request.getUrl ().toString ();
         handleLoadError (view, url);
      }

      @Override
      public void onReceivedError (WebView view, int errorCode, String description, final String url)
      {
         // Older overload with the same behavior, taking the URL directly.
         handleLoadError (view, url);
      }

      @Override
      public void onPageFinished (WebView view, String url)
      {
         // Ends the loading state, collapses the refresh item that onPageStarted expanded, and
         // writes cookies to storage.
         loading = false;
         if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
         CookieSyncManager.getInstance().sync ();

         // If loading the about:blank page definitely don't want to keep this in the history
         //
         if (url.equals ("about:blank"))
         {
            // Clearing history means the back key never returns to the blank error page.
            view.clearHistory ();
         }
      }

      @Override
      public void onPageStarted (WebView view, String url, Bitmap favicon)
      {
         // about:blank is skipped so pageUrl keeps pointing at the page that failed.
         if (! url.equals ("about:blank"))
            pageUrl = url;
         loading = true;
         updateRefreshItem ();
      }

      @Override
      public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
      {
         // The dead renderer's WebView is removed from its parent and destroyed. Returning true
         // tells the system the app handled the loss, so the process is not killed, and
         // null-checked uses then skip the view.
         if (webView != null)
         {
            if (webView.getParent () instanceof ViewGroup)
            {
               ((ViewGroup) webView.getParent ()).removeView (webView);
            }
            webView.destroy ();
            webView = null;
         }

         return true;
      }
      
      @Override
      public WebResourceResponse shouldInterceptRequest (WebView view, String url)
      {
         // Delegates to the default, which supplies no response, so the WebView loads every
         // request normally.
         WebResourceResponse response = super.shouldInterceptRequest(view, url);
         return response;
      }
      
   }
   
   @Override
   public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // Applies only while a location prompt is pending, so other request-1 results fall
            // through to super.
            if (locationCallback != null
             && locationOrigin != null
               )
            {
               boolean granted = true;
               // An empty results array counts as denied, as does any refused entry; for example
               // {GRANTED, DENIED} gives false.
               if (grantResults.length > 0)
               {
                  for (int grantResult : grantResults)
                  {
                     if (grantResult != PackageManager.PERMISSION_GRANTED)
                     {
                        granted = false;
                        break;
                     }
                  }
               }
               else
               {
                  granted = false;
               }

               // The prompt is answered once, and the stored callback is cleared so the next
               // prompt starts fresh.
               locationCallback.invoke (locationOrigin, granted, false);
               locationCallback = null;
               locationOrigin = null;
               return;
            }
            break;
      }
      // Other request codes, and code 1 with no pending prompt, go to the base implementation.
      super.onRequestPermissionsResult (requestCode, permissions, grantResults);
   }

   @Override
   public String [] getParentClassNamesArray()
   {
      return getResources().getStringArray (R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity ()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable (this, "material");
   }

   @Override
   protected boolean isToolbarEnabled ()
   {
      return true;
   }

   @Override
   public void onCreate (Bundle savedInstanceState)
   {
      super.onCreate (savedInstanceState);
      setToolbarTitle (R.string.Custompage871566_activity_title);

      // The sync manager must exist before onPageFinished, onPause and onResume call getInstance
      // on it.
      CookieSyncManager.createInstance (this);

      webView = (WebView) findViewById (R.id.webView1);
      webView.setWebChromeClient (new PageChromeClient());
      if (geolocationEnabled)
      {
         webView.getSettings().setGeolocationEnabled (true);
      }
      webView.setWebViewClient (new PageWebViewClient());
      webView.getSettings ().setJavaScriptEnabled (true);
      webView.getSettings ().setJavaScriptCanOpenWindowsAutomatically (true);
      webView.getSettings ().setLightTouchEnabled (true);
      webView.getSettings ().setDatabaseEnabled (true);
      // Databases go under the app's private data directory, built from the package name.
      webView.getSettings ().setDatabasePath ("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings ().setDomStorageEnabled (true);
      if (Build.VERSION.SDK_INT >= 21)
      {
         // This is mainly to allow HTTPS pages to load resources from HTTP URLs (although other
         // permutations (HTTP page using HTTPS resource) are also possible)
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         // Third-party cookies are accepted for this WebView on API 21 and above, where the call
         // exists.
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      {
         // setPluginState exists only above ECLAIR_MR1, hence the version check.
         webView.getSettings ().setPluginState (WebSettings.PluginState.ON);
      }
      // Zoom settings all follow zoomEnabled, while the on-screen buttons stay hidden even when
      // zoom is on.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      webView.setDownloadListener(new DownloadListener()
      {
         @Override
         public void onDownloadStart(String url, String userAgent,
                                     String contentDisposition, String mimetype,
                                     long contentLength) {
            // A download is handed to any app that can view that MIME type, and
            // IntentUtils.openUrl is the fallback when none exists.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            try
            {
               startActivity(i);
            }
            catch (ActivityNotFoundException e)
            {
               // No app available to open it, so do the best we can.
               //
               IntentUtils.openUrl (webView.getContext(), url);
            }
         }
      });

      String site = "";
      Intent intent = getIntent ();
      if (intent != null)
      {
         site = intent.getStringExtra ("astral.projection.essentials.dubapps.NAVIGATION_PAGE");
      }
      
      // A valid extra takes priority over saved state, even when the activity is recreated.
      if (site != null && ! site.equals ("") && staysInAssetFolder ("file:///android_asset/" + "Custompage871566" + site))
      {
         String url = "file:///android_asset/" + "Custompage871566" + site;
         webView.loadUrl (url);
      }
      else if (savedInstanceState != null)
      {
         // Restores the back/forward list that onSaveInstanceState stored.
         webView.restoreState (savedInstanceState);
      }
      else
      {
         // With no extra and no saved state, the start URL comes from a string resource.
         webView.loadUrl (getString (R.string.Custompage871566_webview_content));
      }

      AdLoader.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
   }

   @Override
   public boolean onCreateOptionsMenu (Menu menu)
   {
      getMenuInflater ().inflate (R.menu.webview_options_menu, menu);
      refreshItem = menu.findItem (R.id.refresh);
      // A load that started before the menu existed could not expand the refresh item, so it is
      // expanded now.
      if (loading)
      {
         updateRefreshItem ();
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Repeats the same ad load as onCreate once the base class signals a delayed load.
      AdLoader.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
   }

   @Override
   public void onBackPressed ()
   {
      super.onBackPressed();
   }

   @Override
   public void onDestroy ()
   {
      if (webView != null)
      {
         // Destroyed before super.onDestroy, and nulled so late callbacks see no view.
         webView.destroy ();
         webView = null;
      }
      super.onDestroy ();
   }

   @Override
   public boolean onKeyDown (int keyCode, KeyEvent event)
   {
      // The back key steps through WebView history first, and only leaves the activity when no
      // earlier page remains.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack ())
      {
         webView.goBack();
         return true;
      }
      return super.onKeyDown (keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected (MenuItem item)
   {
      if (item.getItemId() == R.id.refresh)
      {
         if (webView != null)
         {
            // pageUrl is preferred over reload, so after an error replaced the page with
            // about:blank, refresh retries the failed page; reload is used before any page has
            // started.
            if (pageUrl != null)
               webView.loadUrl (pageUrl);
            else
               webView.reload();
         }
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Rejects a URL whose path is null or has any ".." segment. Backslashes count as separators and
    * whitespace is trimmed, so "/a/ .. /b" is refused while "/a/b.html" passes.
    */
   private static boolean staysInAssetFolder (String url)
   {
      String path = Uri.parse (url).getPath ();
      if (path == null)
      {
         return false;
      }
      for (String segment : path.replace ('\\', '/').split ("/"))
      {
         if ("..".equals (segment.trim ()))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Calls the public no-argument WebView method with the given name through reflection. A missing
    * method or a failing call is ignored, and nothing happens while webView is null.
    */
   private void callWebViewMethod (String name)
   {
       if (webView != null)
       {
           try
           {
               java.lang.reflect.Method method = WebView.class.getMethod (name);
               method.invoke (webView);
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
   public void onPause()
   {
      super.onPause();
      // The WebView and cookie syncing are paused together with the activity.
      callWebViewMethod ("onPause");
      CookieSyncManager.getInstance().stopSync();
      // Cleared so a load error while paused blanks the page without opening a dialog.
      resumed = false;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      callWebViewMethod ("onResume");
      CookieSyncManager.getInstance().startSync();
      // Set after resuming the WebView and cookie sync, which allows the error dialog again.
      resumed = true;
   }

   @Override
   public void onSaveInstanceState (Bundle outState)
   {
      super.onSaveInstanceState (outState);
      if (webView != null)
      {
         // Saves the back/forward list for onCreate to restore when no asset extra is given.
         webView.saveState(outState);
      }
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
   
   /**
    * Expands the refresh item's action view while a page loads, and onPageFinished collapses it
    * again.
    */
   protected final void updateRefreshItem ()
   {
      if (refreshItem != null)
      {
          android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      }
   }
}

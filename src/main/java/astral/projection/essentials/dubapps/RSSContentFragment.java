/*
 * Renders one feed entry in a WebView. newInstance packs the title, link, body, date and in-app
 * flag into the fragment arguments. onCreate turns them into an HTML page: it runs the body
 * through Jsoup.clean, adds a title and date header and a button to the original article, then
 * wraps YouTube and Vimeo iframes. onCreateView either loads the entry's link directly, with
 * ContentWebViewClient routing navigation, or loads the built page. The loading flag and
 * menuRefresh are shared between the web client callbacks and the options menu, so the refresh
 * item expands while a page loads even if the menu is created after loading began.
 */
package astral.projection.essentials.dubapps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class RSSContentFragment extends Fragment implements View.OnClickListener {
   private String title = "";
   private String link = "";
   private String html = "";
   private String formattedDate = "";
   private ExtendedWebView webView = null;
   int index = -1;

   MenuItem menuRefresh;

   private int position = -1;

   private boolean openLinkInApp = false;
   /**
    * Set and cleared by ContentWebViewClient; read by onCreateOptionsMenu.
    */
   private boolean loading = false;

   /**
    * Keys stored here must match the keys read back in onCreate.
    */
   public static RSSContentFragment newInstance(String title, String link, String description, String formattedDate, boolean openLinkInApp) {
      RSSContentFragment fragmentDemo = new RSSContentFragment();

      Bundle bundle = new Bundle();

      bundle.putString("title", title);

      bundle.putString("link", link);

      bundle.putString("description", description);

      bundle.putString("FORMATTED_DATE", formattedDate);

      bundle.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);

      fragmentDemo.setArguments(bundle);

      return fragmentDemo;
   }

   /**
    * Uses Jsoup's relaxed whitelist plus iframes with the listed attributes and http or https src.
    * It keeps class and style on every tag and keeps relative links. A null baseUri is passed as
    * "".
    */
   private static String sanitizeContent(String content, String baseUri) {
      Whitelist whitelist = Whitelist.relaxed()
              .addTags("iframe")
              .addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
              .addProtocols("iframe", "src", "http", "https")
              .addAttributes(":all", "class", "style")
              .preserveRelativeLinks(true);
      return Jsoup.clean(content, baseUri != null ? baseUri : "", whitelist);
   }

   private static String wrapVideoIframes(String s) {
      String r = s;

      // Whenever a document is produced, the result is Jsoup's re-serialization of it, even when
      // no iframe matches.
      Document doc = Jsoup.parse(r);

      if (doc == null) {
         doc = Jsoup.parseBodyFragment(r);
      }

      if (doc != null) {
         // Matches iframes whose src contains either host; wrapping each one in the
         // video-container div lets the CSS give it a fixed aspect ratio.
         Elements matches = doc.select("iframe[src*=youtube.com], iframe[src*=player.vimeo.com]");
         if (matches != null) {
            for (Element iframe : matches) {
               iframe.wrap("<div class=\"video-container\"></div>");
            }
            r = doc.toString();
         }
      }

      return r;

   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   final class ContentWebViewClient extends WebViewClient {

      @Override
      public final void onPageFinished(WebView view, String url) {
         loading = false;

         if (menuRefresh != null) {
            MenuItemCompat.collapseActionView(menuRefresh);
         }
      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // The flag is set first, so a menu created after this point still starts the refresh
         // indicator through onCreateOptionsMenu.
         loading = true;

         startRefreshing();
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
         if (url.startsWith("tel:")) {
            try {
               Intent intent = new Intent(Intent.ACTION_DIAL,
                       Uri.parse(url));
               startActivity(intent);
            } catch (Exception e) {
               webview.loadUrl(url);
            }
            return true;
         } else if (url.startsWith("mailto:") || url.startsWith("geo:")
                 || url.startsWith("market://")) {
            try {
               Intent intent = new Intent(Intent.ACTION_VIEW,
                       Uri.parse(url));
               startActivity(intent);
            } catch (Exception e) {
               webview.loadUrl(url);
            }
            return true;
         } else {
            boolean linkClicked = false;
            // A hit test result of a known type is taken as a user tap. Taps on non-asset URLs go
            // to IntentUtils.openUrl, and asset URLs and other navigations stay in the web view.
            // Returning true means the web view never loads on its own, so each branch calls
            // loadUrl itself.
            WebView.HitTestResult hr = webview.getHitTestResult();
            if (hr != null && hr.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
               linkClicked = true;
            }

            if (linkClicked) {
               try {
                  if (URLUtil.isAssetUrl(url)) {
                     webview.loadUrl(url);
                  } else {
                     try {
                        IntentUtils.openUrl(webview.getContext(), url);
                     } catch (ActivityNotFoundException e) {
                        webview.loadUrl(url);
                     }
                  }
               } catch (Exception e) {
                  webview.loadUrl(url);
               }
            } else {
               webview.loadUrl(url);
            }
            return true;
         }
      }

   }

   protected final void startRefreshing() {
      if (menuRefresh != null) {
         MenuItemCompat.expandActionView(menuRefresh);
      }
   }

   /*
   Called on fragment creation
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle bundle = getArguments();

      if (bundle != null) {
         title = bundle.getString("title");

         if (title == null) {
            title = "";
         }

         link = bundle.getString("link");

         if (link == null) {
            link = "";
         }

         openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);

         String description = bundle.getString("description");

         if (description == null) {
            // A missing body shows the literal text "Unknown".
            description = "Unknown";
         }

         formattedDate = bundle.getString("FORMATTED_DATE");

         if (formattedDate == null) {
            formattedDate = "";
         }

         // Gives protocol-relative src values for these two hosts an http scheme, because the
         // built page is loaded with a null base URL.
         description = description.replace("src=\"//www", "src=\"http://www").replace("src=\"//player.vimeo.com", "src=\"http://player.vimeo.com");

         // The entry link is passed as the base URI for cleaning.
         description = sanitizeContent(description, link);

         String url = link;

         String btn = new String();

         if (url != null && !url.equals("")) {
            // The button is added only when there is a link. The URL, and below it the title and
            // date, are HTML-encoded so their characters cannot alter the surrounding markup.
            btn = "<div id=\"content\"><div class=\"buttons\"><br><" + "a href=\"" + TextUtils.htmlEncode(url) + "\" class=\"regular\"><!-- class=\"regular\"-->" + getString(R.string.go_to_original_article) + "</a></div></div>";
         }

         String formattedTitle = "";

         if (title != null && !title.equals("")) {

            formattedTitle = "<p><span><span style=\"font-weight:bold; font-size:20px;\">" + TextUtils.htmlEncode(title) + "</span><br><span style=\"color:#999; font-weight:bold; font-size:16px;\">" + TextUtils.htmlEncode(formattedDate) + "</span></p>";

         }

         String scrollCode = new String();

         // The page body is, in order: the header, the cleaned body, the button and an empty
         // string.
         html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\" />" + "<style type=\"text/css\"> body {margin:20px;} img {max-width: 100%; width:auto; height: auto;} div {max-width: 100%; width:auto; height: auto;} .video-container { position: relative; padding-bottom: 56.25%; padding-top: 30px; height: 0;} .video-container iframe { position: absolute; top:0; left: 0; width: 100%; height: 100%;} #content{ width:230px; margin: auto auto} .buttons a, .buttons button {\tdisplay:block;\tmargin:0 auto;\tbackground-color:#e5e5e5;\tfont-family:\"Lucida Grande\", Tahoma, Arial, Verdana, sans-serif;\tfont-size:17px;\tline-height:130%;\ttext-decoration:none;\tfont-weight:bold;\tcolor:#565656;\tcursor:pointer;\tpadding: 18px 15px 15px 13px; /* Links */ text-align: center;} .buttons a:active{\tbackground-color:#6299c5;\tborder:1px solid #6299c5;\tcolor:#fff;} button.regular, .buttons a.regular{ background-color:#e5e5e5;\tcolor:#336699;} .buttons a.regular:active{\tbackground-color:#6299c5;\tborder:1px solid #6299c5;\tcolor:#fff;} </style></head><body>" + formattedTitle + description + btn + scrollCode + "</body></html>";

         // Wrapping runs on the assembled page, after cleaning.
         html = wrapVideoIframes(html);

         // The options menu is requested only when arguments were supplied.
         setHasOptionsMenu(true);
      }

   }

   @Override
   public void onClick(View v) {


   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // The no-refresh menu has no refresh item, so menuRefresh may be null; startRefreshing and
      // onPageFinished then skip it.
      menuRefresh = menu.findItem(R.id.refresh);

      if (loading) {
         startRefreshing();
      }

   }


   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

      // Inflate the layout for this fragment


      View returned = inflater.inflate(R.layout.rss_details_fragment, container, false);

      if (returned != null) {

         webView = (ExtendedWebView) returned.findViewById(R.id.rssContentWebView);

         if (webView != null) {

            if (Build.VERSION.SDK_INT >= 21) {

               // On API 21 and later the web view is drawn with a software layer.
               webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            }

            WebSettings webSettings = webView.getSettings();

            if (webSettings != null) {

               webSettings.setJavaScriptEnabled(true);
               webSettings.setBuiltInZoomControls(true); // add zoom controls
               if (Build.VERSION.SDK_INT >= 11)
                  webSettings.setDisplayZoomControls(false);
               webSettings.setSupportZoom(true);

            }

            // This is the same condition the activity uses to pick the menu with refresh: load the
            // live page with overview/wide-viewport layout and ContentWebViewClient.
            if (openLinkInApp && !link.equals("")) {

               if (webSettings != null) {

                  webSettings.setLoadWithOverviewMode(true);
                  webSettings.setUseWideViewPort(true);

               }

               webView.setWebChromeClient(new WebChromeClient());

               webView.setWebViewClient(new ContentWebViewClient());

               webView.loadUrl(link);

            } else {

               if (webSettings != null) {

                  webSettings.setLoadWithOverviewMode(false);
                  webSettings.setUseWideViewPort(false);
                  // The built page is loaded with caching disabled and the default WebViewClient
                  // behaviour.
                  webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

               }

               webView.setWebChromeClient(new WebChromeClient());

               webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            }

            webView.setOnClickListener(this);

         }
      }

      return returned;
   }

   @Override
   public void onDestroy() {

      if (webView != null) {
         // Loading a blank page on destroy replaces the current content before the fragment goes
         // away.
         webView.loadUrl("about:blank");
      }

      super.onDestroy();
   }

   /**
    * Called when an item in the ActionBar is selected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      switch (item.getItemId()) {
         case R.id.refresh:
            if (webView != null) {
               // Refresh repeats whichever of the two loads onCreateView used.
               if (openLinkInApp && !link.equals("")) {

                  webView.loadUrl(link);

               } else {

                  webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

               }
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }

   }

   @Override
   public void onPause() {

      if (webView != null) {
         // Pauses and resumes the web view together with the fragment.
         webView.onPause();
      }

      super.onPause();
   }

   @Override
   public void onResume() {

      super.onResume();

      if (webView != null) {
         webView.onResume();
      }
   }
}

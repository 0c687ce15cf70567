/*
 * Robolectric tests of the custom-page activities, which show bundled HTML assets in a WebView.
 * Before each test one page is built and its WebView and WebViewClient are captured. The tests
 * then call the client's callbacks directly, as the browser engine would: page start and finish,
 * errors, renderer loss and link overrides. They check the refresh indicator, back navigation, the
 * retry dialog, and how tel, mailto and custom-scheme app links leave the page. One test also
 * builds every custom page listed on the dashboard and checks its title and start URL.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The custom-page template's jobs, through Custompage871522. */
@RunWith(RobolectricTestRunner.class)
public class CustompagePageTest {
    /**
     * Each page loads index.html from an asset folder named after its simple class name.
     */
    private static final String START = "file:///android_asset/Custompage871522/index.html";

    private Custompage871522 page;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void open() {
        page = Robolectric.buildActivity(Custompage871522.class).setup().get();
        webView = (WebView) page.findViewById(R.id.webView1);
        // The client set on the WebView is kept so tests can call its callbacks directly, since
        // Robolectric's WebView loads nothing itself.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void opensWithItsTitleAndPage() {
        assertEquals("Custompage871522", page.getSupportActionBar().getTitle().toString());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyDashboardPageOpensWithItsOwnTitleAndPage() throws Exception {
        int pages = 0;
        // Only entries whose class name contains ".Custompage" are built. Other dashboard entries,
        // such as the email entry, are skipped.
        for (String name : page.getResources().getStringArray(R.array.activity_000_classes)) {
            if (!name.contains(".Custompage")) {
                continue;
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            Activity opened = Robolectric.buildActivity(cls).setup().get();
            String simple = cls.getSimpleName();
            // Each page's title must equal its simple class name, and its start URL must be built
            // from that same name.
            assertEquals(simple, opened.getTitle().toString());
            assertEquals("file:///android_asset/" + simple + "/index.html",
                    shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());
            pages++;
        }
        // The count guards against pages silently dropping out of the filter. It has to change
        // whenever custom pages are added to or removed from the dashboard array.
        assertEquals(41, pages);
    }

    @Test
    public void refreshShowsIndicatorWhileLoadingAndReloadsThePage() {
        MenuItem refresh = page.refreshItem;
        client.onPageStarted(webView, START, null);
        // While a page is loading, the refresh item's action view stays expanded to serve as the
        // progress indicator. onPageFinished collapses it again.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, START);
        assertTrue(!refresh.isActionViewExpanded());

        // Loading a different URL first makes the refresh observable: the last loaded URL can only
        // return to START if the refresh reloads the start page.
        webView.loadUrl("about:blank");
        page.onOptionsItemSelected(refresh);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistory() {
        webView.loadUrl("file:///android_asset/Custompage871522/page2.html");
        // Robolectric's WebView keeps no real history, so canGoBack is forced true. The back key
        // should then be consumed (true) and cause exactly one goBack.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backAfterRendererCrashGoesToTheActivity() {
        // The renderer-gone detail is passed as null. The page must destroy the WebView in
        // response, and a later back key must not touch the destroyed view.
        client.onRenderProcessGone(webView, null);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Before the null check this threw a NullPointerException.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void rendererCrashTakesTheDeadViewOutOfTheLayout() {
        // A second page is used so this check of the layout does not share the WebView that other
        // tests in this class work with.
        Custompage871573 other = Robolectric.buildActivity(Custompage871573.class).setup().get();
        WebView dead = (WebView) other.findViewById(R.id.webView1);
        shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null);
        assertNull(dead.getParent());
    }

    @Test
    public void telLinkGoesToTheDialerWithTheCleanedNumber() {
        // Returning true means the WebView does not load the link itself. The number is
        // percent-decoded and reduced to dialable characters, so "+1 (555) 010-0" becomes
        // "+15550100".
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1%20(555)%20010-0"));
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, sent.getAction());
        assertEquals("+15550100", sent.getData().getSchemeSpecificPart());
    }

    @Test
    public void mailtoLinkWithNoAppShowsTheToast() {
        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which simulates a device with no mail app. The link is still consumed, and the
        // no-email-clients toast is shown.
        shadowOf(page.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensTheNamedScreen() {
        // The host of a custom-scheme link names the screen by its simple class name, and the
        // started component is that class's full name.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Custompage871527"));
        assertEquals(Custompage871527.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedMainPageShowsRetryDialogThatReloadsIt() {
        client.onPageStarted(webView, START, null);
        // A failure on the main URL replaces the page with about:blank, so no error page is left
        // visible, and shows an alert dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", START);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click queued, so the reload to START has
        // happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }
}

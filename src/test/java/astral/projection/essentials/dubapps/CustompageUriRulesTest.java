/*
 * Robolectric tests of the pure URI helpers used by the custom pages. They cover which URIs count
 * as app links, how a tel URI is reduced to a dial URI, how long text is shortened for display,
 * how an intent: URI is turned into its browser fallback, and which action an smsto link gets.
 */
package astral.projection.essentials.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the custom pages' URI helpers. */
@RunWith(RobolectricTestRunner.class)
public class CustompageUriRulesTest {

    @Test
    public void onlyAndromoSchemeIsAnAppLink() {
        // The scheme match ignores case, so an upper-case scheme still counts. A null URI gives
        // false rather than throwing.
        assertTrue(UriUtils.isAppLink(Uri.parse("ANDROMO://Custompage871527")));
        assertFalse(UriUtils.isAppLink(Uri.parse("https://example.com/")));
        assertFalse(UriUtils.isAppLink(null));
    }

    @Test
    public void dialUriKeepsOnlyDialableCharacters() {
        // After percent-decoding, "*31#+1 (555) 010-0" keeps only digits, '*', '#' and '+', giving
        // "*31#+15550100" under the tel scheme.
        Uri dial = UriUtils.toDialUri(Uri.parse("tel:*31%23%2B1%20(555)%20010-0"));
        assertEquals("tel", dial.getScheme());
        assertEquals("*31#+15550100", dial.getSchemeSpecificPart());
    }

    @Test
    public void longDisplayTextIsCutWithAnEllipsis() {
        // The input is 20 characters of prefix plus 60 'a's, 80 in all. It is cut to 50
        // characters, the last of which is the ellipsis.
        String shortened = UriUtils.formatForDisplay("https://example.com/" + new String(new char[60]).replace('\0', 'a'));
        assertEquals(50, shortened.length());
        assertTrue(shortened.endsWith("\u2026"));
    }

    @Test
    public void intentUriGoesOutAsItsBrowserFallback() throws Exception {
        Uri uri = Uri.parse("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2F;end");
        // The browser_fallback_url extra is percent-decoded and returned as the URI to open
        // outside the app.
        assertEquals(Uri.parse("https://example.com/"), IntentFactory.toExternalUri(uri));
    }

    @Test
    public void smsLinkBecomesSendTo() {
        Intent intent = IntentUtils.createIntent(Uri.parse("smsto:5550100"), "smsto");
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
    }
}

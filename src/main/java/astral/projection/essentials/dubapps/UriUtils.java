package astral.projection.essentials.dubapps;

import android.net.Uri;

/**
 * Tests and display forms of the URIs a custom page's WebView is asked to load.
 */
public final class UriUtils {
    private static final int MAX_DISPLAY_LENGTH = 50;

    private UriUtils() {
    }

    /** True for the app's own links, which use the scheme "andromo". */
    public static boolean isAppLink(Uri uri) {
        return uri != null && "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** True for http and https URIs, which stay in the WebView. */
    public static boolean isWebUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The URI as readable text, with percent escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return uri == null ? "" : Uri.decode(uri.toString());
    }

    /** Shortens display text to at most 50 characters, ending in an ellipsis when cut. */
    public static String formatForDisplay(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * A tel: URI for the dialer: the number decoded, keeping only digits and + * #.
     * For example "tel:%2B1%20(555)%20010-0" becomes "tel:+15550100".
     */
    public static Uri toDialUri(Uri uri) {
        String number = Uri.decode(uri.getSchemeSpecificPart());
        StringBuilder kept = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c) || c == '+' || c == '*' || c == '#') {
                kept.append(c);
            }
        }
        return Uri.fromParts("tel", kept.toString(), null);
    }
}

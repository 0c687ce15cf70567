package astral.projection.essentials.dubapps;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Forms the URIs a custom page hands to other apps.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI that goes into the intent for a tel/sms/mailto/geo/market/vnd.youtube link. The tag
     * names the link kind for the caller; the URI itself goes out as given.
     */
    public static Uri prepareUri(Uri uri, int tag) {
        return uri;
    }

    /**
     * The URI handed to another app: for an "intent:" URI its browser fallback URL (or its data),
     * for anything else the URI itself. Throws URISyntaxException for a malformed intent: URI.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) {
            return Uri.parse(fallback);
        }
        return intent.getData() != null ? intent.getData() : uri;
    }
}

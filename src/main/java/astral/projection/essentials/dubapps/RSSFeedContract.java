/*
 * Holds the content URIs of the feed provider. Both tables share one authority, and each URI is
 * built from it once, when its class loads.
 */
package astral.projection.essentials.dubapps;

import android.net.Uri;

/** The addresses of RSSFeedProvider's two tables: feed channels and their entries. */
public final class RSSFeedContract {

    /**
     * Must match the authority the provider is registered under, or these URIs resolve to nothing.
     */
    public static final String AUTHORITY = "astral.projection.essentials.dubapps.provider.RSSFeed";

    private RSSFeedContract() {
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private Channels() {
        }
    }

    public static final class Entries {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");

        private Entries() {
        }
    }
}

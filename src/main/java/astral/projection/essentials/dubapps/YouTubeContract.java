package astral.projection.essentials.dubapps;

import android.net.Uri;

/**
 * Names of the tables and columns that YouTubeProvider serves: one channel row per feed URL (with
 * the next-page token of its last fetch) and the videos read into each channel.
 */
public final class YouTubeContract {
    public static final String AUTHORITY = "astral.projection.essentials.dubapps.provider.YouTube";

    private YouTubeContract() {
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
        public static final String ID = "_id";
        public static final String URL = "url";
        public static final String NEXT_PAGE_TOKEN = "next_page_token";

        private Channels() {
        }
    }

    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
        public static final String ID = "_id";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        public static final String LAST_UPDATE = "last_update";

        private Items() {
        }
    }
}

/*
 * Fetches one page of a YouTube feed for each request intent and stores the items through the
 * content resolver. For each intent with extras, it broadcasts FEED_STARTING and, on first-page
 * requests, saves a per-channel refresh timestamp in shared preferences. It then checks
 * connectivity, picks a reader method from the URL's last path segment, and shows a toast if the
 * fetch fails. After a successful first-page fetch it can delete the channel's rows older than
 * that timestamp. A static in-flight counter lets FEED_PROCESSED go out only when the counter is
 * back at zero.
 */
package astral.projection.essentials.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {
    /**
     * Count of fetches in progress. It is static so it survives across service instances. It is
     * raised right after FEED_STARTING and lowered after the fetch, and FEED_PROCESSED is sent
     * only when it returns to zero.
     */
    private static int activeCount = 0;
    /**
     * Channel whose feed is being read. It keys both the stored refresh date and the rows deleted
     * at the end.
     */
    private long channelId = -1;
    private String currentUrl = "";
    /**
     * Created in onCreate, which runs on the main thread. Toasts posted from the onHandleIntent
     * worker thread therefore appear on the UI thread.
     */
    private Handler handler = null;

    /**
     * Does nothing until onCreate has set the handler.
     */
    private void showToast(String message) {
        if (handler != null) {
            handler.post(new ToastRunnable(message, this.getApplicationContext()));
        }
    }

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. An intent without extras is
     * ignored: no broadcasts are sent and the counter does not change.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle;
        boolean nextPage;
        boolean connected = false;
        boolean success = false;
        bundle = intent.getExtras();
        this.currentUrl = "";
        if (bundle != null) {
            // A missing CHANNEL_ID reads as 0 and a missing URL as null. A null URL is caught
            // before any reader method is called.
            this.channelId = bundle.getLong("CHANNEL_ID");
            this.currentUrl = bundle.getString("URL");
            Intent intent2 = new Intent();
            intent2.setAction("astral.projection.essentials.dubapps.intent.action.FEED_STARTING");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra("URL", this.currentUrl);
            intent2.putExtra("STARTING", true);
            this.sendBroadcast(intent2);
            YouTubeService.activeCount = YouTubeService.activeCount + 1;
            nextPage = bundle.getBoolean("NEXT_PAGE", false);
            // Taken before the fetch so one value serves as both the stored refresh date and the
            // cutoff for deleting rows with an older last_update.
            String refreshDate = DateParser.now();
            // Only first-page requests record the refresh date. Loading further pages leaves it
            // unchanged.
            if (!nextPage) {
                final String channelKey = String.valueOf(this.channelId);
                SharedPreferences prefs = this.getSharedPreferences("astral.projection.essentials.dubapps.YouTubeRefreshDates", MODE_PRIVATE);
                if (prefs != null) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putString(channelKey, refreshDate);
                        // commit writes synchronously, which is acceptable here because this code
                        // runs off the main thread.
                        editor.commit();
                    }
                }
            }

            final ContentResolver contentResolver = this.getContentResolver();
            final String url = this.currentUrl;
            // When the check can be skipped, the service proceeds as connected without asking the
            // system.
            if (!NetworkUtils.canSkipConnectivityCheck("http://www.youtube.com/")) {
                if (!NetworkUtils.permissionChecked) {
                    // The result is cached in static NetworkUtils fields, so it is looked up once
                    // per process. A value of 0 means PERMISSION_GRANTED.
                    NetworkUtils.hasNetworkStatePermission = this.getApplicationContext().checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0;
                    NetworkUtils.permissionChecked = true;
                }
                // Without the network state permission the feed is not fetched
                if (NetworkUtils.hasNetworkStatePermission && NetworkUtils.isNetworkConnected(this)) {
                    connected = true;
                }
            } else {
                connected = true;
            }
            if (connected) {
                final YouTubeFeedReader youtube_reader = new YouTubeFeedReader(this);
                // A null or empty URL, or a reader without an API key, leaves success false, so
                // the reader's errorMessage is shown.
                if (url != null && !url.equals("") && youtube_reader.apiKey != null) {
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        // The last path segment selects how the feed is read
                        int endpoint = -1;
                        String lastPathSegment = uri.getLastPathSegment();
                        if (lastPathSegment != null && !lastPathSegment.equals("")) {
                            if (lastPathSegment.equals("channels")) {
                                endpoint = 0;
                            } else if (lastPathSegment.equals("playlistItems")) {
                                endpoint = 1;
                            } else if (lastPathSegment.equals("search")) {
                                endpoint = 2;
                            }
                        }
                        switch (endpoint) {
                            case 0:
                                success = youtube_reader.readChannels(uri, this.channelId, contentResolver, nextPage);
                                break;
                            case 1:
                                success = youtube_reader.readPlaylistItems(uri, this.channelId, contentResolver, nextPage);
                                break;
                            case 2:
                                success = youtube_reader.readSearch(uri, this.channelId, contentResolver, nextPage);
                                break;
                            default:
                                // Records error 51 on the reader before failing, so the toast
                                // below shows the reader's errorMessage.
                                youtube_reader.setError(51);
                                success = false;
                                break;
                        }
                    }
                }
                if (!success) {
                    this.showToast(youtube_reader.errorMessage);
                }
            } else {
                this.showToast(this.getString(R.string.no_data_connection));
            }
            // Lowered on both the connected and unconnected paths, before the deletion and the
            // final broadcast. An exception thrown earlier would skip it.
            YouTubeService.activeCount = YouTubeService.activeCount - 1;
            // Pruning happens only on a first-page fetch and only when the fetch
            // succeeded.
            if (bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false) && !nextPage && success) {
                // Deletes this channel's rows whose last_update is earlier than refreshDate,
                // meaning rows last written before this fetch began.
                contentResolver.delete(YouTubeContract.Items.CONTENT_URI, "channel_id= ? AND last_update < ?", new String[]{String.valueOf(this.channelId), refreshDate});
            }
            if (YouTubeService.activeCount == 0) {
                // Carries the same URL with STARTING false, so receivers can pair it with the
                // FEED_STARTING broadcast.
                Intent intent3 = new Intent();
                intent3.setAction("astral.projection.essentials.dubapps.intent.action.FEED_PROCESSED");
                intent3.addCategory(Intent.CATEGORY_DEFAULT);
                intent3.putExtra("URL", this.currentUrl);
                intent3.putExtra("STARTING", false);
                this.sendBroadcast(intent3);
            }
        }
    }

    /**
     * Shows a short toast when run. It keeps the application context rather than the service
     * itself.
     */
    static final class ToastRunnable implements Runnable
    {
        private final String message;
        private final Context context;

        public ToastRunnable(final String message, final Context context) {
            this.message = message;
            this.context = context.getApplicationContext();
        }

        @Override
        public final void run() {
            // Skips the toast if no context could be obtained.
            if (this.context != null) {
                Toast.makeText(this.context, this.message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

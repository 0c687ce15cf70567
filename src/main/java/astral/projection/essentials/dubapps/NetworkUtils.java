package astral.projection.essentials.dubapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Connectivity checks used before a feed is fetched. The network-state permission result is
 * cached by the caller in the two static fields.
 */
public final class NetworkUtils {
    public static boolean permissionChecked = false;
    public static boolean hasNetworkStatePermission = false;

    private NetworkUtils() {
    }

    /**
     * True for addresses that are read without the network (file, content and asset URLs).
     */
    public static boolean canSkipConnectivityCheck(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "file".equals(scheme) || "content".equals(scheme) || "android.resource".equals(scheme);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

package astral.projection.essentials.dubapps;

import android.content.Context;

/**
 * Stand-in for an outside SDK's start-up hook run at the end of AndromoApplication.onCreate
 * (e.g. push registration). The SDK is not part of this build, so it does nothing.
 */
public final class LateInit {

    private LateInit() {
    }

    public static void run(Context context) {
    }
}

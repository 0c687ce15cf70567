package astral.projection.essentials.dubapps;

/**
 * Stand-in for an outside SDK's start-up hook run at the beginning of AndromoApplication.onCreate.
 * The SDK is not part of this build, so it does nothing.
 */
public final class EarlyInit {

    private EarlyInit() {
    }

    public static void run() {
    }
}

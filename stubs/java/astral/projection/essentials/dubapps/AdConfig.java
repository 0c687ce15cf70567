package astral.projection.essentials.dubapps;

/**
 * Stand-in for the ad service's configuration types. Only the "no position" value is used.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPosition {
        NONE
    }
}

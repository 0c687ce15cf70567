package astral.projection.essentials.dubapps;

/** Page-view state of the screen opened last; the dashboard resets it when it opens one. */
public final class PageTracker {

    public static boolean pageView;
    public static int pageNumber;

    private PageTracker() {
    }
}

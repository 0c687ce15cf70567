package astral.projection.essentials.dubapps;

/**
 * A live stream's server stats, as read from its SHOUTcast "7.html" page by
 * {@link MediaListeners}. {@link #empty()} is the one "no data" result; callers compare it by
 * reference.
 */
public final class PlaybackResult {
    private static final PlaybackResult EMPTY = new PlaybackResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server reports the stream as up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private final String streamTitle;

    PlaybackResult(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static PlaybackResult empty() {
        return EMPTY;
    }

    /** The song now playing; never null, empty when none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}

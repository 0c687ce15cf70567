package astral.projection.essentials.dubapps;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: {@link MediaListeners} (a live stream's stats page),
 * {@link AssetInfoTask} (tags of a bundled asset) and {@link CoverArtTask} (tags of a file by its
 * URL or path). Screens keep the running one in a field so they can cancel it.
 */
abstract class MetadataFetchTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the tags read from a track; a value not found is null. Called on the main thread.
     */
    interface TagListener {
        void onTagsRead(String title, String album, String artist, String year);
    }

    /** Hands a tag listener the fields of a result (all null when no tags could be read). */
    static TrackInfoCallback forTags(final TagListener listener) {
        return new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackMetadata m) {
                if (m == null) {
                    listener.onTagsRead(null, null, null, null);
                } else {
                    listener.onTagsRead(m.title, m.album, m.artist, m.year);
                }
            }
        };
    }
}

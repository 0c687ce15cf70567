package astral.projection.essentials.dubapps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its URI: an http(s) URL is read over the network, anything else
 * is taken as a local file (a file:// URI or a path).
 */
final class CoverArtTask extends MetadataFetchTask<String, TrackMetadata> {
    private final TrackInfoCallback callback;

    CoverArtTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    CoverArtTask(MetadataFetchTask.TagListener listener) {
        this(forTags(listener));
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}

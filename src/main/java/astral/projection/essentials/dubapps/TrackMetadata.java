package astral.projection.essentials.dubapps;

import android.media.MediaMetadataRetriever;

/** Tags of a file track, as MediaMetadataRetriever reads them; a tag not present is null. */
final class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** Reads the tags from a retriever whose data source is already set. */
    static TrackMetadata from(MediaMetadataRetriever retriever) {
        TrackMetadata m = new TrackMetadata();
        m.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        m.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        m.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        m.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        m.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return m;
    }
}

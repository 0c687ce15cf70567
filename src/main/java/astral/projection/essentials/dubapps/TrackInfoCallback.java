package astral.projection.essentials.dubapps;

/**
 * Receives the tags of a file track from {@link AssetInfoTask} or {@link CoverArtTask}, on the
 * main thread. The metadata is null when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}

package ae.mivotro.idreesabkarMp3;

/**
 * A loader of a track's data, which reports to a TrackCallback. StreamMetadataTask is the one: it
 * loads the metadata of a live stream.
 */
public interface TrackDataLoader {

    /** Called on the main thread. */
    interface TrackCallback {

        /** The data found, or null when there is none. */
        void onTrackData(TrackData trackData);

        /**
         * Called before onTrackData(null) with the URL that gave no data and a negative code. Codes
         * -1 and -3 mean the URL has no data to ask for again; other codes may pass.
         */
        void onTrackError(String url, int code);
    }
}

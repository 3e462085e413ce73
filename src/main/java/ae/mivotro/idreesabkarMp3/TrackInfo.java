package ae.mivotro.idreesabkarMp3;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; null for a tag the file lacks, all null for a file that can't be read. */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    TrackInfo() {
    }

    /** The tags of the source the retriever was given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

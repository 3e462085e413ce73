package ae.mivotro.idreesabkarMp3;

/**
 * The data a TrackDataLoader finds for a track, handed to its TrackCallback. StreamMetadata, a
 * live stream's status, is the one kind.
 */
public abstract class TrackData {
}

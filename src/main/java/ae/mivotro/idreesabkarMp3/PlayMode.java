package ae.mivotro.idreesabkarMp3;

/**
 * How a track is played: streamed, or downloaded to the cache first. Stored by name as the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}

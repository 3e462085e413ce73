package ae.mivotro.idreesabkarMp3;

/**
 * What a Shoutcast server's status line (its page 7.html) tells about a live stream. The instance
 * that empty() returns stands for "no metadata" and is recognised by identity.
 */
public class StreamMetadata extends TrackData {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** The stream status: 0 while the server has no source, online otherwise. */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title of the song now playing; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}

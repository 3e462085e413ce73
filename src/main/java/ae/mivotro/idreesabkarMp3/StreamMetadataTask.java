package ae.mivotro.idreesabkarMp3;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the metadata of a live stream from its Shoutcast server's status line: the page 7.html
 * at the stream's host and port holds current listeners, stream status, peak, max and unique
 * listeners, bitrate and song title, separated by commas. Error codes: -1 the page is not a status
 * line, -2 the server could not be read, -3 the server has no such page.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> implements TrackDataLoader {

    /** The list screens' callback: the metadata, or null when the stream gave none. */
    public interface Listener extends TrackDataLoader.TrackCallback {

        void onMetadataLoaded(StreamMetadata streamMetadata);

        @Override
        default void onTrackData(TrackData trackData) {
            onMetadataLoaded((StreamMetadata) trackData);
        }

        /** This listener learns of an error from the null metadata that follows. */
        @Override
        default void onTrackError(String url, int code) {
        }
    }

    private final TrackDataLoader.TrackCallback callback;
    private String url;
    private int errorCode;

    public StreamMetadataTask(TrackDataLoader.TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A Shoutcast server answers a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                StreamMetadata metadata = parse(scanner.hasNext() ? scanner.next() : "");
                if (metadata == null) {
                    errorCode = -1;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onTrackError(url, errorCode);
        }
        callback.onTrackData(metadata);
    }

    /** The status line in the page's text, or null when the page holds none. */
    private static StreamMetadata parse(String html) {
        // The song title comes last and may hold commas of its own.
        String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = values[6];
        return metadata;
    }
}

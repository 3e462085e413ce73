package ae.mivotro.idreesabkarMp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section's tracks with the current one, the repeat and shuffle modes and what the section's
 * feed tells about itself.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Whether a builder expands podcast feeds itself (AUTOMATIC) or leaves them out (MANUAL). */
    public enum ExpandMode { MANUAL, AUTOMATIC }

    /** What moves the current track. */
    public enum TriggerType { MANUAL }

    /** A key such as "Podcast32718/podcast_playlist_1". */
    public String id;
    public String title;
    /** Asset folder of the asset tracks: the id. */
    public String folder;
    /** Class that may open this playlist, and the part of a class name that may too. */
    public String className;
    public String classNamePart;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The state of AudioService while it plays this playlist. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /** Play order of the item indexes while shuffling. */
    public ArrayList<Integer> shuffleOrder;
    public String author;
    public String description;
    public String category;
    public String imageUrl;
    public String homepage;
    public String station;
    public String streamTitle;
    private int currentIndex = -1;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        folder = id;
        classNamePart = id.split("/")[0];
    }

    /** Nothing to set up: a playlist holds no shared state. */
    public static void ensureInitialized() {
    }

    /** Whether the section holds a podcast feed, which a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.PODCAST.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isActiveIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this url, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(url, items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same id; other may be null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist on the same current index with the same items. */
    public boolean isEqualTo(Playlist other) {
        if (!isSamePlaylist(other) || other.currentIndex != currentIndex || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).isSameItem(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order for shuffling. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    public void previous() {
        move(-1);
    }

    /** A manual move with ONE_TRACK goes on like OFF; only ALL_TRACKS wraps at the ends. */
    public void advance(TriggerType trigger) {
        move(1);
    }

    /** Moves the current index step places in play order; with none, to the first. */
    private void move(int step) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n)) {
            shuffle();
        }
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        position = position < 0 ? 0 : position + step;
        position = repeatMode == RepeatMode.ALL_TRACKS ? (position + n) % n : Math.max(0, Math.min(n - 1, position));
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from a section's four arrays: track files (or urls), titles, descriptions
     * and types. Each podcast feed is downloaded and read into its episodes, and its channel fills
     * the playlist's title, description, author, category, image and link.
     */
    public static class PlaylistBuilder {
        public String id;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String description;
        public String category;
        public String imageUrl;
        public String homepage;
        public String station;
        public String streamTitle;
        private String title;
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /** The context is needed only when reading the arrays (withResources). */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Null when cancelled or when a feed can't be had or read. */
        public Playlist build() {
            started = true;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type != AudioItem.Type.PODCAST) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    } else if (expandMode == ExpandMode.AUTOMATIC) {
                        readFeed(files[i], items);
                    }
                }
            } catch (IOException | XmlPullParserException | NumberFormatException e) {
                e.printStackTrace();
                return null;
            } catch (RuntimeException e) {
                // A cancel's disconnect, racing the connection's own reading, can end in any
                // exception (e.g. a NullPointerException inside HttpURLConnection).
                if (!cancelled) {
                    throw e;
                }
                return null;
            } finally {
                finished = true;
            }
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.homepage = homepage;
            playlist.station = station;
            playlist.streamTitle = streamTitle;
            playlist.items = items;
            return playlist;
        }

        /** Reads an RSS feed's items into episodes and its channel into this builder's fields. */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try (InputStream in = c.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                // Namespaces are processed, so itunes:author is "author" and so on.
                String scope = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.END_TAG && scope.equals(parser.getName() + ":")) {
                        if (item != null) {
                            items.add(item);
                        }
                        item = null;
                        scope = "";
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    switch (scope + parser.getName()) {
                        case "item":
                            item = new AudioItem(null, null, null, AudioItem.Type.FILE);
                            scope = "item:";
                            break;
                        case "item:title": item.title = parser.nextText(); break;
                        case "item:enclosure": item.url = parser.getAttributeValue(null, "url"); break;
                        case "item:description": item.description = parser.nextText(); break;
                        case "item:author": item.artist = parser.nextText(); break;
                        case "item:pubDate": item.pubDate = parser.nextText(); break;
                        case "item:duration": item.duration = seconds(parser.nextText()); break;
                        case "title": title = parser.nextText(); break;
                        case "description": description = parser.nextText(); break;
                        case "author": author = parser.nextText(); break;
                        case "category": category = parser.nextText(); break;
                        case "link": homepage = parser.nextText(); break;
                        case "image:url": imageUrl = parser.nextText(); break;
                        case "image":
                            // RSS <image><url>, or itunes:image href.
                            scope = "image:";
                            String href = parser.getAttributeValue(null, "href");
                            if (href != null) {
                                imageUrl = href;
                            }
                            break;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** "1:02:03", "62:03" or "3723" in seconds. */
        private static int seconds(String duration) {
            int result = 0;
            for (String part : duration.trim().split(":")) {
                result = result * 60 + Integer.parseInt(part);
            }
            return result;
        }

        /** Stops a build from another thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /** Writes a playlist to an app-private JSON file and reads it back. */
    public static class PlaylistFile {

        public enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read or write. */
        public volatile FileState state;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        /** Reads the file and its timestamp; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        /** The playlist of the opened file; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist(json.getString("id"), json.optString("title", null));
                p.className = json.optString("className", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.homepage = json.optString("homepage", null);
                p.station = json.optString("station", null);
                p.streamTitle = json.optString("streamTitle", null);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.pubDate = o.optString("pubDate", null);
                    item.duration = o.getInt("duration");
                    p.items.add(item);
                }
                state = FileState.DONE;
                return p;
            } catch (JSONException e) {
                throw fail(e);
            }
        }

        /** Writes the playlist given to the constructor; nothing is written when cancelled. */
        public void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", p.id).put("title", p.title).put("className", p.className)
                        .put("author", p.author).put("description", p.description).put("category", p.category)
                        .put("imageUrl", p.imageUrl).put("homepage", p.homepage)
                        .put("station", p.station).put("streamTitle", p.streamTitle)
                        .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    if (isCancelled()) {
                        return;
                    }
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("pubDate", item.pubDate)
                            .put("duration", item.duration).put("type", item.type.name()));
                }
                json.put("items", items);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = FileState.DONE;
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        private IOException fail(Exception e) {
            state = FileState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }
}

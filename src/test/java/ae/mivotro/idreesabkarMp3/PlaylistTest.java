/*
 * Exercises Playlist and AudioItem: building a section's playlist from its resource arrays,
 * expanding a feed served on loopback into episodes plus the section's own tracks, and writing a
 * playlist to a file and reading it back. It also covers parcelling an item, moving through the
 * list under the repeat and shuffle modes, and the null or false answers for bad indexes and
 * missing items. A feed that cannot be parsed, or a build that is cancelled while the feed is
 * held, makes build() return null.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Channel title, link, description, author and image, then two episodes: the first has every
     * field, and the second has only a URL and a duration given in plain seconds.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Talks</title><link>http://example.com/talks</link><description>Weekly talks</description>"
            + "<itunes:author>Idrees</itunes:author><itunes:image href=\"http://example.com/talks.png\"/>"
            + "<item><title>One</title><description>First</description><itunes:author>Guest</itunes:author>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://example.com/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://example.com/two.mp3\"/><itunes:duration>90</itunes:duration></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    /**
     * Opens when the held feed request arrives; each serve() makes a new one.
     */
    private CountDownLatch asked;

    /** Serves body at the path of Podcast32718's feed on example.com, held until hold opens. */
    private void serve(String body, CountDownLatch hold) throws Exception {
        // A fresh latch each time, so a second serve() in the same test does not see an old count.
        asked = new CountDownLatch(1);
        server = new LoopbackServer().hold("/podcast32718/feed.rss", asked, hold, new byte[0], body.getBytes("UTF-8"));
    }

    @After
    public void stopServer() {
        // Not every test serves a feed, so the server may never have been made.
        if (server != null) {
            server.close();
        }
    }

    private Playlist.PlaylistBuilder podcast32718() {
        // Podcast32718's builder with no context given, fed the section's resource arrays.
        return new Playlist.PlaylistBuilder("Podcast32718/podcast_playlist_1", null).withResources(context,
                R.array.Podcast32718_track_files, R.array.Podcast32718_track_titles,
                R.array.Podcast32718_track_descriptions, R.array.Podcast32718_track_types);
    }

    private Playlist audio457268() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio457268/playlist_0";
        // The Audio457268 section in MANUAL expand mode; its three tracks are an asset, a
        // cacheable file and a live stream.
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        return builder.withResources(context, R.array.Audio457268_track_files, R.array.Audio457268_track_titles,
                R.array.Audio457268_track_descriptions, R.array.Audio457268_track_types).build();
    }

    @Test
    public void aSectionsArraysBuildItsPlaylist() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio457268_track_types, R.array.Audio457268_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast32718_track_types, R.array.Podcast32718_track_files));
        Playlist playlist = audio457268();
        assertEquals(3, playlist.size());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset() && asset.isLocal() && !asset.isLink());
        assertEquals("Opening tone", asset.title);
        // The asset's url is a path inside the playlist's folder in the app's assets; open()
        // throws if the file is not there.
        context.getAssets().open(playlist.folder + "/" + asset.url).close();
        assertTrue(playlist.getItem(1).isCacheable() && !playlist.getItem(1).isStreamOnly());
        assertTrue(playlist.getItem(2).isLive() && playlist.getItem(2).type.isStream() && playlist.getItem(2).isStreamOnly());
        // classNamePart equals the id's part before the slash.
        assertEquals("Audio457268", playlist.classNamePart);
    }

    @Test
    public void aFeedExpandsIntoEpisodes() throws Exception {
        // A zero-count latch lets the held response go out at once.
        serve(FEED, new CountDownLatch(0));
        Playlist playlist = podcast32718().build();
        // Channel fields map onto the playlist: title, description, itunes:author, itunes:image
        // href and link.
        assertEquals(Arrays.asList("Talks", "Weekly talks", "Idrees", "http://example.com/talks.png", "http://example.com/talks"),
                Arrays.asList(playlist.title, playlist.description, playlist.author, playlist.imageUrl, playlist.homepage));
        // Two feed episodes plus the section's own track, which comes last.
        assertEquals(3, playlist.size());
        AudioItem one = playlist.getItem(0);
        assertEquals(Arrays.asList("One", "http://example.com/one.mp3", "First", "Guest", "Mon, 01 Jan 2024 10:00:00 GMT"),
                Arrays.asList(one.title, one.url, one.description, one.artist, one.pubDate));
        // itunes:duration 1:02:03 is 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, one.duration);
        assertTrue(one.isCacheable());
        // A duration without colons is taken as seconds.
        assertEquals(90, playlist.getItem(1).duration);
        assertEquals("Trailer", playlist.getItem(2).title);
    }

    @Test
    public void aPlaylistReadsBackFromItsFile() throws Exception {
        Playlist playlist = audio457268();
        playlist.setCurrentIndex(1);
        playlist.author = "Idrees";
        // Taken before the write, so the file's timestamp must fall between this and the moment it
        // is checked.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).write(context, "Audio457268_playlist.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(context, "Audio457268_playlist.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist read = file.readPlaylist(context);
        // The reread playlist equals the original, author and item types included.
        assertTrue(read.isEqualTo(playlist));
        assertEquals("Idrees", read.author);
        assertTrue(read.getItem(0).isAsset() && read.getItem(2).isLive());
        // Opening a file that does not exist throws rather than giving an empty file.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().open(context, "missing.json"));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://example.com/one.mp3", "One", "First", AudioItem.Type.FILE);
        item.artist = "Guest";
        item.album = "Talks";
        item.pubDate = "Mon, 01 Jan 2024";
        item.duration = 61;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel has to be rewound to its start before it can be read back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList(item.url, item.title, item.description, item.artist, item.album, item.pubDate, item.type),
                Arrays.asList(copy.url, copy.title, copy.description, copy.artist, copy.album, copy.pubDate, copy.type));
        assertEquals(61, copy.duration);
    }

    @Test
    public void repeatModesAtTheEndsOfTheList() {
        Playlist playlist = audio457268();
        // A fresh playlist has no current item, so the first advance selects index 0.
        playlist.advance(Playlist.TriggerType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Without repeat, previous() stops at the first track and advance() stops at the last.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.TriggerType.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advancing from 2 gives 0, and going back from 0 gives 2.
        playlist.advance(Playlist.TriggerType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Set by hand so the order is known: from index 2, advance goes to the next entry in the
        // order, 0; from 0 it wraps to the order's start, 1.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        playlist.advance(Playlist.TriggerType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.TriggerType.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aBadIndexOrNoItemGivesNothing() {
        Playlist playlist = audio457268();
        assertNull(playlist.getCurrentItem());
        // Index 3 is one past the last of the three tracks.
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUrl(-1));
        assertFalse(playlist.isValidIndex(3) || playlist.isActiveIndex(-1));
        // Null is not the same playlist and not the same item, even as a null and an empty item.
        assertFalse(playlist.isSamePlaylist(null) || AudioItem.areSame(null, AudioItem.empty()));
        assertFalse(AudioItem.areSame(playlist.getItem(0), AudioItem.empty()));
        // indexOf answers -1 for a URL that is not in the list.
        assertEquals(-1, playlist.indexOf("http://example.com/none.mp3"));
    }

    @Test
    public void aMalformedOrCancelledFeedBuildsNothing() throws Exception {
        // The title is never closed, so the feed cannot be parsed.
        serve("<rss><channel><item><title>One</item>", new CountDownLatch(0));
        assertNull(podcast32718().build());
        // Closed before serving again, because serve() starts a new server on another port and
        // replaces the field.
        server.close();
        CountDownLatch hold = new CountDownLatch(1);
        serve(FEED, hold);
        Playlist.PlaylistBuilder builder = podcast32718();
        new Thread(() -> {
            try {
                // Cancels only once the request has reached the server, so the cancel lands while
                // build() is blocked on the feed.
                asked.await();
            } catch (InterruptedException e) {
                return;
            }
            builder.cancel();
        }).start();
        assertNull(builder.build());
        assertTrue(builder.isCancelled());
        // Releases the held handler so it can finish instead of waiting out its five seconds.
        hold.countDown();
    }
}

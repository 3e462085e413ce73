package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Podcast32718's list and episode screens, opened from the main screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Podcast32718Test {

    private static final String SITE = "http://example.com/podcast32718/";
    private static final String ITEM = "<item><title>%s</title><description>About %1$s</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"" + SITE + "%1$s.mp3\"/></item>";

    private final Services services = new Services();
    private LoopbackServer server;
    private volatile String feed = feed("one", "two");
    private ActivityController<Podcast32718> controller;

    private static String feed(String... episodes) {
        StringBuilder items = new StringBuilder();
        for (String episode : episodes) {
            items.append(String.format(ITEM, episode));
        }
        return "<rss><channel><title>Talks</title>" + items + "</channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast32718_PlaylistManager.setCurrentPlaylist(null);
        server = new LoopbackServer().handle("/podcast32718/feed.rss", exchange -> {
            byte[] body = feed.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        for (String track : new String[] {"one", "two", "three", "trailer"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SITE + track + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(track.equals("trailer") ? 3000 : 600000, 0));
        }
        services.bind(AudioService.class, "ae.mivotro.idreesabkarMp3.audio.action.START");
        services.bind(AudioCacheService.class, "ae.mivotro.idreesabkarMp3.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Taps the section on the main screen and waits for the list to show n tracks. */
    private Podcast32718 open(int n) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(Podcast32718.class, shadowOf(main).getNextStartedActivity()).setup();
        services.await(() -> rows(controller.get()).getCount() == n);
        return controller.get();
    }

    private static ListView rows(Activity screen) {
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static View row(Activity screen, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return rows(screen).getChildAt(i);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theSectionListsItsEpisodesRefreshesThemAndLoadsTheSavedListNextTime() throws Exception {
        Podcast32718 screen = open(3);
        assertEquals("one", text(row(screen, 0), R.id.row_title));
        assertEquals("Trailer", text(row(screen, 2), R.id.row_title));

        feed = feed("one", "two", "three");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.await(() -> rows(screen).getCount() == 4);
        assertEquals("three", text(row(screen, 2), R.id.row_title));

        controller.pause().stop().destroy();
        feed = feed("one");
        Podcast32718 again = open(4);
        assertEquals("three", text(row(again, 2), R.id.row_title));
    }

    /** Long-presses the view and picks the menu entry titled with the string title. */
    private static void pick(View view, int title) {
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(view.getContext().getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + view.getContext().getString(title));
    }

    @Test
    public void transportButtonsAndRowMenusDriveThePlayerAndTheListShowsWhatPlays() throws Exception {
        Podcast32718 screen = open(3);
        AudioService player = services.get(AudioService.class);
        screen.findViewById(R.id.play).performClick();
        services.await(() -> player.isPlaying() && player.trackIndex == 0);
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) row(screen, 0).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.next).performClick();
        services.await(() -> player.isPlaying() && player.trackIndex == 1);
        screen.findViewById(R.id.prev).performClick();
        services.await(() -> player.isPlaying() && player.trackIndex == 0);
        screen.findViewById(R.id.pause).performClick();
        services.await(player::isPaused);
        screen.findViewById(R.id.stop).performClick();
        services.await(player::isStopped);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        pick(row(screen, 2), R.string.audio_context_menu_stream);
        services.await(() -> player.isPlaying() && player.trackIndex == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        services.await(() -> player.isPlaying() && player.trackIndex == 2);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        services.await(() -> player.isPlaying() && player.trackIndex == 0);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        pick(row(screen, 0), R.string.audio_context_menu_pause);
        services.await(player::isPaused);
        pick(row(screen, 0), R.string.audio_context_menu_stop);
        services.await(player::isStopped);
    }
}

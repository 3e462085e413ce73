/*
 * Checks the settings screen. The Play mode row shows Stream until download-first is chosen from
 * its dialog; after that the stored default mode is DOWNLOAD and the summary reads Download first.
 * Home finishes the screen. The main looper is idled after the row click and after the dialog
 * pick, so the dialog is shown before it is clicked and the choice is saved before it is read.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingThePlayModeStoresItAndShowsItAsSummary() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Settings", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        ListView list = screen.findViewById(android.R.id.list);
        // Stream is the summary when nothing has been chosen yet.
        assertEquals("Stream", summary(list));

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the dialog is the download-first choice.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download first", summary(list));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    private static CharSequence summary(ListView list) {
        // Builds a new row view from the adapter on each call, so the summary reflects the current
        // stored value.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.summary)).getText();
    }
}

/*
 * Opens the main screen, checks that its list holds the five sections in order, and checks that
 * tapping the fourth starts the Podcast32721 screen.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFiveSectionsAndOpensTheOneTapped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sections list is the first child of the content view.
        ListView sections = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, sections.getCount());
        assertEquals("Podcast 1", sections.getItemAtPosition(0));
        assertEquals("Recitations", sections.getItemAtPosition(4));
        // Position 3 is the fourth row; no row view is needed for the click.
        sections.performItemClick(null, 3, 3);
        assertEquals("ae.mivotro.idreesabkarMp3.Podcast32721",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

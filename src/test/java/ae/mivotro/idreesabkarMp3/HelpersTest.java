/*
 * Checks the player's text helpers: FormatUtil turning milliseconds, seconds and byte counts into
 * display strings, and DateParser reading feed and tag dates or giving null for text it cannot
 * read whole.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timesAndSizesAreFormattedForThePlayer() {
        // formatTime takes milliseconds and drops the remainder, so 999 ms is still 0 seconds;
        // 65000 ms is 65 s, shown as 1:05.
        assertEquals("0:00", FormatUtil.formatTime(999));
        assertEquals("1:05", FormatUtil.formatTime(65000));
        // formatDuration takes seconds and does not fold minutes into hours: 4500 s is 75 minutes,
        // shown as 75:00.
        assertEquals("75:00", FormatUtil.formatDuration(4500));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Downloading 1.50 MB of 3.00 MB", FormatUtil.formatProgressOfTotal(context,
                1500000, 3000000, context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 512 B", FormatUtil.formatProgress(context, 512,
                context.getString(R.string.downloading_x_bytesize)));
        // scaleBytes divides by 1024: 3 << 30 bytes becomes 3 << 20.
        assertEquals(3 << 20, FormatUtil.scaleBytes(3L << 30));
    }

    @Test
    public void feedAndTagDatesParseAndOtherTextGivesNull() {
        assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // 06:00 at +0200 is 04:00 GMT, so all three spellings give the same instant.
        assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(1055217600000L, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        // A bare year, padded with spaces, parses as the first of January of that year.
        assertEquals(DateParser.parse("2003-01-01"), DateParser.parse(" 2003 "));
        assertNull(DateParser.parse("next week"));
        // A year followed by other words is rejected rather than read as its leading part.
        assertNull(DateParser.parse("2003 or so"));
    }
}

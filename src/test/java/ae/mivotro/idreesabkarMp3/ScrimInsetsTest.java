/*
 * Draws a ScrimInsetsFrameLayout, given the opaque colour 0xff0000ff as its inset foreground, into
 * a real bitmap using native graphics. It checks that the colour covers the inset bands and leaves
 * the middle transparent.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    @Test
    public void paintsTheScrimOverTheInsetBandsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build());
        // The rect is left 0, top 10, right 5, bottom 20. On the 100x100 layout the bands are rows
        // 0–9, rows 80–99 and columns 95–99, so (50,5), (50,90) and (97,50) fall inside them and
        // (50,50) falls in none.
        layout.fitSystemWindows(new Rect(0, 10, 5, 20));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(0xff0000ff, bitmap.getPixel(50, 5));
        assertEquals(0xff0000ff, bitmap.getPixel(50, 90));
        assertEquals(0xff0000ff, bitmap.getPixel(97, 50));
        assertEquals(0, bitmap.getPixel(50, 50));
    }
}

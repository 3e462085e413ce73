/*
 * A RelativeLayout that covers the strips of itself under system window insets with a drawable,
 * painted over its children. fitSystemWindows saves the insets and turns drawing on, and draw
 * paints the scrim in four bands: top and bottom across the full width, then left and right
 * between them.
 */
package ae.mivotro.idreesabkarMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * Scratch Rect shared by the four bands, so no Rect is created per frame.
     */
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    // This constructor is used by the layout inflater
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyledAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        readStyledAttributes(context, attrs, defStyle);
    }

    private void readStyledAttributes(Context context, AttributeSet attrs,
                                      int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so one insetForeground attribute serves this
        // layout too. Drawing is switched off until fitSystemWindows runs. With a null TypedArray,
        // scrim stays null and nothing is painted.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw (Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // The scroll offset is added so the bands stay at the view's edges when the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Example: width 720, height 1280, insets top 48, bottom 96, left 0, right 0 give a
            // top band (0,0,720,48) and a bottom band (0,1184,720,1280). The zero-width side bands
            // paint nothing.
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the insets and consumes them by returning true. Drawing turns on only
        // when a scrim exists, and a redraw is posted for the next animation frame.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The view becomes the drawable's callback so an animated scrim can invalidate it. The
            // callback is cleared on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }

}

package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

/**
 * Stands in for the Android Support Library's LinearLayoutManager; written from this project's
 * calls, done on the framework ListView that shows a {@link RecyclerView}'s rows.
 */
public class LinearLayoutManager {
    ListView list;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        list.setSelection(position);
    }

    /** The first row shown, or the next one when its top is cut off. */
    public int findFirstCompletelyVisibleItemPosition() {
        int first = list.getChildCount() > 0 && list.getChildAt(0).getTop() < list.getPaddingTop() ? 1 : 0;
        return first < list.getChildCount() ? list.getFirstVisiblePosition() + first : RecyclerView.NO_POSITION;
    }
}

/*
 * An inner framework ListView shows the rows and reuses row views by its own rules; the adapter
 * offers only notifyDataSetChanged, unlike the support library's finer item notices.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Android Support Library's RecyclerView; written from this project's calls.
 * The rows are shown by a framework ListView inside it: the adapter's view holders are its row
 * views, created when the list has none to reuse and bound for every row shown.
 */
public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** The list lays out its rows whatever their size; nothing to do. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layout) {
        layout.list = list;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.rows = new Rows(adapter);
        }
        list.setAdapter(adapter == null ? null : adapter.rows);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        BaseAdapter rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (rows != null) {
                rows.notifyDataSetChanged();
            }
        }
    }

    private static final class Rows extends BaseAdapter {
        private final Adapter<ViewHolder> adapter;
        private final Map<View, ViewHolder> holders = new HashMap<>();

        @SuppressWarnings("unchecked")
        Rows(Adapter<?> adapter) {
            this.adapter = (Adapter<ViewHolder>) adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // The view type passed is always 0 here, where the support library passes
                // getItemViewType for the position.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}

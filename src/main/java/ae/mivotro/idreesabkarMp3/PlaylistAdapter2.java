package ae.mivotro.idreesabkarMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one track per row: the player state on the current track (play, pause or stop
 * mark), the title and the track's cache status. A tap opens the track through the EpisodeOpenListener, a long-press builds
 * its context menu through the ContextMenuListener.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<PlaylistAdapter2.RowHolder> {

    // The list screens name these among their types; the adapter calls nothing on them.
    public interface AdapterPlayListener {
    }

    public interface AdapterCacheListener {
    }

    private final Context context;
    private final PlaylistAdapter.EpisodeOpenListener openListener;
    private final PlaylistAdapter.ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCache cache;

    /**
     * For a section without a download cache, in the plain track row.
     */
    public PlaylistAdapter2(Context context, PlaylistAdapter.EpisodeOpenListener openListener,
                            PlaylistAdapter.ContextMenuListener menuListener, Playlist playlist) {
        this(context, openListener, menuListener, playlist, null, R.layout.audio_list_row);
    }

    /**
     * playlist and cache may be null until they are loaded or bound.
     */
    public PlaylistAdapter2(Context context, PlaylistAdapter.EpisodeOpenListener openListener,
                            PlaylistAdapter.ContextMenuListener menuListener, Playlist playlist,
                            AudioCache cache, int rowLayout) {
        this.context = context;
        this.openListener = openListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(AudioCache cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.status.setText(cache == null ? "" : cache.getStatus(item.url).getLabel(context));
        int state = 0;
        if (playlist.isActiveIndex(position)) {
            switch (playlist.playerState) {
                case Playing:
                case Preparing:
                    state = R.drawable.ic_play;
                    break;
                case Paused:
                    state = R.drawable.ic_pause;
                    break;
                default:
                    state = R.drawable.ic_stop;
                    break;
            }
        }
        holder.state.setImageResource(state);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openListener.onEpisodeOpen(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.populateContextMenu(menu, position);
            }
        });
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            state = row.findViewById(R.id.row_state);
        }
    }
}

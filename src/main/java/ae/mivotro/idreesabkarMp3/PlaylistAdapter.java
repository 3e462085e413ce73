package ae.mivotro.idreesabkarMp3;

import android.view.ContextMenu;

/**
 * The listeners of PlaylistAdapter2's rows, which the list screens implement.
 */
public class PlaylistAdapter {

    public interface EpisodeOpenListener {
        /**
         * A row was tapped.
         */
        void onEpisodeOpen(int trackIndex);
    }

    public interface ContextMenuListener {
        /**
         * A row was long-pressed: fills its context menu, whose items the activity's
         * onContextItemSelected receives.
         */
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }
}

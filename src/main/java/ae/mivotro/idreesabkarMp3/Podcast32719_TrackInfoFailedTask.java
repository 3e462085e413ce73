package ae.mivotro.idreesabkarMp3;

import android.widget.Toast;

/**
 * Reports that no track info could be shown.
 */
final class Podcast32719_TrackInfoFailedTask implements Runnable {

    final Podcast32719 podcast;

    /**
     * @param podcast   the activity.
     */
    Podcast32719_TrackInfoFailedTask(Podcast32719 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed here, and no track info dialog is opened.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

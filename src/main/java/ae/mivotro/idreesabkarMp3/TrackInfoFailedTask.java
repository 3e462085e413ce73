/*
 * Removes dialog 3 from the owning activity, then shows a long toast with the
 * unable_to_get_track_info string to tell the user the track info could not be fetched.
 */
package ae.mivotro.idreesabkarMp3;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    
    // Fields .......................................................................................
    final Podcast32720 owner;
    
    // Constructor ..................................................................................
    TrackInfoFailedTask(Podcast32720 owner) {
        this.owner = owner;
    }
    
    // Methods ......................................................................................
    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package ae.mivotro.idreesabkarMp3;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start that AdLoader.launch carries out once its interstitial ad is done.
 */
public class ActivityLauncher {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void launch() {
        activity.startActivity(intent);
    }
}

package android.support.v7.app;

/**
 * Stands in for the Android Support Library's ActionBar; written from this project's calls, done
 * by the framework's ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** The call site doesn't show this shrunk member's meaning; showing the bar is the nearest harmless thing. */
    public void a() {
        bar.show();
    }

    /** The call site doesn't show this shrunk member's meaning; the nearest harmless thing is to do nothing. */
    public void b() {
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        bar.setDisplayShowCustomEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(int title) {
        bar.setTitle(title);
    }
}

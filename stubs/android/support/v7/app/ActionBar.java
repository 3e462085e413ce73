package android.support.v7.app;

/**
 * Stands in for the Android Support Library's ActionBar, whose members this project calls by
 * shrunk names; written from those calls, done by the framework's ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** The call site doesn't show its meaning; showing the bar is the nearest harmless thing. */
    public void a() {
        bar.show();
    }

    /** The call site doesn't show its meaning; the nearest harmless thing is to do nothing. */
    public void b() {
    }

    /** Called with false: no custom view in the bar. */
    public void c(boolean enabled) {
        bar.setDisplayShowCustomEnabled(enabled);
    }

    /** Up arrow (the screen handles android.R.id.home). */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void a(int title) {
        bar.setTitle(title);
    }
}

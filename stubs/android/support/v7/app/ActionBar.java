package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar under the obfuscated member names the app calls;
 * each hands on to the framework android.app.ActionBar. The callers do not show what the no-arg
 * a() and b() are for: a() shows the bar, b() only reads the display options.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public int b() {
        return bar.getDisplayOptions();
    }

    /** Shows the Up arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows a custom view. */
    public void c(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    /** Sets the title. */
    public void a(String title) {
        bar.setTitle(title);
    }
}

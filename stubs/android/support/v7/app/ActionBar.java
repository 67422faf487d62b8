package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar under its shortened method names: hands on to the
 * framework's ActionBar.
 */
public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Shows or hides the Up arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable or not. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows or hides a custom view. */
    public void c(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    /** Sets the title from a string resource. */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}

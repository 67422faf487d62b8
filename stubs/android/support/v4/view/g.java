package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat under its shortened names: a menu item whose
 * work is running is shown disabled until it ends.
 */
public final class g {

    /** Shows that the item's work runs. */
    public static void b(MenuItem item) {
        item.setEnabled(false);
    }

    /** Shows that the item's work has ended. */
    public static void a(MenuItem item) {
        item.setEnabled(true);
    }
}

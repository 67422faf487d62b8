package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat under its shortened name: hands on to the
 * framework's View.
 */
public final class r {

    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}

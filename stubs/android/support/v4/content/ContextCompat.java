package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat: hands on to the framework.
 */
public class ContextCompat {

    /**
     * Needs API 23, unlike the library, which works on every version.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

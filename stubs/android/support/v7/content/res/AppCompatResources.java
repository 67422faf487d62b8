package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Stand-in for the support library's AppCompatResources: hands on to the framework, which
 * resolves theme attributes in colour state lists itself.
 */
public final class AppCompatResources {

    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}

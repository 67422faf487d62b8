package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours from the app's themes.
 */
final class ThemeUtils {

    /** The theme that the attribute of the context's theme names, or 0. */
    static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // 0 when the theme doesn't set the attribute.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The theme's primary colour. */
    static int getColorFromTheme(Context context, int theme) {
        TypedArray a = context.obtainStyledAttributes(theme, new int[] { android.R.attr.colorPrimary });
        try {
            // Black when the theme has no colorPrimary.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the colour. */
    static int getOptimalTextColor(int color) {
        // The weights add up to 1, so the value runs from 0 to 1. Yellow (255,255,0) gives 0.886
        // and black text; blue gives 0.114 and white. Exactly 0.5 gives white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}

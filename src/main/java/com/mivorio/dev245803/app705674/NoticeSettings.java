package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.provider.Settings;

/**
 * Where a SlideNotice is shown, and whether it may move.
 */
public final class NoticeSettings
{
    public static final class Position
    {
        /**
         * Plain int values; screens compare them by value.
         */
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
    }

    public static final class Motion
    {
        /**
         * False when the user has turned animations off in the system settings.
         */
        public static boolean isEnabled(Context context)
        {
            // When the setting was never written, the default of 1 counts as on. Only a scale of
            // exactly 0 turns motion off, so 0.5 still allows it.
            return Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        }
    }
}

package com.mivorio.dev245803.app705674;

import android.app.Activity;

/**
 * Stand-in for the ad service: no ad is shown.
 */
public final class AdHelper {

    public static void onActivityStop(Activity activity) {
    }
}

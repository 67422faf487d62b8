package com.mivorio.dev245803.app705674;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad is shown. A banner slot stays empty and an action behind an
 * interstitial runs at once.
 */
public final class AdHelper {

    public static void loadBanner(Activity activity, LinearLayout slot) {
    }

    public static void refresh() {
    }

    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    public static void onActivityStop(Activity activity) {
    }
}

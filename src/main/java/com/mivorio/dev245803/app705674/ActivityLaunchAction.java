package com.mivorio.dev245803.app705674;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen when run; the screens hand it to AdHelper to run after an ad.
 */
public class ActivityLaunchAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Starts the intent as given, from the activity held since construction.
        activity.startActivity(intent);
    }
}

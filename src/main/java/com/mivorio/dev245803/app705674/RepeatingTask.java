package com.mivorio.dev245803.app705674;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second, from start until stop.
 */
public class RepeatingTask {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public RepeatingTask(final Runnable task) {
        repeat = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts only after the task returns, so a task that throws ends the loop.
                handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        // Clears any pending run first, so calling start twice doesn't make two loops. The first
        // run comes 500 ms after start, not at once.
        stop();
        handler.postDelayed(repeat, 500);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}

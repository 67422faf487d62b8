/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.mivorio.dev245803.app705674;

import android.widget.Toast;

final class Podcast27910$18 implements Runnable {
    final Podcast27910 podcast;

    Podcast27910$18(Podcast27910 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

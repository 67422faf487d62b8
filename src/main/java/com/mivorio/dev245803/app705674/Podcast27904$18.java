/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; other podcast
 * state is left unchanged.
 */
package com.mivorio.dev245803.app705674;

import android.widget.Toast;

final class Podcast27904$18 implements Runnable {
    final Podcast27904 podcast;


    Podcast27904$18(Podcast27904 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

package com.mivorio.dev245803.app705674;

import android.widget.Toast;

/** Notifies the user that the track info is unavailable. */
final class PodcastToastNotifier implements Runnable {

    final Podcast27912 podcast;
    
    PodcastToastNotifier(final Podcast27912 thePodcast) {
        podcast = thePodcast;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        // The 1 passed here equals Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}

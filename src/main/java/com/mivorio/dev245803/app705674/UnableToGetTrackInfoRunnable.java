/*
 * Closes dialog 3 on the host and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev245803.app705674;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Podcast27907 podcast;

	UnableToGetTrackInfoRunnable(final Podcast27907 podcast27907) {
		podcast = podcast27907;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}

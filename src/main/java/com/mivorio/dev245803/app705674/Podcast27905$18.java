package com.mivorio.dev245803.app705674;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info is available.
 */
final class Podcast27905$18
    implements Runnable
{

	Podcast27905$18(Podcast27905 podcast) {
		this$0 = podcast;
	}

	@Override
	public final void run() {
	    this$0.removeDialog(3);
	    // The duration value 1 equals Toast.LENGTH_LONG.
	    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Podcast27905 this$0;
}

/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev245803.app705674;

import android.widget.Toast;

final class Podcast27909$18
	implements Runnable
{
	final Podcast27909 podcast;
	
	Podcast27909$18 (Podcast27909 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run ()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}

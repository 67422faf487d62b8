/*
 * Shows the track info dialog without fetched details: removes dialog 3, clears the pending task
 * and item, takes the title and description from the item, blanks the other info fields, resets
 * the scroll position and shows dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27909$17
	implements Runnable
{
	final Podcast27909 podcast;
	final AudioItem item;
	
	Podcast27909$17 (Podcast27909 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run ()
	{
		podcast.removeDialog (3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog (2);
	}
}

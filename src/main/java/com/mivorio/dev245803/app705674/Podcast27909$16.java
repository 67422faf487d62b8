/*
 * Handles fetched details for the captured item: removes dialog 3 and clears the pending task and
 * item, fills the track info fields from the item and details, using empty strings when details is
 * null, resets the scroll position, and shows dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27909$16
	implements DetailsListener
{
	final Podcast27909 podcast;
	final AudioItem item;
	
	Podcast27909$16 (Podcast27909 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDetails (TrackDetails details)
	{
		podcast.removeDialog (3);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		if (details != null)
		{
			podcast.trackInfoArtist = details.artist;
			podcast.trackInfoAlbum = details.album;
			podcast.trackInfoYear = details.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTrackItem = null;
		podcast.showDialog (2);
	}
}

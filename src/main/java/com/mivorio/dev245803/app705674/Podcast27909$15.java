/*
 * Passes fetched track info, with the captured item, to showTrackInfo; on error, codes -3 and -1
 * store the message in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27909$15
	implements MetadataFetchTask.ResultListener
{
	final Podcast27909 podcast;
	final AudioItem item;
	
	Podcast27909$15 (Podcast27909 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		podcast.showTrackInfo (item, trackInfo);
	}
	
	@Override
	public final void onTrackInfoError (String message, int responseCode)
	{
		switch (responseCode)
		{
		case -3:
		case -1:
			podcast.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}

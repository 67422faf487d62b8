/*
 * Shows track info built only from the item's title and description, with every other field blank,
 * then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class TrackInfoFallbackTask implements Runnable {
	final Podcast27908 podcast;
	final AudioItem item;
	
	TrackInfoFallbackTask (Podcast27908 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override public final void run() {
		podcast.removeDialog(3);
    	podcast.clearTrackInfoState();
    	// Refreshed right after clearing, before the new fields are set, so the view shows the
    	// cleared state until it is refreshed again.
    	podcast.refreshTrackInfoView();
   		podcast.trackInfoTitle = item.title;
   		podcast.trackInfoArtist = "";
   		podcast.trackInfoAlbum = "";
   		podcast.trackInfoYear = "";
   		podcast.trackInfoShoutcast = "";
       	podcast.trackInfoDescription = item.description;
		podcast.saveTrackInfoState();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}

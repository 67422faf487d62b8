/*
 * Fills the track-info fields of podcast from a lookup result for one AudioItem, saves them, and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class TrackDetailsListener implements DetailsListener {
	final Podcast27908 podcast;
	final AudioItem item;
	
	TrackDetailsListener(Podcast27908 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override public final void onDetails(TrackDetails details) {
		podcast.removeDialog(3);
		podcast.clearTrackInfoState();

		podcast.trackInfoTitle = item.title;
		// With null details, artist, album and year become blank, but title and description still
		// come from the item.
		if(details!=null) {
	    	podcast.trackInfoArtist = details.artist;
	    	podcast.trackInfoAlbum = details.album;
	    	podcast.trackInfoYear = details.year;
		}
		else {
	    	podcast.trackInfoArtist = "";
	    	podcast.trackInfoAlbum = "";
	    	podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	
    	// State is saved and the view refreshed before dialog 2 is shown, so the dialog displays
    	// these fields.
    	podcast.saveTrackInfoState();
    	podcast.showingTrackInfo = true;
        
    	podcast.refreshTrackInfoView();
		podcast.showDialog(2);
	}
}

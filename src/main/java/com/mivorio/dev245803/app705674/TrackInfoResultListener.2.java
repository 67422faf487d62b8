package com.mivorio.dev245803.app705674;

/**
 * Passes fetched track info on to the podcast screen for the given item.
 */
final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
	final Podcast27908 podcast;
	final AudioItem item;
	
	TrackInfoResultListener(Podcast27908 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override public final void onResult(TrackInfo ti) {
		podcast.showTrackInfo(item, ti);
	}

	@Override public final void onError(String errorString, int htmlStatus) {
		switch(htmlStatus) {
		// Only statuses -3 and -1 record the error text; every other failure is ignored.
		case -3:
		case -1:
			
			podcast.lastBadHtml = errorString;
			break;
		default:
		}
	}

}

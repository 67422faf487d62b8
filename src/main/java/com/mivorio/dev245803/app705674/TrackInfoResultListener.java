/*
 * Passes one audio item's fetched track info to the host's showTrackInfo.
 */
package com.mivorio.dev245803.app705674;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Podcast27907 podcast;

	final AudioItem audioItem;

	TrackInfoResultListener(final Podcast27907 podcast27907, final AudioItem audioItem) {
		podcast = podcast27907;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onTrackInfoError(final String html, final int error) {
		// Only error codes -3 and -1 store the returned HTML as the host's lastBadHtml; any other
		// code is ignored.
		switch (error) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
			// Fall through...
		default:
			break;
		}
	}
}

/*
 * Takes the looked-up details for one audio item and copies them into its Podcast27907 host's
 * shared track-info fields, along with the item's own title and description. It then clears the
 * host's task and pending item and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class DetailsLoadedListener implements DetailsListener {
	final Podcast27907 podcast;

	final AudioItem audioItem;

	DetailsLoadedListener(final Podcast27907 podcast27907, final AudioItem audioItem) {
		podcast = podcast27907;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDetails(final TrackDetails trackDetails) {
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.trackInfoTitle = audioItem.title;

		// A null result still shows the dialog, with artist, album and year set to empty strings
		// so no earlier values stay in these shared fields.
		if (trackDetails != null) {
			podcast.trackInfoArtist = trackDetails.artist;
			podcast.trackInfoAlbum = trackDetails.album;
			podcast.trackInfoYear = trackDetails.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}

}

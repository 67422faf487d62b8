/*
 * Shows track info built only from the item's title and description, with the looked-up fields
 * left blank. It first clears the host's task and pending item, resets the scroll to the top, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast27907 podcast;

	final AudioItem audioItem;

	ShowTrackInfoRunnable(final Podcast27907 podcast27907, final AudioItem audioItem) {
		podcast = podcast27907;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}

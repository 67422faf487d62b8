/*
 * Handles the arrival of track details by closing dialog 3 and clearing the pending task and item.
 * It then copies the item's title and description and the details' artist, album and year into the
 * activity's info fields, resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27905$16 implements DetailsListener {
    final Podcast27905 this$0;
    final AudioItem item;

    Podcast27905$16(Podcast27905 podcast, AudioItem audioItem) {
        this$0 = podcast;
        item = audioItem;
	}

    @Override
    public final void onDetails(TrackDetails details) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.infoTitle = item.title;

        if (details != null) {
            this$0.infoArtist = details.artist;
            this$0.infoAlbum = details.album;
            this$0.infoYear = details.year;
		} else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
		}

        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;

        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
	}
}

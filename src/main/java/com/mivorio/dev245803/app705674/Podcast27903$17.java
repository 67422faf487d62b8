/*
 * Opens the track info dialog with only the item's title and description. It closes dialog 3,
 * clears the pending task and item, blanks the other info fields, resets the scroll and shows
 * dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27903$17 implements Runnable {
    final Podcast27903 podcast;
    final AudioItem item;


    Podcast27903$17(Podcast27903 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingItem = null;
        podcast.infoTitle = this.item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoShoutcast = "";
        podcast.infoDescription = this.item.description;
        podcast.infoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

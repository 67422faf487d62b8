/*
 * Opens the track info dialog with only the item's title and description. It closes dialog 3,
 * clears trackInfoLoader and gettingTrackInfoItem, blanks the other mTrackInfo fields, resets the
 * scroll and shows dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27904$17 implements Runnable {
    final Podcast27904 podcast;
    final AudioItem item;


    Podcast27904$17(Podcast27904 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoLoader = null;
        podcast.gettingTrackInfoItem = null;
        podcast.mTrackInfoTitle = this.item.title;
        podcast.mTrackInfoArtist = "";
        podcast.mTrackInfoAlbum = "";
        podcast.mTrackInfoYear = "";
        podcast.mTrackInfoShoutcast = "";
        podcast.mTrackInfoDescription = this.item.description;
        podcast.mTrackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

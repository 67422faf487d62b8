/*
 * Shows track information for one audio item without fetched details. It closes dialog 3, drops
 * the pending task and item, fills the title and description from the item, blanks the artist,
 * album, year and shoutcast fields, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27910$17 implements Runnable {
    final Podcast27910 podcast;
    final AudioItem audioItem;

    Podcast27910$17(Podcast27910 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.infoTask = null;
        this.podcast.pendingItem = null;
        this.podcast.trackTitle = this.audioItem.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.audioItem.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

package com.mivorio.dev245803.app705674;

/**
 * Shows track info using only the item's own title and description, with all other fields set to
 * empty.
 */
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
        Podcast27904.access$4600(podcast);
        Podcast27904.access$4800(podcast);
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        Podcast27904.access$4400(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

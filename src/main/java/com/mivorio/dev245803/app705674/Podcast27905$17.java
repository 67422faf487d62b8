/*
 * Closes dialog 3, clears the pending task and item, and fills the activity's info fields from the
 * item's title and description, leaving the others empty. It resets the scroll position, marks
 * track info as shown and opens dialog 2.
 */
package com.mivorio.dev245803.app705674;

/**
 * Shows track info from the audio item alone, without track details.
 */
final class Podcast27905$17 implements Runnable {
    final Podcast27905 this$0;
    final AudioItem item;

    Podcast27905$17(Podcast27905 podcast, AudioItem item) {
        this$0 = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then removes one dialog and shows another.
 */
package com.mivorio.dev245803.app705674;

/** Displays information immediately, refreshing the view before showing the dialog. */
final class PodcastTrackUpdater implements Runnable {
    final Podcast27912 podcast;
    final AudioItem item;
    
    PodcastTrackUpdater(final Podcast27912 theActivity, final AudioItem trackItem) {
        podcast = theActivity;
        item = trackItem;
    }
    
    /**
     * Sets the same fields to the same values as PodcastInfoListener does with null details,
     * including clearing infoTask and pendingTrackItem, so either path leaves the same dialog
     * state.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

/*
 * Fills the track-info fields of the Podcast27912 activity from an AudioItem and optional
 * TrackDetails, then removes one dialog and shows another.
 */
package com.mivorio.dev245803.app705674;

/** Displays the track description when it arrives, leaving the details blank if none are given. */
final class PodcastInfoListener implements DetailsListener {
    final Podcast27912 podcast;
    final AudioItem item;
    
    PodcastInfoListener(final Podcast27912 thePodcast, final AudioItem item) {
        this.podcast = thePodcast;
        this.item = item;
    }

    /**
     * Title and description always come from the item, and artist, album and year come from
     * details, or are blank when details is null. The shoutcast field is always cleared, and the
     * scroll position resets to zero.
     */
    @Override
    public final void onDetails(final TrackDetails details) {
        podcast.removeDialog(3);
        
        podcast.infoTask = null;     
        podcast.trackInfoTitle = item.title;
        if (details != null) {
            podcast.trackInfoArtist = details.artist;
            podcast.trackInfoAlbum = details.album;
            podcast.trackInfoYear = details.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrackItem = null;
        podcast.showDialog(2);
    }
}

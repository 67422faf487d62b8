/*
 * Handles fetched details for one audio item: it closes dialog 3, clears the pending task and
 * item, copies the item's title and description plus the artist, album and year into the podcast's
 * track fields, resets the scroll to the top and opens dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27910$16 implements DetailsListener {
    final Podcast27910 podcast;
    final AudioItem audioItem;

    Podcast27910$16(Podcast27910 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails details) {
        this.podcast.removeDialog(3);
        this.podcast.infoTask = null;
        this.podcast.trackTitle = this.audioItem.title;
        // Without details the three fields become empty strings, so values from a previously shown
        // track do not carry over.
        if (details != null) {
            this.podcast.trackArtist = details.artist;
            this.podcast.trackAlbum = details.album;
            this.podcast.trackYear = details.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.audioItem.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }
}

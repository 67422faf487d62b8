/*
 * When details for an item arrive, closes dialog 3 and clears the pending task and item. It fills
 * the podcast's info fields from the details and the item, resets the info scroll, and opens
 * dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27903$16 implements DetailsListener {
    final Podcast27903 podcast;
    final AudioItem item;


    Podcast27903$16(Podcast27903 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails rStreamDetails) {

        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.infoTitle = this.item.title;

        // Null details leave artist, album and year as empty strings rather than null; the
        // Shoutcast field is blanked in both cases.
        if (rStreamDetails != null) {
            podcast.infoArtist = rStreamDetails.artist;
            podcast.infoAlbum = rStreamDetails.album;
            podcast.infoYear = rStreamDetails.year;
        } else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";

        }
        podcast.infoShoutcast = "";

        podcast.infoDescription = this.item.description;
        podcast.infoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

}

/*
 * When details for an item arrive, closes dialog 3 and clears trackInfoLoader and
 * gettingTrackInfoItem. It fills the mTrackInfo fields from the details and the item, resets the
 * info scroll, and opens dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27904$16 implements DetailsListener {
    final Podcast27904 podcast;
    final AudioItem item;


    Podcast27904$16(Podcast27904 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails rStreamDetails) {

        podcast.removeDialog(3);
        podcast.trackInfoLoader = null;
        podcast.mTrackInfoTitle = this.item.title;

        // Null details leave artist, album and year as empty strings rather than null; the
        // Shoutcast field is blanked in both cases.
        if (rStreamDetails != null) {
            podcast.mTrackInfoArtist = rStreamDetails.artist;
            podcast.mTrackInfoAlbum = rStreamDetails.album;
            podcast.mTrackInfoYear = rStreamDetails.year;
        } else {
            podcast.mTrackInfoArtist = "";
            podcast.mTrackInfoAlbum = "";
            podcast.mTrackInfoYear = "";

        }
        podcast.mTrackInfoShoutcast = "";

        podcast.mTrackInfoDescription = this.item.description;
        podcast.mTrackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.gettingTrackInfoItem = null;
        podcast.showDialog(2);
    }

}

package com.mivorio.dev245803.app705674;

/**
 * Fills the track-info fields from fetched details, then shows dialog 2 in place of dialog 3.
 */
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
        Podcast27904.access$4600(podcast);
        podcast.trackInfoTitle = this.item.title;

        // When no details arrive, the fields are set to empty strings so values from a previous
        // track are not shown.
        if (rStreamDetails != null) {
            podcast.trackInfoArtist = rStreamDetails.artist;
            podcast.trackInfoAlbum = rStreamDetails.album;
            podcast.trackInfoYear = rStreamDetails.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";

        }
        podcast.trackInfoShoutcast = "";

        podcast.trackInfoDescription = this.item.description;
        Podcast27904.access$4400(podcast);
        podcast.showingTrackInfo = true;
        Podcast27904.access$4800(podcast);
        podcast.showDialog(2);
    }

}

/*
 * Details callback for one AudioItem. It removes dialog 3, clears trackInfoTask and pendingTrack,
 * fills the owner's track-info fields from the item and the details, resets the scroll, sets
 * showingTrackInfo, then shows dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27906$16
    implements DetailsListener
{

    Podcast27906$16(Podcast27906 owner, AudioItem audioItem)
    {
        podcast = owner;
        item = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails info)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year in place of the
        // details.
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrack = null;
        podcast.showDialog(2);
    }

    final AudioItem item;
    final Podcast27906 podcast;
}

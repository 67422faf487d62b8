/*
 * Runnable that opens the track-info dialog from the item alone. It mirrors the null-details path
 * of Podcast27906$16: it removes dialog 3, sets the title and description, leaves the other fields
 * empty and shows dialog 2.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27906$17
    implements Runnable
{

    Podcast27906$17(Podcast27906 owner, AudioItem audioItem)
    {
        podcast = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrack = null;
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

    final AudioItem item;
    final Podcast27906 podcast;
}

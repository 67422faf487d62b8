/*
 * Result listener tied to one Podcast27906 and AudioItem. On success it passes the item and
 * TrackInfo to showTrackInfo; for response codes -3 and -1 it stores the raw response in
 * lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27906$15
    implements MetadataFetchTask.ResultListener
{

    Podcast27906$15(Podcast27906 owner, AudioItem audioItem)
    {
        podcast = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoError(String response, int responseCode)
    {
        switch(responseCode)
        {
        case -3: 
        case -1: 
            podcast.lastBadHtml = response;
            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.showTrackInfo(item, info);
    }

    final AudioItem item;
    final Podcast27906 podcast;
}

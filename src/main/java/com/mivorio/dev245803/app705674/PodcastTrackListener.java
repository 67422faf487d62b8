/*
 * Passes metadata-fetch results for one AudioItem to the Podcast27912 activity: a result goes to
 * showTrackInfo, and the messages of some errors are kept.
 */
package com.mivorio.dev245803.app705674;

/** Displays the track information when it arrives. */
final class PodcastTrackListener implements MetadataFetchTask.ResultListener {
    
    final Podcast27912 podcast;
    final AudioItem item;
    PodcastTrackListener(final Podcast27912 thePodcast, final AudioItem trackItem) {
        podcast = thePodcast;
        item = trackItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        podcast.showTrackInfo(item, result);
    }
    
    /**
     * Only status codes -3 and -1 store the message in lastErrorHtml; every other code is ignored
     * and nothing is shown.
     */
    @Override
    public final void onTrackInfoError(final String errorMessage, final int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                podcast.lastErrorHtml = errorMessage;
                break;
        }
    }
}

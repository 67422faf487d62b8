/*
 * Receives the result of a metadata fetch for one audio item and passes the track info to the
 * podcast screen's info dialog.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27904$15 implements MetadataFetchTask.ResultListener {
    final Podcast27904 podcast;
    final AudioItem item;

    Podcast27904$15(Podcast27904 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.showTrackInfoDialog( this.item, info);
    }

    @Override
    public final void onTrackInfoError(String html, int preferredDelay) {
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        switch (preferredDelay) {
            case (-1) :
            case  (-3) :
                podcast.lastBadHtml = html;
               break;
        }
    }
}

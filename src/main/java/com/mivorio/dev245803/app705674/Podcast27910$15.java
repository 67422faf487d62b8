/*
 * Receives the result of a metadata fetch for one audio item. On success it hands the info and
 * that item to the podcast's showTrackInfo; on error it keeps the returned HTML only for codes -3
 * and -1 and ignores all others.
 */
package com.mivorio.dev245803.app705674;

final class Podcast27910$15 implements MetadataFetchTask.ResultListener {
    final Podcast27910 podcast;
    final AudioItem audioItem;

    Podcast27910$15(Podcast27910 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void onTrackInfoError(String html, int result) {
        switch (result) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}

/*
 * Reads a bundled episode's tags in the background: the first asset descriptor's byte range goes
 * to a MediaMetadataRetriever, and fromTags turns what it finds into a TrackInfo.
 */
package com.mivorio.dev245803.app705674;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled episode.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoResults listener) {
        super(listener);
    }

    public AssetInfoTask(DetailsListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromTags(retriever);
        } catch (java.io.IOException | RuntimeException e) {
            release(retriever);
            return TrackInfo.empty();
        }
    }
}

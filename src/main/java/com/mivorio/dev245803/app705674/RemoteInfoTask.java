/*
 * Reads a remote episode's title, artist, album and year on the task's background thread by
 * pointing a MediaMetadataRetriever at its URI. It hands back TrackInfo.empty() if the source
 * can't be read.
 */
package com.mivorio.dev245803.app705674;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote episode from its server.
 */
public class RemoteInfoTask extends TrackInfoLoader<String> {

    public RemoteInfoTask(TrackInfoResults listener) {
        super(listener);
    }

    public RemoteInfoTask(DetailsListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            // A failure skips the normal hand-off to fromTags, so the retriever is released here
            // instead.
            release(retriever);
            return TrackInfo.empty();
        }
    }
}

package com.mivorio.dev245803.app705674;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Finds a track's info off the main thread and hands it to its listener on the main thread; a
 * track with no info gives TrackInfo.empty().
 */
public abstract class TrackInfoLoader<Source> extends AsyncTask<Source, Void, TrackInfo> {

    public interface TrackInfoResults {
        void onResult(TrackInfo trackInfo);

        /** Told when the task was cancelled before it had a result. */
        default void onTaskCancelled() {
        }

        /** Named by listeners that handle a failed lookup; the loaders hand a failure on as empty info. */
        default void onTrackInfoLoadFailed(String errorMessage) {
        }
    }

    private final TrackInfoResults listener;

    protected TrackInfoLoader(TrackInfoResults listener) {
        this.listener = listener;
    }

    /** The info of a file's title tag. */
    static TrackInfo fromTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null || title.length() == 0) {
                return TrackInfo.empty();
            }
            TrackInfo info = new TrackInfo();
            info.songTitle = title;
            return info;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onResult(trackInfo);
    }

    @Override
    protected void onCancelled() {
        listener.onTaskCancelled();
    }
}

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

    /** Hands a file's artist, album and year on as details, or null when it has no tags. */
    protected TrackInfoLoader(DetailsListener listener) {
        // The cast makes the lambda a TrackInfoResults, choosing the other constructor. Only the
        // shared empty instance gives null details; info with some empty tags still gives details.
        this((TrackInfoResults) info -> {
            TrackDetails details = null;
            if (info != TrackInfo.empty()) {
                details = new TrackDetails();
                details.artist = info.artist;
                details.album = info.album;
                details.year = info.year;
            }
            listener.onDetails(details);
        });
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so the fields are never null.
        return value != null ? value : "";
    }

    /** The info of a file's title, artist, album and year tags. */
    static TrackInfo fromTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // When all four tags are empty the result is the shared empty instance, which callers
            // test by identity.
            return (info.songTitle + info.artist + info.album + info.year).length() == 0 ? TrackInfo.empty() : info;
        } finally {
            // Always releases, so callers must not use the retriever afterwards.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any failure to release is ignored, so a release error never hides the result.
            retriever.release();
        } catch (java.io.IOException e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread; listeners may touch views here.
        listener.onResult(trackInfo);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task calls only this, never onResult.
        listener.onTaskCancelled();
    }
}

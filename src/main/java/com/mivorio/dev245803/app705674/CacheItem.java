package com.mivorio.dev245803.app705674;

import android.content.Context;

/**
 * What the audio cache knows of one remote episode: its state, whether and where it is downloaded,
 * the download progress and the position to resume playing from.
 */
public class CacheItem {

    /**
     * Each state holds the string resource of its label, so a new state needs its own string.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /** The state's name as the screens show it. */
        public String getLabel(Context context) {
            return context.getString(label);
        }
    }

    /**
     * Every call of empty() returns this one instance, so a change to its public fields is seen by
     * every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * A new item starts as NONE, not downloaded, with no known progress, path or saved position.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The download progress in percent, or -1 when unknown. */
    public int progress = -1;
    /** The downloaded file, or "" before a download is started. */
    public String path = "";
    /** Where to resume playing, in milliseconds, or -1 when none is saved. */
    public int position = -1;

    /** The item that stands for a uri the cache doesn't know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

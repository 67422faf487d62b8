package com.mivorio.dev245803.app705674;

import com.mivorio.dev245803.app705674.CacheItem.CacheState;

/**
 * The audio cache's index: for each remote episode uri, its cache state, downloaded file and saved
 * position. AudioCacheService serves it and AudioCacheMap holds it.
 */
public interface CacheSource {

    /** Told when an item's state changes. */
    interface Listener {
        /**
         * Called with the uri whose state changed and the state it now has.
         */
        void onStatusChanged(String fromURI, CacheState state);
    }

    CacheItem getItem(String fromURI);

    /** Where downloads are written. */
    String getDirectory();

    void setListener(Listener listener);

    void setProgress(String fromURI, int progress);

    /**
     * Sets the progress and the state of one uri in a single call.
     */
    void setState(String fromURI, int progress, CacheState state);

    void setState(String fromURI, CacheState state);

    void setPath(String fromURI, String filePath);

    void setDownloaded(String fromURI, boolean downloaded);

    boolean hasItem(String fromURI);

    /**
     * Whether the uri's episode is kept in the cache.
     */
    boolean isCached(String fromURI);

    int getProgress(String fromURI);

    CacheState getState(String fromURI);

    String getFilePath(String fromURI);

    /** A temporary path beside the item's file. */
    String getTempPath(String fromURI);

    /** A path in the directory that no other item's file takes, named after the uri. */
    String getNewPath(String fromURI);

    /** The position to resume the uri from, or -1 when none is saved. */
    int getSavedPosition(String fromURI);

    void setSavedPosition(String fromURI, int position);

    /**
     * Saves the resume position and the state of one uri in a single call.
     */
    void setPositionAndState(String fromURI, int position, CacheState state);
}

package com.mivorio.dev245803.app705674;

/**
 * Told the tags of an episode's file, or null when it has none.
 */
public interface DetailsListener {
    /**
     * The argument is null when the file has no tags.
     */
    void onDetails(TrackDetails details);
}

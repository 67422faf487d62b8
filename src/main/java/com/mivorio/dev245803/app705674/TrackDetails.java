package com.mivorio.dev245803.app705674;

/**
 * The tags of an episode's file.
 */
public class TrackDetails {
    /**
     * These stay null until set; TrackInfoLoader fills all three together.
     */
    public String artist;
    public String album;
    public String year;
}

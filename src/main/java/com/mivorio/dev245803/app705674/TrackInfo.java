package com.mivorio.dev245803.app705674;

/**
 * What a live stream's server says of it (its SHOUTcast status line), or a file's song title and
 * its artist, album and year.
 */
public class TrackInfo {

    /**
     * One shared instance that TrackInfoLoader tests by identity. Its public fields must never be
     * changed, or every empty result changes with them.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /** 1 while the stream is on the air. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private, set by TrackInfoLoader.fromTags; read it through getSongTitle().
     */
    String songTitle = "";
    /** A file's artist, album and year tags. */
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The info that stands for none. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

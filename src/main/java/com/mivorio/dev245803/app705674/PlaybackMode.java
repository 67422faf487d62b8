package com.mivorio.dev245803.app705674;

/**
 * How a remote episode that is not cached yet is played: streamed, or downloaded first.
 */
public enum PlaybackMode {
	/**
	 * STREAM plays while loading; DOWNLOAD waits for the whole file.
	 */
	STREAM,
	DOWNLOAD
}

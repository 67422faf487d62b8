package com.mivorio.dev245803.app705674;

/**
 * Where a podcast's playlist manager stands with its playlist; the managers save it in their
 * shared preferences so that the screens can read it without binding.
 */
public enum PlaylistStatus {
    /**
     * Names travel as STATUS extras and are parsed back with valueOf, so renaming one breaks
     * receivers.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

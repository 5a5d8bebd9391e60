package com.calrovio.freeringtonemissionimpossible;

/**
 * What the playlist manager service is doing or last did; it is persisted by name, so the screen
 * can read it without a service instance.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    EXPANDED,
    SAVED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}

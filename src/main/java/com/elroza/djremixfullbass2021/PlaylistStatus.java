package com.elroza.djremixfullbass2021;

/**
 * The states a playlist manager reports. The managers store the name in their preferences, so a
 * renamed constant no longer reads back.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and no older than the maximum age */
    FRESH,
    /** Read, but older than the maximum age */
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

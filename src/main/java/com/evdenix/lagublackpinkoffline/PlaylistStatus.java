/*
 * In-progress, done, error and cancelled steps of loading, expanding and saving.
 */
package com.evdenix.lagublackpinkoffline;

/** What a playlist manager last did; its name is kept in the manager's preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

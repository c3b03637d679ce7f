/*
 * Lists the stages of a playlist manager's load, expansion and save, with their cancelled and
 * failed outcomes and whether saved data is fresh, stale or absent.
 */
package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Status of a playlist manager. Its name() is kept in the manager's preferences under "STATUS"
 * and sent in the STATUS extra of its broadcasts.
 */
public enum LoadStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    EXPANDED,
    SAVED,
    FRESH,
    STALE,
    NOT_FOUND
}

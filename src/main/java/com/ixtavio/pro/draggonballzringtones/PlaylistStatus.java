/*
 * The stages of loading, expanding and saving a playlist, each with its outcomes, plus UNKNOWN.
 */
package com.ixtavio.pro.draggonballzringtones;

/** The state of a playlist manager, stored by name in its SharedPreferences and broadcast. */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

/*
 * Turns milliseconds into minutes and zero-padded seconds without wrapping into hours; for
 * example, 125999 ms is 125 s, shown as "2:05".
 */
package com.ixtavio.pro.draggonballzringtones;

import java.util.Locale;

/** Playback times as the controls show them. */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    /** "m:ss" of a time in ms; an unknown (negative) time is "0:00". */
    static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

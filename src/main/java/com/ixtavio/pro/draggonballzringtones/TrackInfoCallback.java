/*
 * One-method callback that receives a tag lookup's result.
 */
package com.ixtavio.pro.draggonballzringtones;

/** Gets the tags a lookup read, or null when the file could not be read. On the main thread. */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * A plain mutable record for one cached track: its download or playback state, whether its file is
 * kept, the file's path and a saved playback position.
 */
package com.ixtavio.pro.draggonballzringtones;

/** One entry of the download cache. */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED }

    /** Whether the downloaded file is kept. */
    public boolean pinned;
    /** Absolute path of the downloaded file, "" when none. */
    public String fileName = "";
    /**
     * Every new item starts in NONE, including the one that empty() returns.
     */
    public CacheState state = CacheState.NONE;
    /** Saved playback position. */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}

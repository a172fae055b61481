/*
 * Callbacks that update one cache entry's playback position, state or kept flag, finding the entry
 * by its uri.
 */
package com.ixtavio.pro.draggonballzringtones;

/** Changes to the download cache's entries, keyed by the track's uri. */
public interface CacheRequest
{
    void setProgress(String fromUri, int progress);

    void setState(String fromUri, CacheItem.CacheState state);

    void setCached(String fromUri, boolean cached);
}

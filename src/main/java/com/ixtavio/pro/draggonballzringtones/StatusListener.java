/*
 * Callback for a cache entry, keyed by the URI it came from, moving to a new CacheState.
 */
package com.ixtavio.pro.draggonballzringtones;

/** Told when a cache entry changes. */
public interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}

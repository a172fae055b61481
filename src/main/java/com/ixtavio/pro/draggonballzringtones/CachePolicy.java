/*
 * Fixed answers for the caching code: whether external storage is mounted, and two settings that
 * always return the same constant.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.os.Environment;

/** The app's download cache settings. */
final class CachePolicy
{
    private CachePolicy()
    {
    }

    static boolean isStorageWritable()
    {
        // Only MEDIA_MOUNTED passes, so a read-only mount counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept. */
    static boolean keepCached()
    {
        return true;
    }

    /** Queued downloads are not started without the user asking. */
    static boolean autoDownload()
    {
        return false;
    }
}

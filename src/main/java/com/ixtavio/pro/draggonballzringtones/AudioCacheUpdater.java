/*
 * Records one downloaded track in a named cache map and saves that map. It prefers the map
 * registered with AudioCacheService, falls back to reading the private file, and starts an empty
 * map when the file is missing. It then marks KEY as pinned and DOWNLOADED at PATH and writes the
 * map back. Like AudioCacheSaver, it stays in the foreground for its lifetime and replies with a
 * local broadcast ending in SAVED or ERROR.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the saved map of another cache file (AUDIO_CACHE_FILENAME)
 * and saves that map; the reply echoes the request.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A registered map is changed in place, so its listeners see the update; a map read
            // from file here is never registered.
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.read(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // Only a missing file starts an empty map. Any other read error skips the
                    // update, and the reply is ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Three separate setter calls, each of which locks the map and notifies its
            // statusListener if the value changes.
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, intent.getStringExtra(P + "extra.PATH"));
            map.write(this, fileName);
            result = "SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent reply = new Intent(P + "AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, are copied into the reply so a receiver can
        // match it to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}

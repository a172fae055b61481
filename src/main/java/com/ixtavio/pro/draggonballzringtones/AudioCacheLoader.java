/*
 * Loads a saved AudioCacheMap on an IntentService worker thread and answers with a local
 * broadcast. The request's FILENAME extra names both the private file and the key under which
 * AudioCacheService registers the map. The reply action ends in LOADED, FILE_NOT_FOUND or ERROR
 * and echoes FILENAME.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache map of FILENAME from the app's private file and registers it before LOADED. */
public class AudioCacheLoader extends IntentService
{
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        String result;
        try
        {
            // If read throws, registerCache is never reached, so nothing is registered for this
            // name on failure.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(P + "AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(P + "extra.FILENAME", fileName);
        // MERGE_AND_DELETE is copied back unchanged, defaulting to false when absent; this service
        // itself does nothing with it.
        reply.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

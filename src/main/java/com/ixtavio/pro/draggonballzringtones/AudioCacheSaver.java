/*
 * Saves the AudioCacheMap that AudioCacheService has registered under a name to the private file
 * of that name, then reports by local broadcast. The service enters the foreground in onCreate,
 * before any intent is handled, and leaves it in onDestroy. The reply action ends in SAVED, or in
 * ERROR when no map is registered or writing fails, and carries FILENAME back.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache map registered for FILENAME to the app's private file of that name. */
public class AudioCacheSaver extends IntentService
{
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";
    /**
     * AudioCacheUpdater also posts this id through enterForeground, so both services share one
     * notification slot.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so the service must enter the foreground at once. */
    static void enterForeground(Service service)
    {
        // Posts an ongoing notification on the audio_cache channel id, with the download icon and
        // the app name.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .setOngoing(true).build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR remains the result both when no map is registered and when write throws.
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(this, fileName);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(P + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}

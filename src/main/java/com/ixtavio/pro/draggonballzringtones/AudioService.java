package com.ixtavio.pro.draggonballzringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a Playlist with MediaPlayer. */
public class AudioService extends Service
{
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager loaded a playlist (called on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    /** A playlist manager expanded a playlist (called on its worker thread). */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}

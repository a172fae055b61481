/*
 * A bound and started service that owns a single MediaPlayer for the current Playlist.
 * onStartCommand maps the PLAY, PAUSE, STOP, PREV and NEXT actions onto play, resume, pause, stop
 * and the playlist's previous or advance. play releases any old player, picks an asset descriptor,
 * a cached file or the stream url, and prepares asynchronously; onPrepared then starts playback.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts
 * STATE_CHANGED, and while Playing a main-thread runnable broadcasts the position every second. A
 * static handle to the running instance lets playlist managers hand over newer copies of the list
 * on the main thread.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: asset tracks from the playlist's folder, downloaded tracks
 * from the cache and the others by URL. Bound by the screens and started with their actions; it
 * reports to them through local broadcasts.
 */
public class AudioService extends Service
{
    /**
     * Preparing spans from prepareAsync to onPrepared; getPosition and getDuration treat it like
     * Stopped.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.ixtavio.pro.draggonballzringtones.";
    private static final String ACTION = P + "audio.action.";
    /**
     * The cache services use id 1, so this player notification is kept separate from theirs.
     */
    private static final int NOTIFICATION_ID = 3;
    private static final long POSITION_INTERVAL_MS = 1000;

    /**
     * Handover and position updates run on the main looper, where onStartCommand also runs, so the
     * service's fields are touched from a single thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running instance, which the playlist managers hand their lists to. */
    private static AudioService running;

    /** Where PLAY starts when it names no track; set to 0 at every hand-over. */
    public int startIndex;

    /**
     * The list being played; setPlaylist writes it, and the actions read and move its current
     * index.
     */
    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True when the current non-asset track has no cached file and plays from its url; play resets
     * it before choosing the source.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;

    /**
     * Re-posts itself every second only while Playing. After a pause it stops on its next run,
     * release removes it outright, and onPrepared or resume start it again.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (state == PlayerState.Playing)
            {
                broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", getPosition()));
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** A playlist manager loaded a list (on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /** A playlist manager expanded a list (on its worker thread). */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    /** The running service adopts a new version of the list it plays, keeping its track. */
    private static void handOver(final Playlist playlist)
    {
        // Posted to the main thread because the managers call from worker threads.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = running;
                // Adopts the new list only when it is a different object that isSamePlaylist
                // accepts. The same object, an unrelated list, a null list, no running service or
                // no current list are all ignored.
                if (service != null && playlist != null && service.playlist != null && service.playlist != playlist
                        && service.playlist.isSamePlaylist(playlist))
                {
                    // Finds the current track in the new list; if indexOf gives -1, the new list
                    // keeps its own current index. Example: the track current at 4 in the old list
                    // and found at 6 after expansion makes 6 current.
                    int index = playlist.indexOf(service.playlist.getCurrentItem());
                    if (index >= 0)
                        playlist.setCurrentIndex(index);
                    // setPlaylist may start playback when autoPlay is on and the player is
                    // Stopped.
                    service.setPlaylist(playlist);
                    // Resets startIndex so a later PLAY without TRACK_INDEX starts at track 0 of
                    // the new list.
                    service.startIndex = 0;
                }
            }
        });
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPrevAction()
    {
        return ACTION + "PREV";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    /** May be null. */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
        {
            // Syncs the list's playerState at once, so holders of the list read the service's
            // current state.
            playlist.playerState = state;
            // Auto-play starts only from Stopped with a valid current index, so a list handed over
            // while playing or paused does not restart the track.
            if (autoPlay && state == PlayerState.Stopped && playlist.isValidIndex(playlist.getCurrentIndex()))
                play(playlist.getCurrentIndex());
        }
    }

    /** Whether a list handed over starts playing its current track. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** Whether the track plays from the network. */
    public boolean isStreaming()
    {
        // streaming stays set after a track stops, so the Stopped check hides it.
        return streaming && !isStopped();
    }

    /** Whether a track is loaded. */
    public boolean hasTrack()
    {
        return player != null;
    }

    /** The position in ms; 0 when stopped. */
    public int getPosition()
    {
        // Only Playing and Paused query the player, because in Stopped the player is null after
        // release and in Preparing it is not ready.
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : 0;
    }

    /** The track's length in ms, or -1 when unknown. */
    public int getDuration()
    {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (state == PlayerState.Playing || state == PlayerState.Paused)
        {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    /** The now-playing text: the loaded track's title, or "". */
    public String getTitle()
    {
        AudioItem item = getCurrentItem();
        // Without a loaded player the result is "", so a stopped service shows no title even when
        // a current item exists.
        return hasTrack() && item != null ? item.title : "";
    }

    /** May be null. */
    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registers this instance for handOver; onDestroy clears it only if it is still this one.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Creates the audio_player channel on Android 8 and later, before the first
        // startForeground that posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_player", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action falls through to the return and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            // Without TRACK_INDEX, startIndex is used. Example: paused on track 2 with startIndex
            // 0, a bare PLAY gives index 0, which differs from 2, so track 0 plays from the start
            // instead of resuming.
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", startIndex);
            if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex())
                resume();
            else
                play(index);
        }
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getPrevAction().equals(action) || getNextAction().equals(action))
        {
            // PREV and NEXT do nothing when there is no playlist or it is empty.
            if (playlist != null && playlist.size() > 0)
            {
                // previous returns no result, so PREV always counts as a move, while NEXT uses
                // advance's answer.
                boolean moved = true;
                if (getPrevAction().equals(action))
                    playlist.previous();
                else
                    moved = playlist.advance(Playlist.AdvanceReason.MANUAL);
                // Playback restarts only if something was already playing or paused and the index
                // moved. Otherwise only TRACK_CHANGED is sent, so listeners can refresh the shown
                // track.
                if (moved && state != PlayerState.Stopped)
                    play(playlist.getCurrentIndex());
                else
                    broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releases the player and the foreground state before clearing the static handle.
        release();
        if (running == this)
            running = null;
        super.onDestroy();
    }

    /** Plays the playlist's track at the index. */
    private void play(int index)
    {
        // Releases any previous player first, so at most one MediaPlayer exists and an old track's
        // callbacks cannot fire.
        release();
        // A missing list or an invalid index goes to error, which broadcasts ERROR and leaves the
        // state Stopped.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // The index is made current before the item is read, so getTitle and the completion
        // handler refer to this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Preparing becomes Playing only here, once prepareAsync has finished, and the
                // position updates start with it.
                mp.start();
                setState(PlayerState.Playing);
                mainHandler.post(positionUpdater);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // When advance returns false, stop ends playback and broadcasts position 0.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                    play(playlist.getCurrentIndex());
                else
                    stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                error(getString(R.string.error_unable_to_play, getTitle()));
                return true;
            }
        });
        try
        {
            streaming = false;
            if (item.isAsset())
            {
                // Asset uris are relative to the playlist's folder when one is set; folder "music"
                // with uri "a.mp3" opens music/a.mp3.
                AssetFileDescriptor file = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The asset descriptor is closed as soon as setDataSource returns.
                file.close();
            }
            else
            {
                // Every non-asset type, live streams included, first checks the cache's path rule
                // for a downloaded copy, without consulting any registered map; EMPTY is used only
                // for createPath.
                File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
                streaming = !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            // State and broadcasts go out before prepareAsync, so screens show the new track while
            // it prepares.
            setState(PlayerState.Preparing);
            broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", item.title));
            // The service enters the foreground for each track; release, and so stop and error,
            // leaves it.
            startForeground(NOTIFICATION_ID, notification(item.title));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure while opening or setting the source goes to error, which also releases
            // the new player.
            error(getString(R.string.error_unable_to_play, item.title));
        }
    }

    private void pause()
    {
        // Only Playing can pause; Preparing and Stopped ignore the action.
        if (state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume()
    {
        // Reached only from PLAY while Paused, which the PLAY branch checks, so the player exists
        // here.
        player.start();
        setState(PlayerState.Playing);
        mainHandler.post(positionUpdater);
    }

    private void stop()
    {
        release();
        setState(PlayerState.Stopped);
        // Broadcasting position 0 lets listeners reset their shown position.
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", 0));
    }

    /** Drops the player and the foreground notification. */
    private void release()
    {
        // Removed first so no queued update runs after the player is released.
        mainHandler.removeCallbacks(positionUpdater);
        if (player != null)
        {
            player.release();
            player = null;
        }
        // stopForeground(true) also removes the notification.
        stopForeground(true);
    }

    private void error(String message)
    {
        release();
        // An error always ends in Stopped, then ERROR carries the message.
        setState(PlayerState.Stopped);
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void setState(PlayerState state)
    {
        this.state = state;
        // Mirrors the state into the playlist so other holders of the list can read it.
        if (playlist != null)
            playlist.playerState = state;
        // PLAYER_TYPE is always STREAM's ordinal for this service.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast gets CATEGORY_DEFAULT, matching receivers whose filters list that
        // category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The player's notification: the track title; a tap opens the playlist's screen. */
    private Notification notification(String title)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setOngoing(true);
        // owner is an activity class name; when it is set, a tap opens that activity with
        // fromNotification set to true.
        if (playlist.owner != null)
        {
            Intent open = new Intent().setClassName(this, playlist.owner).putExtra("fromNotification", true);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Request code
            // 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}

/*
 * Shows one playlist of audio tracks in a list with player controls. From the list the user can
 * play a track, share it, view its info, manage its cached copy, or pass it to SetRingtoneService
 * as a ringtone, notification or alarm sound. The playlist comes either straight from resource
 * arrays or from Audio477511_PlaylistManager, which loads, expands and saves it and answers with
 * local broadcasts. onStart binds AudioService and AudioCacheService and registers four receivers,
 * and onStop undoes all of it. In between, AudioServiceReceiver broadcasts, refreshPlayerState and
 * a one-second progress runnable keep the controls in step, while shuffle mode, repeat mode and
 * list position persist in preferences.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that allows user to view a list of audio tracks from a playlist, play
 * the tracks, and set a track as a ringtone, notification sound, or alarm sound
 */
public class Audio477511 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    /**
     *  The file name for the playlist JSON
     */
    private static final String PLAYLIST_FILE = "Audio477511_playlist.json";

    private static boolean sEnabled = true;

    /**
     * This element is used as the key in the preferences to store the current
     * playlist position.
     */
    private static final String LIST_POSITION = "listIndex";

    /**
     * This element is used as the key in the preferences to store the current
     * player state.
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * This element is used as the key in the preferences to store the current
     * track position.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     *  This element is used as the key in the preferences to store the playlist
     *  shuffle mode
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     *  This element is used as the key in the preferences to store the playlist
     *  repeat mode
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     *  Intent to launch the AUDIO_PLAY service
     */
    private static final String INTENT_AUDIO_PLAY =
            "com.ixtavio.pro.draggonballzringtones.audio.action.PLAY";

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it, with the
     * string "material", whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     *  The current track title shown in the player controls
     */
    private String statusText;

    /**
     *  The color of the Material toolbar and music controls background
     */
    private int toolbarColor;

    /**
     * Receiver registered with the local broadcast manager for
     * AudioService broadcasts
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     *  AudioService broadcast receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Each broadcast only changes the control views, which the setters look up lazily, and the
         * list highlight. A broadcast is dropped unless the service's playlist is the one shown
         * here, so playback started from another screen never moves this seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // The service is not playing this playlist
                return;
            }

            if ("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name an AudioService.PlayerState constant. valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is missing.
                final String state = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlayerState.valueOf(state))
                {
                    // Preparing means a new track is starting. The title comes from the service,
                    // the pause button shows, the time label stops blinking, and the bar and label
                    // go back to zero before the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped zeroes the progress, shows the play button and makes the time label
                    // steady. The title is blanked unless it already shows the no-track text, so
                    // that placeholder is kept while a real title is cleared.
                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads position and duration through refreshPlayerState, which
                    // also posts progressRunnable; that runnable keeps posting itself every second
                    // while the service plays.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and makes the current time label blink through
                    // blinker until a later state calls stopBlink.
                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Make sure the highlighted row selection is correct
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                // Track position update
                if (seekBar != null)
                {
                    // The same value drives the seek bar and the time label, so they cannot
                    // disagree; a broadcast without the extra reads as position 0.
                    int seekPosition = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string, which other branches compare
                // against to decide whether a real title is on screen.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // Only display the title when the service is not in the
                    // Stopped state
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // Example: the service is Stopped and the label shows a real title, so a
                        // newly arrived non-empty text is replaced by an empty string and the
                        // label is cleared, as in the Stopped branch above.
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is registered but leads to no action here. A null message leaves
                // the title unchanged.
                final String errorMessage = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver registered with the local broadcast manager for
     * SetRingtoneService broadcasts
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     *  AudioCacheService broadcast receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver registered with the local broadcast manager for
     * playlist manager broadcasts
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. onStart registers, and onStop unregisters, all four receivers through
     * it, so their broadcasts reach this activity only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     *  Brings the cache state of the playlist tracks in line with the files
     *  and the audio service
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection just before execute. doInBackground reaches the playlist, both
         * services and the file checks only through this reference.
         */
        Audio477511 activity;

        /**
         * Runs off the main thread and walks every item of the shown playlist that the cache
         * service knows. Each record is corrected against the files on disk and, when the audio
         * service is bound, against what that service is playing. The loop checks isCancelled on
         * every item, so the cancel in onStop ends it early. The result is true when any record
         * changed, and onPostExecute uses it to decide on a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            final Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // autoStartDownloads holds CachePolicy.keepCached and decides whether a cached
                // file may stay marked cached. autoPlay holds CachePolicy.autoDownload and decides
                // whether queued items start downloading during this pass.
                final boolean autoStartDownloads = CachePolicy.keepCached();
                final boolean autoPlay = CachePolicy.autoDownload();

                if (activity.audioService != null)
                {
                    // Computed once, before the loop. It is true only when the service's playlist
                    // is this one, and only then can an item be treated as the service's current
                    // track.
                    final boolean isPlayingPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist plays, current is AudioItem.empty(). Every use of
                    // currentTrack below is also guarded by isPlayingPlaylist.
                    final AudioItem current = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = activity.currentPlaylist.size();
                    for (int position = 0; position < numItems && !isCancelled(); position++)
                    {
                        final AudioItem item = activity.currentPlaylist.getItem(position);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean currentTrack = AudioItem.isSame(item, current);

                            if (activity.cacheService.contains(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Check state and see if there has been a change
                                if (cacheItem.pinned)
                                {
                                    // A pinned item stays pinned only while keepCached is on and
                                    // its cached file exists; otherwise setCached(false) clears
                                    // the pin. Example: the cached file was deleted, so
                                    // isCachedFileAvailable is false and the item is unpinned.
                                    if (!(autoStartDownloads && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is marked cached when keepCached is on
                                    // and its file is present; otherwise its state goes back to
                                    // NONE. The record changed either way, so changed is set after
                                    // both branches.
                                    if (autoStartDownloads && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        // Reset CacheState to none so it can be
                                        // redownloaded
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the cacheItem fetched before the
                                // corrections above.
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when autoDownload is on,
                                // the item is cacheable and it is not a live stream.
                                if (autoPlay && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !currentTrack))
                                {
                                    // If the state doesn't match, reset it
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its state copied from the service:
                            // STREAMING or PLAYING while it plays, depending on isStreaming, and
                            // PAUSED while paused. A stopped service leaves the record as the
                            // checks above set it.
                            if (isPlayingPlaylist && currentTrack)
                            {
                                // Update the cache status to match audio service
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so just check for file deletions
                    final int numItems = activity.currentPlaylist.size();
                    // With no bound audio service there is no playback to mirror. This loop
                    // applies only the pinned and downloaded checks, with the same rules as the
                    // loop above.
                    for (int position = 0; position < numItems && !isCancelled(); position++)
                    {
                        final AudioItem item = activity.currentPlaylist.getItem(position);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Check state and see if there has been a change
                                if (cacheItem.pinned)
                                {
                                    if (!(autoStartDownloads && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoStartDownloads && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        // Reset CacheState to none so it can be
                                        // redownloaded
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                final AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed because this raw AsyncTask returns Object; onPostExecute casts it
            // back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground. The list is redrawn only when some record
         * changed, the task was not cancelled and the recycler exists.
         */
        @Override
        protected final void onPostExecute(Object value)
        {
            final Boolean changed = (Boolean)value;
            if (!isCancelled() && changed && activity.recycler != null)
            {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created and started each time the cache service connects; cancelled and set to null in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Registered in onStart with the filter from AudioCacheService.createBroadcastFilter, and
     * unregistered and set to null in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     *  View used to display full track information
     */
    private View trackInfoView;

    /**
     *  Text fields used to store track info in case of rotation or other
     *  screen relayout
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     *  The scroll position of the track info view (used to restore after a
     *  rotation or other screen relayout)
     */
    int trackInfoScrollY;

    /**
     *  Set if the track info dialog is visible
     */
    boolean showingTrackInfo;

    /**
     *  Any track item currently used to retrieve track info (cleared when the
     *  task finishes or is cancelled)
     */
    AudioItem gettingTrackInfo;

    /**
     * The task used to retrieve track info
     */
    TrackInfoTask trackInfoTask;

    /**
     * A live stream's info is only requested when its URI differs from this value
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track list must be built by
     * Audio477511_PlaylistManager rather than straight from resource arrays. It survives
     * recreation through the saved state. It decides whether onStop saves the playlist, whether
     * onRestart reloads or re-expands it, and whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate on a fresh start that did not come from a notification. refreshList or
     * onServiceConnected, whichever first has both a playlist and a bound service, then plays
     * track 0 if the service is idle and clears the flag.
     */
    private boolean autoPlayFirst;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     *  View that displays the list of tracks in a playlist
     */
    protected RecyclerView recycler;

    /**
     *  Layout manager for the list view
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refreshItem menu item instance
     */
    private MenuItem refreshItem;

    /**
     * Tracks whether a refresh indicator should be shown in the refreshItem
     * menu item
     */
    private boolean refreshProgress;

    /**
     *  Flag indicating the refresh action should be shown
     */
    private boolean needRefresh;

    /**
     *  The current playlist being displayed in the activity
     */
    private Playlist currentPlaylist;

    /**
     *  Identifier used to look up the app name for the share text
     */
    int appInfoId = -1;

    /**
     *  To keep track of a ringtone type when needing to request a permission
     */
    private int pendingType = -1;

    /**
     *  To keep track of the position of a ringtone when needing to request a
     *  permission
     */
    private int pendingPosition = -1;

    /**
     *  Used to communicate with the AudioCacheService to cache files.
     */
    private AudioCacheService cacheService;

    /**
     * Tracks whether the cache service is connected
     */
    private boolean cacheBound;

    /**
     * Reads the repeat mode that setRepeatMode stores in the getPrefs file, defaulting to OFF when
     * nothing is stored. valueOf throws IllegalArgumentException if the stored name is not a
     * RepeatMode constant. The chain below (playlist, then service, then OFF) is used when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String repeatString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode. It returns the stored name, SEQUENTIAL
     * when nothing is stored, or the chain of playlist, service and SEQUENTIAL when no preferences
     * object is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String shuffleString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }

        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * This runnable updates the seek bar and current time from the audio
     * service and re-queues itself while playing
     */
    private Runnable progressRunnable = new Runnable()
    {
        // A position of -1 from the service shows 0:00 in the label. The chain ends by itself once
        // the service stops playing, because no further post is made. refreshPlayerState starts it
        // again.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     *  To communicate with the AudioService to play an audio track
     */
    private AudioService audioService;

    /**
     *  Tracks whether the audio service is connected
     */
    private boolean serviceBound = false;

    /**
     *  Tracks whether the audio service is in the process of connecting
     */
    private boolean serviceBinding = false;

    /**
     *  The visibility state of the blinking time indicator
     */
    private boolean blinkVisible = false;

    /**
     * Each tick flips the current time label between visible and invisible, and blinkVisible holds
     * the visibility the next tick applies. startBlink runs it while paused; stopBlink stops it
     * and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The seek bar within the music player controls
     */
    private SeekBar seekBar;

    /**
     * Player control view for the current time time label
     */
    private TextView currentTimeView;

    /**
     * Player control view for the total time time label
     */
    private TextView totalTimeView;

    /**
     * Player control view for the track title string
     */
    private TextView titleView;

    /**
     * Player control view for the play button
     */
    private ImageButton playButton;

    /**
     * Player control view for the pause button
     */
    private ImageButton pauseButton;

    /**
     * The type of player to use
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick taps on shuffle or repeat replace the text on
     * screen instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Tint for the transport controls, the time labels and the shuffle or repeat indicator when
     * that mode is on. applyToolbarColor recomputes it.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when the mode is off. applyToolbarColor derives
     * it from the toolbar theme's secondary text color, or copies activeColor when no toolbar
     * theme resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * shareMenuEnabled alone decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Connects the activity to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs when a bindService call from onStart or playTrack completes. It stores the service,
        // refreshes the controls and reconciles playlists. A service with an empty playlist is
        // given this one. When the service already plays this playlist, currentPlaylist becomes
        // the object the service returned and the adapter shows it. Then any pending auto play
        // request is consumed, and the mode icons are updated.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder, or the cast throws. The null checks below cover
            // a reference that yields null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Update the seek bar
            refreshPlayerState();

            // A service paused on this playlist gets the blinking time label, as the Paused
            // broadcast would have given it had this activity been registered at the time.
            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }

            if (currentPlaylist != null && audioService != null)
            {
                final Playlist playing = audioService.getPlaylist();
                if (playing == null || playing.size() == 0)
                {
                    // The service has no playlist, so give it this one
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSamePlaylist(playing))
                {
                    // The service is playing this playlist, so show its copy
                    currentPlaylist = playing;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playing);
                    }
                }

                // Start playing a track now if one was requested, and, as in refreshList, only when
                // the service is stopped or paused on another playlist
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                // Example: the activity was launched with AutoPlayTrack 3 while the service is
                // stopped, so track 3 starts and autoPlayTrack drops to -1. If the service was
                // busy with this playlist, the request is still consumed without playing, so a
                // later refreshList cannot start it.
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    if (idle)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons read the modes from preferences through the getters, so they reflect the
            // saved choice whether or not a playlist is shown.
            updateModeIcons();
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The cache service is told to loadAndMerge a common cache file and then switchFile to
        // this activity's own cache file. After that a new CacheSyncTask checks the list's cached
        // states against the files. Each new connection, such as after every onStart, starts a
        // fresh sync.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.switchFile("Audio477511_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio477511.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The pending cache request is dropped with the connection.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private CacheRequest cacheRequest;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the main thread. The track info code uses it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation, read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start, or -1
     * when there is none. refreshList or onServiceConnected consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     *  Listener to receive broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the results of Audio477511_PlaylistManager, which passes the playlist through
         * its static getPlaylist. LOADED and EXPANDED both install the new playlist with the saved
         * modes and hand it to the service when it was idle or on this list. NOT_LOADED falls back
         * to expanding the list. ERROR ends the refresh indicator only after a failed expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or is on the list shown until now. After the swap, the comparison would
                // be against the new list instead.
                boolean isPlayingPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // The saved preference modes override whatever modes the loaded file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio477511_PlaylistManager.getPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Syncing before the list is drawn keeps the service's current track selected
                    // in the new list and copies the service's player state into it.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    // Overwrite previous list file with this list
                    savePlaylist();

                    // Only a service that was idle or on this playlist is switched to the new
                    // list, so playback of another playlist is left alone.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load a saved list, the list is built again by
                // expansion, and expandPlaylist also asks the manager to save the result.
                expandPlaylist();
            }
            else if ("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same capture-then-install steps as PLAYLIST_LOADED. No save is started here,
                // because expandPlaylist already asked the manager to save after expanding.
                boolean isPlayingPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio477511_PlaylistManager.getPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the refresh indicator started by expandPlaylist or onCreate, whether or not
                // a playlist came back.
                stopRefresh();
            }
            else if ("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only a failed expansion ends the refresh indicator; load and save errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One private preference file, opened by name, that holds the shuffle and repeat modes. The
     * list position and player state live instead in getPreferences, the per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.ixtavio.pro.draggonballzringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is bound, a playlist is shown and isSamePlaylist matches the two.
     * Most control updates are gated on this, so playback of another playlist does not show up
     * here.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the share text for one item. It starts with the title, then adds album, artist and
     * year in parentheses, joined by commas and skipping empty parts, then the uri when hasUrl is
     * true. Without a title only the uri is used. Example: title "Intro", album "Live", artist
     * "Band" and no year give "Intro (Live, Band)", which goes into the listening_to string. A
     * null item, or one with neither title nor uri, formats listening_to with an empty string.
     */
    private String getListeningText(AudioItem audioItem)
    {
        // Get track string
        String listeningTo = "";
        if (audioItem != null)
        {
            final String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                final boolean knownAlbum = album != null && album.length() > 0;
                final boolean knownArtist = artist != null && artist.length() > 0;
                final boolean knownYear = year != null && year.length() > 0;

                listeningTo = title;
                if (knownAlbum || knownArtist || knownYear)
                {
                    listeningTo = title + " (";
                    if (knownAlbum)
                    {
                        listeningTo += album;
                        if (knownArtist)
                        {
                            listeningTo += ", " + artist;
                        }
                        if (knownYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (knownArtist)
                    {
                        listeningTo += artist;
                        if (knownYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (knownYear)
                    {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }

                // The uri follows the title part after a single space, only for items whose hasUrl
                // is true.
                if (audioItem.hasUrl())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            }
            else if (audioItem.uri != null &&
                    audioItem.uri.length() > 0)
            {
                listeningTo = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Derives two tints from a color and applies them to the player controls. Color.WHITE means
     * take the text color of the toolbar theme, and activeColor keeps its previous value when no
     * toolbar theme resolves; any other color is used as given. inactiveColor is the theme's
     * secondary text color for that active color, or equals activeColor when no theme resolves.
     * Shuffle and repeat get the inactive tint here, and updateShuffleIcon and updateRepeatIcon
     * later set them per mode.
     */
    private void applyToolbarColor(int color)
    {
        if (color == Color.WHITE)
        {
            final int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
                    activeColor);
        }

        // Views are looked up on each call rather than taken from the cached fields, so the tint
        // reaches them even after onStop has set those fields to null.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Points the recycler at the current playlist, creating the adapter on first use and swapping
     * its playlist afterwards. It then scrolls to the row saved by saveListPosition and consumes a
     * pending auto play request. Without a recycler it does nothing.
     */
    private void refreshList()
    {
        if (this.recycler == null)
        {
            return;
        }

        if (this.recycler.getAdapter() == null)
        {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio477511));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }

        // Scroll back to previous position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The row comes from getPreferences, the per-activity file written by
            // saveListPosition, and defaults to the first row.
            int listIndex = prefs.getInt(LIST_POSITION, 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play needs both a playlist and a bound service. Until the service is bound,
        // autoPlayTrack and autoPlayFirst stay set so onServiceConnected can act on them.
        if (currentPlaylist != null &&
                this.audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean isPlayingPlaylist =
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on another playlist,
                // so a launch never interrupts playback of this list. Example: the service is
                // paused on this playlist, so nothing plays, but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                final boolean isPlayingPlaylist =
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No request is pending, so there is nothing to clear.
                return;
            }

            // Reached after either request, whether or not a track started, so a first-track
            // request is used at most once.
            autoPlayFirst = false;
        }
    }

    /**
     * This is the listener that is called when an item in the list is clicked.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0 )
        {
            return;
        }

        // playTrack moves the selection even when the service is not bound, so the highlighted row
        // follows the tap in either case.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action. The group id encodes the action and the item id carries
     * the row position, and onContextItemSelected reads both back the same way. Menu.FIRST is
     * ringtone, +1 notification sound, +2 alarm sound, +3 share and +5 track info. An invalid
     * position gets no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            final AudioItem musicFile = currentPlaylist.getItem(position);
            if (musicFile != null)
            {
                // Set the title of the track in the context menu
                menu.setHeaderTitle(musicFile.title);
                // Track info is offered only when the item itself was found; otherwise the header
                // falls back to the generic menu title.
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, so devices reporting PHONE_TYPE_NONE do
            // not offer it.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id holding the
     * playlist position. Ringtone, notification and alarm pass type codes 1, 2 and 3 on, and those
     * codes later serve as permission request codes. Groups 11 to 19 handle cache and playback
     * actions by number. Unmatched groups go to the superclass, and every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId())
        {
            case Menu.FIRST:
                if (ringtoneEnabled)
                {
                    // Permission to write system settings is checked first. Without it,
                    // requestWriteSettings stores the type and position and offers the system
                    // settings screen, and onActivityResult resumes from there.
                    if (canWriteSettings())
                    {
                        setAsWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case Menu.FIRST + 1:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case Menu.FIRST + 2:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case Menu.FIRST + 3:
                if (shareEnabled)
                {
                    if (this.currentPlaylist != null)
                    {
                        final AudioItem audioItem = this.currentPlaylist.getItem(index);
                        if (audioItem != null)
                        {
                            String listeningTo = getListeningText(audioItem);

                            // When the formatted text is empty, the app label found through
                            // AppInfo takes the place of the track.
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, appInfoId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case Menu.FIRST + 5:
                // Show track info
                if (currentPlaylist != null)
                {
                    final AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        // gettingTrackInfo names the item to fetch. showDialog(3) shows the
                        // progress dialog, and its onPrepareDialog starts the fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download the track, then play it
            case 11:
                if (currentPlaylist != null)
                {
                    final AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent keeps them apart, since
                        // PendingIntent matching takes the request code into account, so one
                        // download's play request does not replace another's.
                        final int notificationId = IdGenerator.next();

                        // This is the intent to launch the AudioService to
                        // play the audio after it is downloaded
                        final Playlist playlist = currentPlaylist;
                        final String title = audioItem.title;
                        // When the download ends, this intent asks AudioService to play the track
                        // at this index. The playlist id, manager prefix and title let the service
                        // find and label the track.
                        final Intent playIntent =
                                new Intent(INTENT_AUDIO_PLAY,
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio477511_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TITLE", title);
                        }

                        // The service also receives a PendingIntent that makes the playlist
                        // manager load PLAYLIST_FILE, created with its own fresh request code.
                        final Intent loadIntent =
                                Audio477511_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILE);
                        playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this, notificationId, playIntent, 0);
                        // A bound cache service starts the download directly with the play
                        // request. Otherwise the cache service is started with a DOWNLOAD intent
                        // carrying the uri, AUTOPLAY true and the same PendingIntent.
                        if (pendingIntent != null)
                        {
                            // Try to use the cache service
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                final Intent cacheIntent =
                                        new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Add track to cache
            case 12:
                // Caches the track without playing it. The checks match case 11, and the unbound
                // path sends DOWNLOAD with AUTOPLAY false and no play intent.
                if (currentPlaylist != null)
                {
                    final AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream())
                    {
                        // If the cache service has been started, use it to start the
                        // download in the background
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            // Otherwise, launch the service to start the download
                            final Intent cacheIntent =
                                    new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling a download needs a bound cache service; without one nothing happens.
                if (currentPlaylist != null && cacheService != null)
                {
                    final AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both codes start playback of the track at this position, as a row tap does.
            case 14:
            case 15:
                // Start playback
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause the current track
            case 16:
                // Pause and stop act only on the row the service is playing, which requires the
                // same playlist and that the row is the current index; any other row is ignored.
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(pauseIntent);
                }
                break;

            // Stop the current track
            case 17:
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(stopIntent);
                }
                break;

            // Rewind the track to the start
            case 18:
                // Rewinding the row being played seeks the service to 0 and resets the cache
                // service's saved progress for it. Any other row only has its saved progress
                // reset, which needs the cache service. The list is redrawn only when something
                // was reset.
                if (audioService != null && currentPlaylist != null)
                {
                    boolean reset = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(currentPlaylist.getUri(index), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(currentPlaylist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete track from cache
            case 19:
                // Deletes the cached file through the bound cache service, or starts that service
                // with a DELETE intent carrying the uri when it is not bound.
                if (currentPlaylist != null)
                {
                    final AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            // Otherwise, launch the service to delete the file
                            final Intent cacheIntent =
                                    new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     *  Handles the player control buttons
     * @param v the view
     */
    @Override
    public void onClick(View v)
    {
        // Routes player control clicks by view id; a null view is ignored.
        if (v == null)
        {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play)
        {
            // Play hands the shown playlist to the service before starting it, so the service
            // plays this list from its current index, or from 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;

                final Intent intent =
                        new Intent(this.audioService.getPlayAction(),
                                null,
                                this,
                                this.audioService.getClass());

                intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);

                this.startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this playlist, prev and next go to the service. Otherwise only
            // the local selection moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist())
            {
                final Intent intent =
                        new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // There is no playlist loaded, so there is nothing to do
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                final Intent intent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // There is no playlist loaded, so there is nothing to do
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences,
            // and shows a toast naming the new state.
            final Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            final Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio477511_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns "audio_event": the lower-cased type name followed by "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list and restores the track info and refresh state from a saved
     * bundle. It then gets a playlist in one of two ways. An expandable list is requested from
     * Audio477511_PlaylistManager, and its broadcast later installs it. Any other list is built at
     * once from resource arrays. If the manager is already loading or expanding, no new request is
     * made and only the refresh indicator is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477511_activity_title);

        // The music controls are inflated from a ViewStub into the layout, and a null inflate
        // result hides the stub.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPause switches their visibility; the
        // other buttons only need the click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since it is used here without a null check.
        this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        if (this.appInfoId == -1)
        {
            this.appInfoId = AppInfo.getThemeColor(this);
        }

        // Set when a track info fetch was under way, so the playlist load below uses a max age of
        // 0 instead of one day.
        boolean gettingInfo = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState; changing one side
            // alone loses that value after recreation.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null)
            {
                gettingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title shown is put back at once, before the service reconnects and
            // refreshPlayerState runs.
            statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isNotificationLaunch = false;
        final Intent intent = this.getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the
            // launch request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isNotificationLaunch = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and launches flagged fromNotification get no first-track auto play.
        this.autoPlayFirst = savedInstanceState == null && !isNotificationLaunch;

        // A new request is made only while the manager is neither loading nor expanding, so
        // recreation during a load does not start a second one.
        if (!Audio477511_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio477511_track_types,
                    R.array.Audio477511_track_files);
            if (this.playlistExpandable)
            {
                this.needRefresh = true;
                // maxAge goes to the manager's LOAD intent as its MAX_AGE_MILLISECS extra: 0 when
                // track info is shown or being fetched, otherwise DateUtils.DAY_IN_MILLIS.
                final long maxAge = this.showingTrackInfo || gettingInfo ?
                        0 : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAge);
            }
            else
            {
                // The fixed list is built synchronously from the file, title, description and type
                // arrays with the saved modes, so refreshList can show it right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio477511/playlist_908171_714185_477511";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio477511_track_files,
                        R.array.Audio477511_track_titles,
                        R.array.Audio477511_track_descriptions,
                        R.array.Audio477511_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerName = this.getClass().getName();

                this.currentPlaylist = tracks.build();

                this.refreshList();
            }
        }
        else
        {
            // While the manager is busy, expandability is computed only on a fresh start; after
            // recreation it came from the bundle.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio477511_track_types,
                        R.array.Audio477511_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio477511_PlaylistManager.isExpanding(this))
            {
                this.startRefresh();
            }
        }

        // Make the volume button changes affect the music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad banner
        AdManager.loadInto(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // Color.WHITE makes applyToolbarColor take its tints from the toolbar theme until
        // onToolbarSwatchReady supplies a primary color.
        this.applyToolbarColor(Color.WHITE);
    }

    /**
     * Writes the track info fields, refresh flags, expandability and title under the keys onCreate
     * reads. The dialog's scroll offset is read from its scroll view and saved only while the info
     * dialog is showing. gettingTrackInfo is saved only when a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info task and drops the item and service references; the services
     * themselves are unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Create the options menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its share icon when shareMenuEnabled is set, and
        // removed from the menu otherwise.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, which onCreate ties to expandable
        // playlists. If startRefresh ran before the menu existed, refreshProgress is still true
        // and the indicator starts now.
        if (needRefresh)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress)
            {
                this.startRefresh();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes
     * are checked; any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem modeItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Show the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the options menu item selection
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here return true without reaching the superclass. Repeat items need a
        // loaded playlist. Shuffle items pass a null message, so no toast shows, and still go on
        // to the superclass.
        boolean handled = false;

        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        String message = null;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Go to current track shows only a toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;

            case R.id.refresh:
                // Save the current list position
                saveListPosition();
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when PLAYLIST_EXPANDED installs the new list.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                String listeningTo = "";

                // Share prefers what the service is playing: its title, unless that is the
                // no-track text, followed by the current item's uri when hasUrl is true. Without a
                // service track, the shown playlist's current item is used, and otherwise the app
                // label.
                if (audioService != null && audioService.hasTrack())
                {
                    final String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1)
                {
                    listeningTo = getListeningText(currentPlaylist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getLabel(this, appInfoId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
            }
            break;

            default:
                break;
        }

        if (handled)
        {
            return true;
        }

        if (super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /**
     * Applies sound type 1, 2 or 3 to the item at position once WRITE_EXTERNAL_STORAGE is granted.
     * The type and position are stored first so that a permission request can resume with them.
     * The type doubles as the request code, and onRequestPermissionsResult maps it back to a
     * RingtoneManager type. When a rationale is due, a confirm dialog comes first, and cancelling
     * it clears the stored pair.
     */
    private void setAsWithPermission(int type, int position)
    {
        // Save the pending operation so it can be resumed once permission
        // is granted
        this.pendingType = type;
        this.pendingPosition = position;

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user before requesting the permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingType serves as the request code, so the result
                                // callback knows which sound type to apply.
                                ActivityCompat.requestPermissions(Audio477511.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }

        // Maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other type only
        // clears the pending pair.
        switch (type)
        {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reset the pending operation
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: mounted
     * external storage, a playlist, a valid item, an item that is not a live stream, and a phone
     * radio when the type is ringtone. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type. Its result broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem curItem = null;
            if (currentPlaylist != null)
            {
                if (currentPlaylist.isValidIndex(position))
                {
                    curItem = currentPlaylist.getItem(position);
                }
                if (curItem != null)
                {
                    if (curItem.source.isLiveStream())
                    {
                        // getTypeLabel names the sound type in the message and throws for any
                        // value outside the three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_ITEM", curItem);
                        intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False only for PHONE_TYPE_NONE; any other phone type, or a missing TelephonyManager, counts
     * as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean telephonyEnabled = true;
        // Ignore requests to set ringtone settings on WiFi-only devices.
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            switch (telephonyManager.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    telephonyEnabled = false;
                    break;

                default:
                    break;
            }
        }

        return telephonyEnabled;
    }

    /**
     * Writes to the per-activity preferences, with a synchronous commit, the first fully visible
     * row and the playlist's player state and current index. Example: when rows 3 onward are fully
     * visible, 3 is stored; -1, returned when no row is fully visible, is stored as 0. Nothing is
     * written without a layout manager.
     */
    private void saveListPosition()
    {
        // Save the list position
        int listIndex = 0;

        if (this.layoutManager != null)
        {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt(LIST_POSITION, listIndex);

                    // Save the player state in case the app is restarted
                    if (currentPlaylist != null)
                    {
                        prefsEditor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * This is called when we are no longer visible. At this point we
     * store the current scroll position of the list so we can return to
     * the same position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();

        this.configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     *  Expand or load the playlist again when the activity is restarted
     */
    @Override
    protected void onRestart()
    {
        // Brings an expandable list up to date after a restart. A last manager status of EXPANDED
        // expands again, SAVED reloads the file with a one-day max age, and any other status
        // leaves the list as it is.
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.resume();

            final PlaylistStatus status = Audio477511_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long maxFileAge = DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxFileAge);
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Reverses onStart. It saves an expandable playlist unless the manager is already saving
        // or expanding, cancels the cache sync, unbinds both services and unregisters all four
        // receivers, setting each to null so onStart creates them again. titleView and seekBar are
        // dropped so they are looked up afresh, and the refresh indicator is collapsed.
        super.onStop();

        // Save the current playlist
        if (this.playlistExpandable && !Audio477511_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding happens only after a bind, connected or not, since unbinding a connection
            // that is not registered throws IllegalArgumentException. Both flags are reset so
            // onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Request code 50 is the one requestWriteSettings uses. If the setting was granted,
            // the stored action resumes through setAsWithPermission, which may still ask for
            // storage permission; otherwise the pending pair is cleared.
            if (canWriteSettings())
            {
                if (this.pendingType != -1 && this.pendingPosition != -1)
                {
                    this.setAsWithPermission(this.pendingType, this.pendingPosition);
                }
            }
            else
            {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types set by setAsWithPermission; when granted,
        // the matching RingtoneManager type is applied to pendingPosition. A denial shows nothing.
        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending operation
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int primaryColor)
    {
        // A swatch other than opaque white becomes the background of the music controls. The tints
        // then follow primaryColor, and a white primaryColor makes applyToolbarColor fall back to
        // the toolbar theme.
        if (toolbarSwatchColor != 0xFFFFFFFF)
        {
            this.toolbarColor = toolbarSwatchColor;

            LinearLayout musicFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (musicFrame != null)
            {
                musicFrame.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the last title is saved with the
     * instance state and can be compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back presses
     * and outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml, including the first call when
     * lastBadHtml is null.
     */
    private boolean isNewHtml(String html)
    {
        return  (html != null && !html.equals(this.lastBadHtml));
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCacheFilePath
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise. isPlaying
     * counts only when the service plays this playlist, so playback of another playlist shows the
     * play button here.
     */
    private void updatePlayPause(boolean isPlaying)
    {
        final boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL restores the shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            int filter;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = inactiveColor;
                    break;

                case SHUFFLE:
                    filter = activeColor;
                    break;

                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(filter,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the repeat drawable, and both end with the active tint applied by
     * the final SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int filter;

            switch (repeatMode)
            {
                case OFF:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filter = activeColor;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filter = activeColor;
                    break;

                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(filter,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the seek bar, times, title and play or pause button in line with the service. With no
     * service, or another playlist playing, it resets everything to zero and the no-track title
     * and redraws the list. Otherwise it sets the seek range to the track duration, takes the
     * title from the service only when none is shown yet, schedules progressRunnable while playing
     * and attaches a seek listener. It returns at once when the layout has no seek bar.
     */
    private void refreshPlayerState()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
        {
            return;
        }

        if (audioService == null || !this.isPlayingPlaylist())
        {
            // The service is not playing this playlist, so fully reset the UI
            this.seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        this.seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            this.seekBar.setMax(audioService.getDuration());
            // The service title replaces only a missing title or the no-track text, so an error
            // message or live text already on screen stays.
            if (this.titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getTitle());
            }

            // A -1 from getPosition or getDuration shows as 0:00, with the bar at 0.
            final int position = audioService.getPosition();
            String currentTimeText;
            if (position != -1)
            {
                this.seekBar.setProgress(position);
                currentTimeText = TimeFormat.format(position);
            }
            else
            {
                this.seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTime(currentTimeText);

            final int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

            // Resume regular progress updates while playing
            if (audioService.isPlaying())
            {
                // This starts the one-second chain that progressRunnable then keeps alive for as
                // long as the service plays.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else
        {
            this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Receives any time position update when the user grabs the seek bar thumb
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags count; progress set from code also reaches this listener, but
                // with fromUser false, and is ignored. The seek goes to the service only when it
                // plays this playlist, but the time label follows the thumb either way.
                if (fromUser && audioService != null)
                {
                    if (isPlayingPlaylist())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPause(audioService.isPlaying());
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, shuffling each on
     * SHUFFLE. It then updates the icon, saves the mode name under PLAYLIST_MODE and shows message
     * when one is given. The service list is shuffled only when there is no shown list or its
     * order differs from the shown one. So when the local shuffle has already reordered a list the
     * service holds, it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (currentPlaylist != null ? !serviceList.hasSameOrder(currentPlaylist) : true)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the shown playlist, updates the icon and saves the mode
     * name under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Selects index in the shown playlist. When the adapter has an item at that index and a
     * service reference is held, it hands the playlist to the service and sends a play intent for
     * that index. With no service reference, only the selection changes.
     */
    private void playTrack(int index)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(index);
        }

        // Start the service by telling it to play the selected track
        final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        final AudioItem audioItem = adapter != null ?
                adapter.getItem(index) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", index);
            startService(intent);

            // Invalidate the cached titleView so it is queried again
            this.titleView = null;

            // When the bound flag is off although a reference is held, as after
            // onServiceDisconnected, the play intent is used to bind again. Otherwise the controls
            // are refreshed at once.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerState();
            }
        }
    }

    /**
     *  Hands the given playlist to the audio service, keeping the track the
     *  service is playing selected when it is the same playlist
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Nothing happens without a service or a playlist. When the service holds a different
        // playlist object, isSamePlaylist must match it to this one, or the method returns without
        // handing anything over. The service's current item is then found in the new list. Its own
        // index is used when that slot still holds the item; otherwise the item's index, and then
        // the index of its uri. Example: the service plays an item at index 4 of its copy and the
        // new list has it at 2, so 2 is selected.
        if (audioService != null && playlist != null)
        {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.verify();

                if (!audioPlaylist.equals(currentPlaylist))
                {
                    if (!audioPlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentIndex = playlist.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // Set the currently selected item
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied even when both are the same object, so
                // saveListPosition later stores the service's state.
                playlist.playerState = audioService.getState();
            }

            // A service with no playlist is also given this one, with startIndex 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Collapses the refresh item's action view and clears any pending request recorded by
     * startRefresh.
     */
    private void stopRefresh()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshProgress = false;
    }

    /**
     * Shows the refresh indicator by expanding the refresh item's action view. Before the menu
     * exists, refreshProgress records the request, and onCreateOptionsMenu starts the indicator
     * later.
     */
    private void startRefresh()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshProgress = false;
        }
        else
        {
            this.refreshProgress = true;
        }
    }

    /**
     * The playlist is handed to the manager through its static setPlaylist before the SAVE intent
     * starts it, so the manager already has the list when it handles SAVE and writes
     * PLAYLIST_FILE.
     */
    private void savePlaylist()
    {
        final Intent intent =
                new Intent("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.action.SAVE",
                        null, this, Audio477511_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio477511_PlaylistManager.setPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to read PLAYLIST_FILE with the given max age. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        final Intent intent =
                new Intent("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.action.LOAD",
                        null, this, Audio477511_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager a playlist built with the same key, source, saved modes and owner as
     * onCreate uses. It then starts EXPAND with the resource array ids that fill it and
     * SAVE_AFTER_EXPANDING set, so the result is also written to PLAYLIST_FILE. The refresh
     * indicator runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent =
                new Intent("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio477511_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio477511/playlist_908171_714185_477511";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerName = this.getClass().getName();

        Audio477511_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477511_track_files);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477511_track_titles);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477511_track_descriptions);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477511_track_types);

        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        this.startRefresh();
    }

    /**
     * From API level M onward, writing system settings needs Settings.System.canWrite; earlier
     * levels have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     * Cancel, back or an outside tap clears the pending pair.
     */
    private void requestWriteSettings(int type, int position)
    {
        // Save the pending operation so it can be resumed once the user
        // grants the setting
        this.pendingType = type;
        this.pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the Android system settings screen where the
                        // user can grant the requested setting
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixtavio.pro.draggonballzringtones"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                }

            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int typeRes;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeRes);
    }

    /**
     *  Stores the track info shown by the track info dialog
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
    {
        // Turns fetched info into the strings onPrepareDialog shows. Real info is detected by
        // identity against TrackInfo2.empty(). With it, the title gets the stream name after a
        // blank line when there is one, and trackInfoShoutcast lists online status, current and
        // unique listeners, peak, maximum and bitrate, one per line. Without it only the title is
        // set. Artist, album and year are blanked here, so those sections stay hidden; the
        // description comes from the item.
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getStreamName().length() > 0 ?
                    audioItem.title + lineSeparator + lineSeparator + trackInfo.getStreamName() :
                    audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate)).toString();
        }
        else
        {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     *  Replaces the progress dialog with the track info dialog
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // The task and item are cleared at once, so a later cancel of the progress dialog no
        // longer reaches a finished task. The dialog work is posted to handler so it runs on the
        // main thread, and the order matters: the progress dialog is removed, the info filled in
        // and the scroll reset before the info dialog is shown.
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Listener to receive broadcasts from the {@link SetRingtoneService} */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Id 2 is the track info dialog. Each creation inflates a new info view and keeps it in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel end
     * showingTrackInfo. Id 3 is the indeterminate progress dialog shown during a fetch, and
     * cancelling it cancels the task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Track info
            case 2:
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Once showTrackInfo has cleared trackInfoTask, cancelling here does
                        // nothing, since the dialog is removed there instead.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the info view from the stored
     * strings, showing each heading, divider and text only when its text is non-empty. For id 3 it
     * starts the fetch for gettingTrackInfo, choosing a stream, asset or remote reader by the kind
     * of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out, so it is measured against the filled
                            // content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.gettingTrackInfo;

            if (item != null)
            {
                // Live stream info is fetched only when the URI differs from lastBadHtml. Otherwise
                // empty info is shown at once.
                if (item.source.isLiveStream())
                {
                    // Example: a first request for a stream uri, with lastBadHtml null, counts as
                    // new, so a Downloader fetches it. A uri equal to lastBadHtml shows empty info
                    // at once.
                    if (isNewHtml(item.uri))
                    {
                        this.gettingTrackInfo = item;
                        Downloader.DownloadListener callback = new Audio477511_TrackInfoDownloadListener(this, item);
                        Downloader streamInfoTask = new Downloader(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.gettingTrackInfo = item;
                TrackInfoCallback callback = new Audio477511_TrackInfoLoadedCallback(this, item);
                // Assets are opened relative to the playlist's folder when one is set: folder
                // "tones" and uri "a.mp3" open "tones/a.mp3". openFd throws IOException for a
                // missing asset.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try
                    {
                        String url = item.uri;

                        final String directory = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (directory != null && !"".equals(directory))
                        {
                            url = directory + "/" + url;
                        }

                        assetInfoTask.execute(getAssets().openFd(url));
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the pending fetch and posts the dialog with the
                        // title and description only.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new Audio477511_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read by RemoteInfoTask from
                // their uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                return;
            }

            // With no item to fetch, an error runnable is posted instead, so the progress dialog
            // does not stay up.
            if (this.handler != null)
            {
                this.handler.post(new Audio477511_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Binds the audio and cache services unless already bound or binding, registers the four local
     * receivers unless already registered, and refreshes the controls. onStop undoes every binding
     * and registration, so they are live only between onStart and onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind twice, and onStop unbinds even when no connection arrived.
            serviceBinding = true;

            // The START action binds with player type 0, the same value the play intents carry.
            Intent intent =
                    new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // TRACK_CHANGED is in the filter alongside the state, text, position and error
            // broadcasts that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.createBroadcastFilter());
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the seek bar
        refreshPlayerState();
    }
}

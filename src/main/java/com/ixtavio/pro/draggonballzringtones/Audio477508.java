/*
 * Shows a playlist of audio tracks with a player bar and lets the user play them, set one as
 * ringtone, notification or alarm sound, share it, manage its cached download, or view its track
 * info. The activity binds to the audio playback service and the cache service in onStart and
 * unbinds in onStop, while local broadcast receivers registered in that same window keep the seek
 * bar, title and list in step with playback. The playlist is either built straight from resource
 * arrays or loaded and expanded by the playlist manager service, and each new playlist is handed
 * to the audio service through syncToService. The fields playlist, audioService and cacheService
 * are shared by the click handlers, the receivers and the background cache sync task, so many
 * paths check them for null first.
 */
package com.ixtavio.pro.draggonballzringtones;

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
 * The class is its own click listener for the control buttons and its own item click and context
 * menu listener, which is why refreshAdapter passes this three times to the PlaylistAdapter
 * constructor.
 */
@SuppressWarnings("unused")
public class Audio477508 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ItemContextListener {

    /**
     * Every show*Item flag and showShareAction copies this static value when an instance is built,
     * so changing it alters which menu and context menu entries later instances offer, not ones
     * already created.
     */
    private static boolean enabled = true;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AppInfo, and the share paths
     * pass it to AppInfo.getLabel when they fall back to the app label.
     */
    int themeColor = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track it targets, kept while
     * a permission dialog or the system write-settings screen is open. Both are -1 when nothing is
     * pending and go back to -1 after every grant, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the player bar, replaced by applyThemeColors; the secondary colour marks
     * the shuffle and repeat indicators when their mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true once the audio connection reports in, serviceBinding from the
     * bindService call until onStop; onStart checks both so it does not bind a second time while a
     * bind is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneItem = enabled;
    private boolean showNotificationItem = enabled;
    private boolean showAlarmItem = enabled;
    private boolean showShareItem = enabled;
    private boolean showShareAction = enabled;
    private boolean cacheBound;
    /**
     * Flipped on each blinker tick; the tick shows the current-time text when it is true and hides
     * it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so runnables
     * posted from lookup callbacks run there and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once, by
     * onServiceConnected or refreshAdapter, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Texts for the track info dialog; showTrackInfo fills them, onPrepareDialog shows them, and
     * they survive recreation through the TrackInfo* keys of the saved state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info lookup is running; set by the context menu choice, cleared by
     * showTrackInfo or a cancel, and saved under GettingTrackInfo so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's description, read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog; showTrackInfo resets it to 0.
     */
    int scrollY;
    boolean showingTrackInfo;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream uri by isNewHtml; volatile, so a write made on any thread is seen
     * by the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last text passed to setTrackTitleText, kept even when the title view is missing;
     * refreshPlayerUi and the receivers compare it with the no_track string to decide whether to
     * overwrite it.
     */
    private String statusText;
    /**
     * True when the track resources must be expanded by the playlist manager; the playlist is then
     * loaded, refreshed and saved through that service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it makes the first
     * track start once a service and playlist meet and the service is idle, and is then cleared.
     */
    private boolean autoStartPending;
    /**
     * Set true when a configuration-change instance is retained, false again in onPause.
     */
    private boolean activityRetained;
    private View infoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu refresh item, null until the menu is built or when the item was removed;
     * refreshSpinning records that the spinner was asked for before the item existed, and
     * needsRefresh decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needsRefresh;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache sync task started on each cache-service connection and cancelled in onStop.
     */
    CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The activity's playlist; onServiceConnected swaps in the service's instance when both
     * describe the same playlist, so both then share one object.
     */
    private Playlist playlist;
    private CacheRequest helper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection for the audio service; on connect it adopts or hands over the playlist, runs any
     * pending autoplay and redraws the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Get the service instance from the binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The service reference is set first, so this refresh can read position, duration and
            // title from it.
            refreshPlayerUi();

            // A track already paused on this playlist restarts the blinking time text that a live
            // Paused broadcast would have started.
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {

                if(blinker != null) {

                    blinker.start();

                }

            }

            // DEBUG_COMMENT: get playlist from AudioService.class
            Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();

            // DEBUG_COMMENT: playlist from AudioActivity.class.
            if(playlist != null && audioService != null) {

                // DEBUG_COMMENT: check if playlist in AudioService.class is null or empty.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {

                    // DEBUG_COMMENT: update playlist in audioService
                    audioService.setPlaylist(playlist);
                    // Start index 0 with autoplay off makes the handover only install the list;
                    // nothing starts playing here.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {

                    // DEBUG_COMMENT: if playlist in AudioActivity equal to playlist in AudioService.
                    if(playlist.isSamePlaylist(servicePlaylist)) {

                        // DEBUG_COMMENT: take over the playlist from AudioService.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is rebound to the service's instance so rows reflect its
                        // current index and player state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {

                            adapter.setPlaylist(servicePlaylist);

                        }
                    }
                }

                // A track starts only when the service is stopped or paused on another playlist,
                // as in refreshList.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                // DEBUG_COMMENT: check if has index number.
                if(autoPlayTrack >= 0) {

                    // DEBUG_COMMENT: play audio from playlist with index.
                    if(idle)
                        playTrackAt(autoPlayTrack);

                    // DEBUG_COMMENT: clear the pending track index.
                    autoPlayTrack = -1;

                    // DEBUG_COMMENT: set autoStartPending to false.
                    autoStartPending = false;

                }
                else if(autoStartPending) {

                    // DEBUG_COMMENT: play audio from playlist with index 0.
                    if(idle)
                        playTrackAt(0);

                    // DEBUG_COMMENT: set autoStartPending to false.
                    autoStartPending = false;

                }
            }

            // Icons are redrawn from the saved modes because the service may hold a list built
            // with other modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only serviceBound is cleared; serviceBinding stays true, so onStart will not bind
            // again and onStop still unbinds.
            serviceBound = false;

        }
    };

    /**
     * Connection for the cache service; loadAndMerge on the shared file runs before switchFile to
     * this activity's own file, and the sync task starts only after both.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.switchFile("Audio477508_cache.dat");
            // owner is set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio477508.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The helper is dropped along with the connection.
            helper = null;
        }
    };

    /**
     * Blinks the current-time text while a track is paused: each run flips its visibility. start
     * is called on Paused, and stopBlink stops it and makes the text visible again.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if(currentTimeView != null) {
                        if(blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = ! blinkVisible;
                    }
                }
            }
    );

    /**
     * Polls the service position once a second while playing; it re-posts itself only while
     * isPlaying is true, so the loop ends by itself on pause or stop. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null) {
                return;
            }
            if(seekBar != null) {
                int position;

                position = audioService.getPosition();

                // -1 means the service has no position; the text then shows 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then in parentheses whichever of artist, album
     * and year are non-empty, comma separated, then a space and the uri when the item has a url.
     * An item with no title uses its uri alone. Example: title "Intro", artist "Band", album
     * "Live" and no year give "Intro (Band, Live)". The result always goes through the
     * listening_to format, even when the text inside is empty.
     */
    private String describeItem(AudioItem item) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String text = "";

        if(item != null) {
            String itemTitle = item.title;

            if(itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                hasArtist = (itemArtist != null && itemArtist.length() > 0);
                hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                hasYear = (itemYear != null && itemYear.length() > 0);

                // With none of the three fields the title stands alone without parentheses; with
                // only an album it is "title (album)".
                if(hasArtist || hasAlbum || hasYear) {
                    text = itemTitle + " (";

                    if(hasArtist) {
                        text = text + itemArtist;

                        if(hasAlbum) {
                            text = text + ", " + itemAlbum;
                        }

                        if(hasYear) {
                            text = text + ", " + itemYear;
                        }
                    }
                    else if(hasAlbum) {
                        text = text + itemAlbum;

                        if(hasYear) {
                            text = text + ", " + itemYear;
                        }
                    }
                    else if(hasYear) {
                        text = text + itemYear;
                    }

                    text = text + ")";
                }
                else {
                    text = itemTitle;
                }

                // The uri is appended only for items with a url, after a space when any text
                // precedes it.
                if(item.hasUrl()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            }
            else {
                String itemUri = item.uri;

                if(itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a sound request once storage write permission is held: request code 1, 2 or 3 maps to
     * ringtone, notification or alarm. Without the permission it either explains first through a
     * confirm dialog or asks the system at once; the answer arrives in onRequestPermissionsResult
     * with the same code, which reads the track from pendingTrackIndex.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The field is read because this listener runs later, after
                                    // the method has returned.
                                    ActivityCompat.requestPermissions(Audio477508.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel or any other button drops the pending request.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Any other code does nothing here but still clears the pending request below.
            switch(requestCode) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis.
    private void loadPlaylist(long maxAgeMillis) {
        // Load, save and expand all name the same JSON file, so they share one stored playlist;
        // the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.action.LOAD", null, this, Audio477508_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477508_playlist.json");
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a lookup result, possibly from a background callback, and shows it. The task and
     * item are cleared at once so a saved state no longer claims a lookup is running; the dialog
     * work is posted to the main-thread handler, which removes progress dialog 3 and shows info
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info2) {

        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            String text = "";
                            String newline = System.getProperty("line.separator");

                            // DEBUG_COMMENT: get data for displaying to dialog.
                            if(info2 != null && info2 != TrackInfo2.empty()) {

                                // TrackInfo2.empty() is compared by reference and counts as no
                                // data, as does null.
                                text = info2.getStreamName();
                                // For item title "Song" and stream name "Radio One" this gives
                                // "Song", a blank line, then "Radio One"; an empty stream name
                                // leaves only the title.
                                trackTitle = (text.length() > 0) ? (item.title + newline + newline + text) : (item.title);

                                // A nonzero online value selects the online status string; the
                                // listener, peak, maximum and bitrate lines follow, each on its
                                // own line.
                                text = getString(info2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                // ShoutCast stream details.
                                text = text +
                                        newline + getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) +
                                        newline + getString(R.string.metadata_peak_listeners, info2.peakListeners) +
                                        newline + getString(R.string.metadata_max_listeners, info2.maxListeners) +
                                        newline + getString(R.string.metadata_bitrate, info2.bitrate);
                            }
                            else {
                                trackTitle = item.title;
                                text = "";
                            }

                            trackShoutcast = text;
                            // Artist, album and year are blanked so onPrepareDialog hides those
                            // rows; only title, stream data and description appear.
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            scrollY = 0;

                            // DEBUG_COMMENT: mark the track info dialog as showing.
                            showingTrackInfo = true;

                            // DEBUG_COMMENT: show dialog.
                            showDialog(2);

                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, shuffling each when
     * the new mode is SHUFFLE, then redraws the icon, stores the mode under PLAYLIST_MODE and
     * shows msgOn if given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String msgOn) {

        // DEBUG_COMMENT: change to shuffle mode.
        if(playlist != null) {
            playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // DEBUG_COMMENT: get playlist.
        Playlist list = (audioService == null) ? null : audioService.getPlaylist();

        // DEBUG_COMMENT: update to shuffle mode on playlist.
        if(list != null) {
            list.shuffleMode = newMode;
            // The service's list is shuffled only when no activity playlist exists or its order
            // differs from the activity's; a list already in that order, such as the same shared
            // object, is not shuffled a second time.
            if(newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null ? true : ! list.hasSameOrder(playlist))) {
                list.shuffle();
            }
        }

        // DEBUG_COMMENT: update the shuffle icon.
        updateShuffleIcon(newMode);

        // DEBUG_COMMENT: get SharedPreferences.
        SharedPreferences settings = getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getSavedShuffleMode called right after already
                // sees the new mode.
                editor.commit();
            }
        }

        // Menu paths pass null and so change the mode without a toast.
        if(msgOn != null && msgOn.length() > 0) {
            showToast(msgOn);
        }
    }

    /**
     * Draws the repeat indicator: OFF shows the plain icon in the secondary colour, ONE_TRACK the
     * repeat-one icon in the primary colour, and ALL_TRACKS the plain icon whose colorPrimary
     * filter is then replaced by the primary colour at the end. Any other value returns early with
     * the plain icon in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if(imageView != null) {
            int repeatColor = primaryColor;

            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity playlist, the icon and the REPEAT_MODE
     * preference, in that order, then shows msgOn when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msgOn) {

        if(audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if(playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences settings = getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(msgOn != null && msgOn.length() > 0) {
            showToast(msgOn);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only while playing and while the service holds this activity's
     * playlist; in every other case the play button shows. The buttons are looked up lazily and
     * kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay;

        showPlay = isPlaying && isPlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise asks the
     * file system whether the path the service gives exists. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileReady(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml, which survives recreation through the
     * LastBad7Html key.
     */
    private boolean isNewHtml(String url) {
        boolean result;

        if(url == null || url.equals(lastBadHtml)) {
            result = false;
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Asks, through a confirm dialog, for leave to change system settings. OK opens the system's
     * write-settings screen for this package with request code 50; onActivityResult then rechecks
     * and, when allowed, continues with handleStoragePermission using the pending code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;

                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixtavio.pro.draggonballzringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track where possible.
    private void syncToService(Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is missing.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                Playlist.verify();

                // When the service holds the activity's own object no index needs copying. A
                // different service list that is not the same playlist makes the method return,
                // leaving the service on its other playlist.
                if(! servicePlaylist.equals(playlist)) {
                    if(! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only when it points at the item
                    // the service is actually on; otherwise the current item is looked up in the
                    // new list, first as an item and then by uri. Example: with a stale service
                    // index and the current item at position 5 of newPlaylist, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if(index == -1 || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so list rows can show playing or paused for the
                // current track.
                newPlaylist.playerState = audioService.getState();
            }

            // The service gets the new list even when it held none before, with start index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the player bar colours. newPrimaryColor -1 means take the primary from the toolbar
     * theme's text colour, keeping the previous one when no toolbar theme resolves. The secondary
     * colour is the theme's secondary text colour derived from the primary, or the primary itself
     * without a theme. Play, pause, prev, next, title and both times get the primary; the shuffle
     * and repeat indicators get the secondary, which updateShuffleIcon and updateRepeatIcon later
     * override for active modes.
     */
    private void applyThemeColors(int newPrimaryColor) {
        ImageView imageView;
        TextView textView;
        int themeId;

        if(newPrimaryColor == -1) {
            themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

            if(themeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else {
            this.primaryColor = newPrimaryColor;
        }

        secondaryColor = primaryColor;
        themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, themeId), primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sends one track to SetRingtoneService with the item, the playlist folder and the sound type.
     * It refuses with a long toast when external storage is not mounted, there is no playlist, the
     * index is invalid, the item is a live stream, or a ringtone is asked for on a device without
     * phone service; notification and alarm sounds skip the phone check.
     */
    private void startSetRingtone(int trackIndex, int type) {
        Intent serviceIntent;
        String storageState;

        storageState = Environment.getExternalStorageState();

        if(android.os.Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item;

            if(playlist != null) {
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }

                if(item != null) {
                    if(item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_TYPE", type);

                        // Start the set ringtone service.
                        startService(serviceIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts a track by index: the activity playlist's cursor moves first, then the item is taken
     * from the adapter, so refreshAdapter must have set one. With an item and a service, the
     * playlist is handed over without autoplay and a play intent carrying the index starts the
     * service. Without a service or an item at that index nothing plays, though the cursor has
     * still moved.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;
        AudioItem item;

        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = (adapter == null) ? null : adapter.getItem(index);

        if(item != null && audioService != null) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", index);

            // DEBUG_COMMENT: start AudioService to play audio file.
            startService(intent);

            // Dropping the cached view makes the next title update look it up again.
            titleView = null;
            // Binding uses the play intent, and serviceBinding makes onStart skip its own bind.
            // When already bound, the UI is refreshed straight away.
            if(! serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Returns "audio_event": the base name "Audio" lowercased with "_event" appended.
     */
    private static String buildEventName() {
        String name;

        name = "Audio";

        name = name.toLowerCase() + "_event";

        return name;
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        String name;

        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        name = getString(resId);

        return name;
    }

    /**
     * statusText is stored before the view check, so the text survives in saved state even when
     * the title view is not found.
     */
    private void setTrackTitleText(String title) {
        statusText = title;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from this activity's resource arrays. A
     * skeleton with the key, source, saved modes and owner class is registered as the manager's
     * current playlist first, then the EXPAND intent names the arrays and the JSON file, with
     * saving after expanding turned on. The refresh spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477508_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        // Same key as the playlist built in onCreate, so both describe one playlist.
        expander.key = "Audio477508/playlist_908171_714185_477508";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerName = getClass().getName();
        Audio477508_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477508_track_files);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477508_track_titles);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477508_track_descriptions);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477508_track_types);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477508_playlist.json");
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list: the adapter is created on first use and rebound
     * afterwards, and the list scrolls back to the saved listIndex, 0 by default. A pending
     * autoplay then runs if both playlist and service exist: autoPlayTrack wins over
     * autoStartPending, and a track starts only when the service is stopped or paused on another
     * playlist. Without a service both pending values stay for onServiceConnected.
     */
    private void refreshAdapter() {
        SharedPreferences settings;
        int lastIndex;

        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio477508));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity's own preferences, written by savePlaybackState, not in
        // the named file getPrefs opens.
        settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            lastIndex = settings.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean sameAsPlaying;

                sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() ||
                        (audioService.isPaused() && ! sameAsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                // autoPlayTrack is dropped even when the service was busy, so it never fires
                // later.
                autoPlayTrack = -1;
            }
            else if(autoStartPending) {
                boolean sameAsPlaying;

                sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() ||
                        (audioService.isPaused() && ! sameAsPlaying)) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing pending, autoStartPending is left untouched.
                return;
            }

            autoStartPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any activity that opens the
     * same name shares these modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences settings;

        settings = getSharedPreferences("com.ixtavio.pro.draggonballzringtones.AudioActivity", MODE_PRIVATE);

        return settings;
    }

    /**
     * Reads REPEAT_MODE, OFF when the key is absent; a stored name that matches no constant makes
     * valueOf throw. The playlist, the service and OFF are tried in turn only if the preferences
     * come back null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode result;

        prefs = getPrefs();
        result = (prefs == null)
                ? null
                : Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if(result == null) {
            if(playlist != null) {
                result = playlist.repeatMode;
            }
            else if(audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same as getSavedRepeatMode but for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode result;

        prefs = getPrefs();
        result = (prefs == null)
                ? null
                : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            }
            else if(audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when none is fully visible, plus the
     * playlist's player state name and current index. Nothing is written before the layout manager
     * exists. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        SharedPreferences settings;
        int firstItem;
        SharedPreferences.Editor editor;
        int songIndex;

        if(layoutManager != null) {
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                editor = settings.edit();

                if(editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if(playlist != null) {

                        // DEBUG_COMMENT: get playerState and index.
                        editor.putString("playerState", playlist.playerState.name());
                        songIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", songIndex);

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this activity; false when either is
     * missing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService == null || playlist == null)
                ? false
                : playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level M no special grant exists, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean result;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Example: a device reporting PHONE_TYPE_NONE gives false, so onCreateItemContextMenu leaves
     * out the ringtone entry and startSetRingtone refuses ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result;

        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // There's no cellular service.
            result = false;
        }
        else {
            // There is a cellular service (or the service can't be found).
            result = true;
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets refreshSpinning
     * so onCreateOptionsMenu starts it once the item is built.
     */
    private void startRefreshAnimation() {
        boolean needsStart = true;

        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needsStart = false;
        }

        refreshSpinning = needsStart;
    }

    /**
     * Collapses the spinner if shown and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Redraws the player bar from the service. Without a service, or with the service on another
     * playlist, it disables and zeroes the seek bar, shows the play button, sets the no_track
     * title, stops blinking and refreshes the list. Otherwise it enables the bar, sets its maximum
     * to the duration, fills position and total times, keeps the progress poll running while
     * playing and sets the play or pause button. The seek bar is looked up afresh on each call.
     */
    private void refreshPlayerUi() {
        int trackTime;
        int totalTime;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || ! isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                // Update status.
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Determine if we override the status text.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }

                    // Set current time.
                    trackTime = audioService.getPosition();
                    // -1 means no known position or duration; both show as 0:00.
                    if(trackTime != -1) {
                        seekBar.setProgress(trackTime);
                        setCurrentTimeText(TimeFormat.format(trackTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags seek, and only while
                // the service plays this playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if(fromUser) {
                                    if(audioService != null) {
                                        if(isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sets this playlist as the manager's current one before sending SAVE with the shared JSON
     * file name.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.action.SAVE", null, this, Audio477508_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477508_playlist.json");
        Audio477508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Visibility is forced back on because the blinker may have stopped on a hidden tick. Nothing
     * happens before the time view is known.
     */
    private void stopBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the secondary colour and SHUFFLE keeps the current
     * drawable in the primary colour; any other value returns after a secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton;

        shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            int shuffleColor = primaryColor;

            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }

        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each entry uses the action as group id and the track position
     * as item id, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Track info needs a non-null item and the ringtone entry
     * needs phone service; an invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if(playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(showRingtoneItem && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }







    /**
     * The activity title string also serves as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477508_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;

    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant now exists and a
     * request is pending, the flow continues with the storage permission; if not, the pending
     * request is dropped. Every result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands the playlist to the service and starts the current index,
     * or 0 without a playlist. Prev and next go through the service when it plays this playlist;
     * otherwise they only move the activity playlist's cursor and refresh the list. Shuffle
     * toggles and repeat cycles, both starting from the saved modes.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        if(view.getId() == R.id.play) {
            if(audioService != null) {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                // Player type 0, the same value onStart binds with.
                intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);

                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(view.getId() == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(view.getId() == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(view.getId() == R.id.prev) {
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else {
                // The service is on another playlist, so only this list's selection moves and
                // nothing starts playing.
                if(playlist != null) {
                    playlist.previous();
                    // Update status.
                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(view.getId() == R.id.next) {
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Update status.
                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(view.getId() == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode;

            // Toggle shuffle mode.
            mode = getSavedShuffleMode();
            // The toggle reads the saved preference, not the playlist field, so it agrees with the
            // icon drawn from the same value.
            if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(view.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode mode;

            // Cycle through repeat modes.
            mode = getSavedRepeatMode();
            // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each with
            // its toast.
            switch(mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Acts on a context menu entry whose item id is the track index and whose group id is the
     * action. Groups 1 to 3 set a sound, 4 shares, 6 shows track info, and 11 to 19 drive
     * downloads and playback of that track. Group 11, when it submits a download, and groups 14
     * and 15 break out to the analytics calls below; the other listed groups return true at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int trackIndex;
        int groupId;
        AudioItem audioItem;

        trackIndex = item.getItemId();

        // An item id of -1 is not a track entry and goes to the base class.
        if(trackIndex != -1) {
            groupId = item.getGroupId();

            // Track selection
            if(groupId != 6) {
                switch(groupId) {
                    case 1:
                        if(showRingtoneItem) {
                            // Write-settings access is checked first; only with it does the
                            // storage permission step run, otherwise the system settings screen is
                            // requested and the flow resumes in onActivityResult.
                            if(canWriteSettings()) {
                                handleStoragePermission(1, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        return true;
                    case 2:
                        if(showNotificationItem) {
                            if(canWriteSettings()) {
                                handleStoragePermission(2, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        return true;
                    case 3:
                        if(showAlarmItem) {
                            if(canWriteSettings()) {
                                handleStoragePermission(3, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        return true;
                    case 4:
                        if(showShareItem) {
                            intent = null;

                            if(playlist != null) {
                                audioItem = playlist.getItem(trackIndex);

                                if(audioItem != null) {
                                    String shareText = describeItem(audioItem);

                                    // An empty description falls back to the app label inside the
                                    // same listening_to format.
                                    if(shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getLabel(this, themeColor));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(intent != null) {
                                startActivity(intent);
                            }
                        }
                        return true;
                    // Downloads the track and plays it when done: a PLAY intent for AudioService
                    // carries the index, player type, playlist id, manager prefix, title and a
                    // pending intent that reloads the shared JSON playlist. Each PendingIntent
                    // gets its own code from IdGenerator so they do not replace one another. A
                    // bound cache service takes it directly; otherwise the cache service is
                    // started with a DOWNLOAD intent carrying it.
                    case 11:
                        if(playlist != null) {

                            audioItem = playlist.getItem(trackIndex);

                            if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                String autoplayTitle;
                                int autoplayRequestCode;
                                PendingIntent pendingIntent;
                                Intent reloadIntent;

                                autoplayRequestCode = IdGenerator.next();
                                autoplayTitle = audioItem.title;

                                // START: play audio directly
                                Intent autoplayIntent = new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.PLAY", null, this, AudioService.class);
                                autoplayIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", trackIndex);
                                autoplayIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);

                                if(playlist != null) {
                                    autoplayIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_ID", playlist.id);
                                }

                                autoplayIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio477508_PlaylistManager.getActionPrefix());

                                if(autoplayTitle != null && ! autoplayTitle.isEmpty()) {
                                    // DEBUG_COMMENT: put title data.
                                    autoplayIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TITLE", autoplayTitle);
                                }

                                reloadIntent = Audio477508_PlaylistManager.createLoadIntent(this, "Audio477508_playlist.json");
                                pendingIntent = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);

                                autoplayIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                pendingIntent = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);

                                if(pendingIntent != null) {
                                    if(cacheService != null) {
                                        // Submit for autoplay.
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        // Start cache daemon.
                                        intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(intent);
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // END: play audio directly
                                break;
                            }
                        }
                        return true;
                    // Plain download with no autoplay, only for cacheable items that are not live
                    // streams; the cache service is started when not bound.
                    case 12:
                        if(playlist != null) {
                            audioItem = playlist.getItem(trackIndex);

                            if(audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                }
                                else {
                                    // Start cache daemon.
                                    intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    // Cancelling needs a bound cache service; otherwise the choice is ignored.
                    case 13:
                        if(playlist != null && cacheService != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    // Both play the chosen track, then break out to the analytics calls.
                    case 14:
                    case 15:
                        // Play the track.
                        playTrackAt(trackIndex);
                        break;
                    case 16:
                        // Pause and stop act only when the chosen track is the current one of the
                        // playlist the service holds, and they clear start index and autoplay
                        // first.
                        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Pause the playing track.
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    case 17:
                        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Stop the playing track.
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    // Restarts the chosen track's progress: when it is the current track of the
                    // service's playlist, playback seeks to 0. With a bound cache service its
                    // stored progress is set to 0 as well, and the list refreshes whenever either
                    // happened.
                    case 18:
                        if(audioService != null && playlist != null) {
                            boolean sameList;
                            boolean ok;

                            sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
                            ok = (sameList && playlist.isCurrentIndex(trackIndex));

                            if(ok) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                            }

                            if(ok) {
                                if(cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    ok = true;
                                }
                            }
                            else {
                                if(cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    ok = true;
                                }
                            }

                            if(ok) {
                                // Update status.
                                RecyclerView.Adapter adapter;

                                adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            };
                        }
                        return true;
                    // Deletes the cached copy directly through a bound service, or through a
                    // DELETE intent that starts it.
                    case 19:
                        if(playlist != null) {
                            audioItem = playlist.getItem(trackIndex);

                            if(audioItem != null) {
                                if(cacheService != null) {
                                    cacheService.delete(audioItem.uri);
                                }
                                else {
                                    intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", audioItem.uri);

                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }

                // Reached only from groups 11 and 14/15.
                buildEventName();
                getActivityTitleForAnalytics();
            }
            else if(playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if(audioItem != null) {
                    audioItem.source.isLiveStream();

                    // Show track info.
                    trackInfoItem = audioItem;
                    // onPrepareDialog for dialog 3 reads trackInfoItem and starts the lookup for
                    // it.
                    showDialog(3);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in a fixed order: the control bar stub is inflated before its buttons are
     * looked up, saved state is restored before the playlist is loaded so an info dialog in
     * progress can force a fresh load, and the autoplay decision is made before any playlist is
     * loaded or built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        Display display;
        boolean notify;
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477508_activity_title);

        // Inflate control buttons.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflating yields no view, the stub is hidden so it takes no space.
            if(stub.inflate() == null) {
                // Error inflating
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            // Call onClick method when play button is clicked.
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            // Call onClick method when pause button is clicked.
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        Bundle bundle = savedInstanceState;

        if(bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the info dialog was showing or a lookup was still
            // running at save time.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            scrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        // Example: a fresh launch whose intent has AutoPlayTrack 4 and no fromNotification extra
        // sets autoPlayTrack to 4 and autoStartPending to true; autoPlayTrack wins once the
        // service connects and both are cleared. After recreation both stay off.
        if(intent != null) {
            // Handle data from notification bar.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Always allow autostart on fresh run.
            notify = (bundle == null && ! intent.getBooleanExtra("fromNotification", false));
        }
        else {
            // Always allow autostart on fresh run.
            notify = (bundle == null);
        }
        autoStartPending = notify;

        // If the manager is already loading, no new load is sent; on a fresh start the expandable
        // flag is worked out here, and the spinner shows while an expansion is under way.
        // Otherwise expandable playlists are loaded through the manager and plain ones are built
        // from the resource arrays right away.
        if(Audio477508_PlaylistManager.isLoading(this)) {
            if(bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio477508_track_types, R.array.Audio477508_track_files);
                needsRefresh = playlistExpandable;
            }

            if(Audio477508_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477508_track_types, R.array.Audio477508_track_files);
            if(playlistExpandable) {
                needsRefresh = true;
                // Max age 0 while the info dialog is involved, one day otherwise.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio477508/playlist_908171_714185_477508";
                expander = expander.fromResources(this, R.array.Audio477508_track_files, R.array.Audio477508_track_titles, R.array.Audio477508_track_descriptions, R.array.Audio477508_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerName = getClass().getName();
                // The playlist exists synchronously on this path, so the adapter can be filled at
                // once.
                playlist = expander.build();

                // Update status.
                refreshAdapter();
            }
        }

        // Set stream to music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad.
        AdManager.loadInto(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates dialog 2, the track info dialog, around an inflated view kept in infoView for
     * onPrepareDialog, and dialog 3, an indeterminate progress dialog for the lookup. Closing
     * dialog 2 by OK or cancel clears showingTrackInfo; cancelling dialog 3 cancels the running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case 2:
            AlertDialog.Builder builder;

            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dlg, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public final void onCancel(DialogInterface dlg) {
                                    showingTrackInfo = false;
                                }
                            }
                    );

            dialog = builder.create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            if(trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // removeDialog discards this dialog so the next showDialog(3)
                                // builds a new one.
                                removeDialog(3);
                            }
                        }
                    }
            );
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Share is kept as an always-visible action with its icon, or removed; refresh is kept only
     * when needsRefresh is set and then starts spinning if a start was deferred. The base class
     * gets the inflater with false as its third argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        MenuItem item;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if(refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() { super.onDelayedAdLoad();

        // Show ad.
        AdManager.loadInto(this,(LinearLayout)findViewById(R.id.contentAdLayout));

    }

    /**
     * The running lookup is cancelled and the service reference dropped; bindings and receivers
     * were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that leave result false are passed to the base class too;
     * the shuffle items always are, and the repeat items are when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent;
        Intent intent;
        boolean result;
        Playlist.ShuffleMode mode;
        String curTitle;
        Playlist.RepeatMode repeatMode;

        // DEBUG_COMMENT: get id from menu item.
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        // State is saved first so the scroll position survives the list being rebuilt by the
        // expansion.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            else {
                result = false;
            }
            break;
        // Shares what is playing: the service's title wrapped in listening_to plus the track's uri
        // when it has a url. A missing title or the no_track text leaves only the uri. Without a
        // service track, the playlist's current item is described; if the text is still empty, the
        // app label is used.
        case R.id.share:
            curTitle = "";

            // DEBUG_COMMENT: if audio service not null.
            if(audioService != null && audioService.hasTrack()) {
                boolean badgeEnabled;

                curTitle = audioService.getTitle();
                badgeEnabled = (curTitle == null || curTitle.length() == 0 || curTitle.equals(getString(R.string.no_track)));

                curTitle = badgeEnabled ? "" : getString(R.string.listening_to, curTitle);

                AudioItem trackItem = audioService.getCurrentItem();

                if(trackItem != null && trackItem.hasUrl()) {
                    if(curTitle.length() > 0) {
                        curTitle = curTitle + " ";
                    }

                    curTitle = curTitle + trackItem.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1) {
                curTitle = describeItem(playlist.getCurrentItem());
            }

            if(curTitle.length() == 0) {
                curTitle = getString(R.string.listening_to, AppInfo.getLabel(this, themeColor));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, curTitle);
            startActivity(intent);

            result = true;
            break;
        case R.id.stop:
            if(audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

            result = true;
            break;
        default:
            result = false;
            break;
        }

        // Handled items are normalised to true; others take the base class answer.
        if(! result) {
            result = super.onOptionsItemSelected(item);
        }
        else {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll row and current track for the next visit.
        savePlaybackState();
        activityRetained = false;

    }

    /**
     * For dialog 2, each optional field shows its heading, divider line and text only when
     * non-empty, and hides all three otherwise. For dialog 3 it starts the lookup that fits the
     * item: an HTTP fetch for a stream whose uri differs from lastBadHtml, an asset read, or a
     * remote fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        View sep;

        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view from onCreateDialog
        // exists.
        if(id == 2 && showingTrackInfo && infoView != null) {
            final TextView textView = (TextView)infoView.findViewById(R.id.title_text);
            if(textView != null) {
                // An empty or missing title shows the track_has_no_title string.
                textView.setText((trackTitle == null || trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackTitle);
            }

            sep = infoView.findViewById(R.id.artist_heading);
            TextView title = (TextView) infoView.findViewById(R.id.artist_text);

            if(trackArtist != null && trackArtist.length() > 0) {
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                sep = infoView.findViewById(R.id.artist_line);
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                if(title != null) {
                    title.setText(trackArtist);
                    title.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                sep = infoView.findViewById(R.id.artist_line);
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                if(title != null) {
                    title.setVisibility(View.GONE);
                }
            }

            sep = infoView.findViewById(R.id.album_heading);
            title = (TextView) infoView.findViewById(R.id.album_text);

            if(trackAlbum != null && trackAlbum.length() > 0) {
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                sep = infoView.findViewById(R.id.album_line);
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                if(title != null) {
                    title.setText(trackAlbum);
                    title.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                sep = infoView.findViewById(R.id.album_line);
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                if(title != null) {
                    title.setVisibility(View.GONE);
                }
            }

            sep = infoView.findViewById(R.id.year_heading);
            title = (TextView) infoView.findViewById(R.id.year_text);

            if(trackYear != null && trackYear.length() > 0) {
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                sep = infoView.findViewById(R.id.year_line);
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                if(title != null) {
                    title.setText(trackYear);
                    title.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                sep = infoView.findViewById(R.id.year_line);
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                if(title != null) {
                    title.setVisibility(View.GONE);
                }
            }

            sep = infoView.findViewById(R.id.shoutcast_heading);
            title = (TextView) infoView.findViewById(R.id.shoutcast_text);

            if(trackShoutcast != null && trackShoutcast.length() > 0) {
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                sep = infoView.findViewById(R.id.shoutcast_line);
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                if(title != null) {
                    title.setText(trackShoutcast);
                    title.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                sep = infoView.findViewById(R.id.shoutcast_line);
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                if(title != null) {
                    title.setVisibility(View.GONE);
                }
            }

            sep = infoView.findViewById(R.id.description_heading);
            title = (TextView) infoView.findViewById(R.id.description_text);

            if(trackDescription != null && trackDescription.length() > 0) {
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                // Now we get description_line.
                sep = infoView.findViewById(R.id.description_line);
                if(sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                if(title != null) {
                    title.setText(trackDescription);
                    title.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the text is laid out and the view has
                    // a height to scroll within.
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                }
                        );
                    }
                }
            }
            else {
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                sep = infoView.findViewById(R.id.description_line);
                if(sep != null) {
                    sep.setVisibility(View.GONE);
                }

                if(title != null) {
                    title.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3) {
            // Dialog 3 takes its item from trackInfoItem; a final copy is kept for the callbacks
            // built below.
            final AudioItem info = trackInfoItem;

            if(info != null) {
                boolean liveStream;

                liveStream = info.source.isLiveStream();
                if(liveStream) {
                    // A stream whose uri equals lastBadHtml skips the fetch and shows the dialog
                    // with empty stream data.
                    if(isNewHtml(info.uri)) {
                        this.trackInfoItem = info;

                        Downloader downloader = new Downloader(new Audio477508_TrackInfoDownloadListener(this, info));

                        this.trackInfoTask = downloader;
                        downloader.execute(info.uri);
                    }
                    else {
                        showTrackInfo(info, TrackInfo2.empty());
                    }
                }
                else {
                    this.trackInfoItem = info;

                    TrackInfoCallback listener = new Audio477508_TrackInfoLoadedCallback(this, info);

                    // Assets are read through a file descriptor opened here, on the UI thread; a
                    // path that cannot be opened ends the lookup.
                    if(info.isAsset()) {
                        AssetInfoTask assetTask;
                        AssetFileDescriptor fd;

                        assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String filename = info.uri;
                            // Asset paths are relative to the playlist's folder when one is set;
                            // a playlist still loading has none.
                            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3";
                                // with no folder the uri is used as is.
                                filename = playlist.folder + "/" + filename;
                            }

                            fd = this.getAssets().openFd(filename);
                            assetTask.execute(fd);
                        }
                        catch(IOException e) {
                            // The failed lookup is cleared and the dialog is shown from the item
                            // alone through a posted runnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if(handler != null) {
                                handler.post(new Audio477508_ShowTrackInfoRunnable(this, info));
                            }
                        }
                    }
                    else {
                        // Get remote track.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(info.uri);
                    }
                }
            }
            else if(handler != null) {
                // A missing item posts the error runnable instead of starting a lookup.
                handler.post(new Audio477508_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem;
        SubMenu shuffleSubMenu;
        int itemId;
        Playlist.ShuffleMode shuffleMode;
        MenuItem selectedItem;
        Menu repeatSubMenu;

        modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null) {
            shuffleSubMenu = modeItem.getSubMenu();
            if(shuffleSubMenu != null) {
                shuffleMode = getSavedShuffleMode();
                itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                selectedItem = shuffleSubMenu.findItem(itemId);
                if(selectedItem != null) {
                    // Indicate which one is selected.
                    selectedItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            repeatSubMenu = modeItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch(repeatMode) {
                case OFF:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                selectedItem = repeatSubMenu.findItem(repeatModeId);
                if(selectedItem != null) {
                    // Indicate which one is selected.
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the sound request with the track stored in pendingTrackIndex when the first result
     * is a grant; an empty result counts as refusal. Any other code goes to the base class. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, ads resume and the manager's
     * status decides: EXPANDED expands again, SAVED reloads with a one-day age limit, anything
     * else does nothing.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();
            // Check playlist status.
            status = Audio477508_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // it again.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog shows; otherwise no TrackInfoScrollY is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if(showingTrackInfo && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                scrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless bound or binding, binds the cache service
     * unless bound, registers each local receiver not yet registered, then refreshes the player
     * bar. onStop undoes all of these and nulls the receivers, so the next onStart registers fresh
     * ones.
     */
    @Override
    protected void onStart() {
        Intent intent;
        IntentFilter filter;

        super.onStart();
        // DEBUG_COMMENT: get preference.
        playerType = PodcastPreferences.getPlayerType(this);

        if(! serviceBound && ! serviceBinding) {
            // Bind to the audio service.
            serviceBinding = true;
            intent = new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            // Register broadcast manager.
            filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            // Register broadcast manager.
            filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.createBroadcastFilter());
        }

        if(playlistReceiver == null) {
            // Register broadcast manager.
            filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // This refresh may find no service yet; onServiceConnected refreshes again when it
        // arrives.
        refreshPlayerUi();
    }

    /**
     * Releases what onStart acquired: the playlist is saved when it is expandable and the manager
     * is idle, the cache task is cancelled, both services are unbound, all four receivers are
     * unregistered, and the cached views and spinner are reset.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist.
        if(playlistExpandable && ! Audio477508_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding pairs with the bind in onStart, connected or not. serviceBinding is cleared
        // too, so the next onStart binds again.
        if(serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the given primary colour is always
     * passed to applyThemeColors.
     */
    @Override protected void onToolbarSwatchReady(int toolbarSwatch, int primaryColor) {
        if(toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }





    /**
     * Listens for the set-ringtone result and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
            String action;

            action = intent.getAction();

            if("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }  // END of class

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's, takes
     * the saved modes, is synced to the service and shown; a not-loaded answer triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean isPlaying;
            String statusString;
            PlaylistStatus status;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            action = intent.getAction();

            if("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one matching the old activity playlist, and only then does the
                // service get the new list below.
                isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                loadedPlaylist = Audio477508_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncToService(playlist);

                    // Update status.
                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // A loaded playlist is saved straight back; the expanded path below does not
                    // save, as expandPlaylist already asked for a save after expanding.
                    savePlaylist();

                    if(isPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }

                    refreshPlayerUi();
                    if(audioService != null) {
                        AudioService.PlayerState state;

                        state = audioService.getState();

                        // Restarts the blink when the service is paused on this playlist.
                        if(isPlayingPlaylist() && state == AudioService.PlayerState.Paused) {
                            if(blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Update the UI in a way that seems as natural as possible.
                expandPlaylist();
            }
            else if("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                loadedPlaylist = Audio477508_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncToService(playlist);

                    // Update status.
                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if(isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS");

                if(statusString != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
                    // effect.
                    status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }  // END of class

    /**
     * Registered for the cache service's broadcasts in onStart but ignores all of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }  // END of class

    /**
     * Mirrors audio service broadcasts onto the player bar, ignoring all of them while the service
     * is not on this playlist. STATE_CHANGED sets buttons, blink and times for the new state and
     * refreshes the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR
     * replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String stateString;
            int position;
            String text;

            action = intent.getAction();

            if(! isPlayingPlaylist()) {
                // DEBUG_COMMENT: if not playing playlist, do nothing.
                return;
            }

            if("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED".equals(action)) {
                // DEBUG_COMMENT: get the new player state.
                stateString = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw.
                switch(AudioService.PlayerState.valueOf(stateString)) {
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlink();
                        // The title is blanked on stop unless it already reads no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    case Preparing:
                        // DEBUG_COMMENT: get current track.
                        if(audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        // DEBUG_COMMENT: update button state.
                        updatePlayPauseButtons(true);

                        // DEBUG_COMMENT: stop the blink method.
                        stopBlink();

                        // DEBUG_COMMENT: set progress to 0.
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // A full refresh restarts the once-a-second progress poll.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();

                        }

                        break;

                    default:

                        break;                 }
                // Update status.
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED".equals(action)) {

                // Ignored until refreshPlayerUi has found the seek bar.
                if(seekBar != null) {

                    // DEBUG_COMMENT: get current position of the playing track.
                    position = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.SEEK_POSITION", 0);
                    // DEBUG_COMMENT: update seek bar progress to this current position.
                    seekBar.setProgress(position);

                    // DEBUG_COMMENT: set current time text under seekbar.
                    setCurrentTimeText(TimeFormat.format(position));

                }
            }
            else if("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // DEBUG_COMMENT: get now playing text.
                text = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track; a real title arriving while the service
                // is stopped and the status is not no_track is shown as an empty string instead.
                if(text == null || text.length() == 0) {
                    // DEBUG_COMMENT: if now playing text is empty, show "No track". String: no_track.
                    text = getString(R.string.no_track);

                }
                else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // DEBUG_COMMENT: player is stopped, so the now playing text is cleared.
                    text = "";
                }

                // DEBUG_COMMENT: setTrackTitleText to use now playing text.
                setTrackTitleText(text);
            }
            else if("com.ixtavio.pro.draggonballzringtones.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR".equals(action)) {

                // DEBUG_COMMENT: Displaying message error.
                text = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE");

                // A null error message leaves the title unchanged.
                if(text != null) {

                    // DEBUG_COMMENT: set track title to error message.
                    setTrackTitleText(text);

                }

            }
        }
    }  // END of class

    /**
     * Reconciles cache entries with the playlist on a background thread and reports whether any
     * changed; owner must be set before execute. Pinned entries whose file is gone, or any when
     * keeping is off, are uncached, and downloaded entries become cached or reset to NONE. With an
     * audio service, queued items may start downloading and playing states follow the current
     * track.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio477508 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result;
            String uri;
            CacheItem item;
            CacheItem.CacheState state;
            boolean dataReady;
            AudioItem currentItem;
            int count;
            int x;
            AudioItem audioItem;
            boolean isCurrent;
            boolean keep;
            boolean autoDownload;
            boolean changed;
            boolean found;

            changed = false;

            // Nothing is checked without both a playlist and a cache service; the result is then
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                keep = CachePolicy.keepCached();
                autoDownload = CachePolicy.autoDownload();

                if (owner.audioService != null) {
                    currentItem = null;

                    // With found false, every playing or streaming entry is reset to STOPPED below
                    // and no entry is marked current, whatever isSame returns.
                    found = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (found) {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    count = owner.playlist.size();
                    for (x = 0; x < count; x++) {
                        // Cancellation is checked per item so the cancel in onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = owner.playlist.getItem(x);
                        if (audioItem != null) {
                            uri = audioItem.uri;

                            isCurrent = AudioItem.isSame(audioItem, currentItem);

                            if (owner.cacheService.contains(uri)) {
                                item = owner.cacheService.getItem(uri);

                                // A pinned entry stays cached only when keeping is on and its file
                                // still exists.
                                if (item.pinned) {
                                    dataReady = (keep && owner.isCachedFileReady(item.fileName));

                                    if (! dataReady) {
                                        owner.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes cached when keeping is on and the
                                    // file exists, otherwise its state falls back to NONE; both
                                    // count as a change.
                                    dataReady = (keep && owner.isCachedFileReady(item.fileName));
                                    if (dataReady) {
                                        owner.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = item.state;

                                // With auto-download on, a queued item that is cacheable and not a
                                // stream has its download started.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // With auto-download on, a queued entry whose track is
                                    // cacheable and not a live stream has its download started.
                                    if (audioItem.isCacheable() && ! audioItem.source.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! found || ! isCurrent)) {
                                    // A playing or streaming entry that is not the service's
                                    // current track is set to STOPPED.
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes STREAMING or PLAYING from the service while
                            // playing, PAUSED while paused; a stopped service leaves its entry as
                            // it is.
                            if (found && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setState(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the pinned and downloaded checks run.
                    count = owner.playlist.size();
                    for (x = 0; x < count; x++) {
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = owner.playlist.getItem(x);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (owner.cacheService.contains(uri)) {
                                item = owner.cacheService.getItem(uri);

                                if (item.pinned) {
                                    dataReady = (keep && owner.isCachedFileReady(item.fileName));

                                    if (! dataReady) {
                                        owner.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    dataReady = (keep && owner.isCachedFileReady(item.fileName));
                                    if (dataReady) {
                                        owner.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            result = new Boolean(changed);

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean changed;
            RecyclerView.Adapter adapter;

            changed = (Boolean)data;

            // A cancelled task leaves the list alone; otherwise the list refreshes when something
            // changed.
            if (! isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }  // END of class
}

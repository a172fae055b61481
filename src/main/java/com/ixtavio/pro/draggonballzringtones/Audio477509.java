/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService while a bound AudioCacheService tracks per-track
 * cache state. onStart binds both services and registers four local broadcast receivers, and
 * onStop unbinds and unregisters them, so that wiring lives only between each start and stop.
 * Playlist loading, expansion and saving run in a separate playlist manager service, which answers
 * through PlaylistManagerReceiver; the new playlist is then handed to the audio service by
 * transferPlayerState. Row context menus set a track as ringtone, notification or alarm sound
 * after write-settings and storage permission checks, share it, show its info in a dialog, or
 * manage its cached file. Shuffle and repeat modes live in one preferences file and the list
 * position in the activity's own preferences, so they return when the screen comes back.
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
 * The activity is itself the row click and row context-menu listener for PlaylistAdapter, so a row
 * reports its position and that position is used directly as an index into the activity's
 * playlist. View.OnClickListener covers the transport, shuffle and repeat buttons wired in
 * onCreate.
 */
public class Audio477509 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no color yet; onCreate fills it from AppInfo.getThemeColor, and the share fallbacks
     * pass it to AppInfo.getLabel.
     */
    int appColor = -1;
    /**
     * Request code of a ringtone action waiting on a permission dialog or on the write-settings
     * screen: 1 ringtone, 2 notification sound, 3 alarm sound; -1 when nothing is pending. Every
     * path that ends the wait resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the track to set, because callers pass
     * the menu item id as the type argument; -1 when nothing is pending. It is read back in
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for active controls (play, pause, prev, next, title, times, shuffle on, repeat on);
     * overwritten by applyThemeColors.
     */
    private int accentTint = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
     * from accentTint.
     */
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack uses it to decide
     * between binding and redrawing at once.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while a bind is pending and onStop can undo a bind that has not connected
     * yet.
     */
    private boolean bindRequested = false;
    private int toolbarColor;
    /**
     * These four flags gate the context-menu items, and shareActionEnabled the toolbar share
     * action; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved in
     * the instance state and compared with the no_track string.
     */
    private String statusText;
    /**
     * Flipped on every blink tick, so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeVisibleToggle = false;
    /**
     * A no-argument Handler works on the looper of the thread that creates it, which for an
     * activity is the main thread; dialog work from track-info callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and restored with a post once
     * the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are the content of dialog 2; showTrackInfo sets them, onPrepareDialog
     * shows them, and they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows; saved as a
     * Parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI that isNewHtml compares against; when a live stream's URI equals it, the track info page
     * is not downloaded again. Marked volatile so a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh creation; -1 means none. It is
     * consumed after one attempt, in onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh creation not opened from a notification; makes the first track start once
     * the playlist and service are both ready.
     */
    private boolean autoPlayOnCreate;
    private int displayRotation = -1;
    /**
     * Set when the activity hands back a retained object during a configuration change and reset
     * on every onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null before the menu exists or when the menu
     * has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Asks for the refresh animation while the menu is not built yet; onCreateOptionsMenu starts
     * it later. Saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; the OK button and cancel clear it, and onCreate uses it to choose
     * a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Background cache reconciliation started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheUpdateTask infoLoadTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The playlist this screen shows. After onServiceConnected it can be the very object the
     * service holds, so index changes made by either side are seen by both.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until the player connection arrives and again after onDestroy; most controls do nothing
     * while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheRequest cacheCallback;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text "[title] ([artist][, album][, year]) [uri]" and wraps it in the
     * listening_to string. Example: title "Intro", no artist, album "X", year "1990", and a URL
     * uri "U" give "Intro (X, 1990) U". With an empty title only the uri is used, without the
     * parenthesised part; with a null item an empty string is passed to the format.
     */
    private String buildNowPlayingText(AudioItem trackInfo) {
        String trackText = "";

        if (trackInfo != null) {
            String title = trackInfo.title;

            if (title != null && title.length() > 0) {
                trackText = title;

                // Info string format is:
                //  [title] ([artist][, album][, year]) [uri]
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Optional part in parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    // The parentheses are added only when at least one of artist, album or year is
                    // non-empty, so a title alone gets no empty "()".
                    trackText += " (";

                    // Each branch starts with the first field present and prefixes the later ones
                    // with ", ", so no leading comma appears; for example artist missing and album
                    // missing with year "2001" gives " (2001)".
                    if (hasArtist) {
                        trackText += artist;

                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        // Has album, maybe year.
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        // Has only year.
                        trackText += year;
                    }
                    trackText += ")";
                }

                // URL, if present.
                if (trackInfo.hasUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackInfo.uri;
                }
            } else {
                String uri = trackInfo.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = trackInfo.uri;
                }
            }
        }
        String text = getString(R.string.listening_to, trackText);
        return text;
    }

    /**
     * Runs the storage part of a ringtone action. requestCode is 1, 2 or 3 (ringtone,
     * notification, alarm) and type is the playlist position. Both are stored first because a
     * permission request answers later in onRequestPermissionsResult under the same request code.
     * With the permission already granted the ringtone is set at once and the pending values are
     * cleared.
     */
    private void setAsWithPermissionCheck(int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains why
            // before the system prompt appears; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode here, so the answer comes back as 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio477509.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // showConfirmDialog gives the same listener to both buttons,
                                    // so Cancel lands here and drops the pending action.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or a touch outside fires the cancel listener
                            // instead of a button, so the pending action is cleared here as well.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have the permission.
            switch (requestCode) {
                // The request code picks the RingtoneManager type, while type carries the
                // position; note the swapped order in the setRingtone call.
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Used when the app may not change system settings yet. It keeps the pending action, asks the
     * user, and on OK opens the system write-settings screen for this package with request code
     * 50; onActivityResult then checks again and retries setAsWithPermissionCheck.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.ixtavio.pro.draggonballzringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAge is passed with it
     * in milliseconds. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver expands the playlist in the second case.
     */
    private void loadPlaylist(long maxAge) {
        // Load an existing playlist and/or expand the playlist, depending on its state.
        Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.action.LOAD",
                null, this, Audio477509_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477509_playlist.json");
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows dialog 2 for a track. The pending fields are cleared first so that cancelling the
     * progress dialog afterwards has no task to cancel. The work is posted to the main-thread
     * handler, where the progress dialog (id 3) is removed, the dialog fields are filled and
     * dialog 2 is shown; onPrepareDialog then copies the fields into the views.
     */
    void showTrackInfo(final AudioItem trackInfo, final TrackInfo2 shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast;

                    // TrackInfo2.empty() is compared by identity, so callers pass that exact
                    // object to mean "no stream server info".
                    if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
                        // This object contains SHOUTcast info. Use that info.
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.title;
                        // The stream name follows the track title after two line breaks, so it
                        // appears as a separate paragraph in the title area.
                        if (shoutcastInfo.getStreamName().length() > 0) {
                            trackInfoTitle += newLine + newLine + shoutcastInfo.getStreamName();
                        }

                        // Builds one line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        shoutcast = getString(
                                shoutcastInfo.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline
                            ) + newLine +
                               getString(R.string.metadata_current_listeners,
                                         shoutcastInfo.currentListeners,
                                         shoutcastInfo.uniqueListeners) + newLine +
                               getString(R.string.metadata_peak_listeners,
                                         shoutcastInfo.peakListeners) + newLine +
                               getString(R.string.metadata_max_listeners,
                                         shoutcastInfo.maxListeners) + newLine +
                               getString(R.string.metadata_bitrate,
                                         shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = trackInfo.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // three sections for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    // A new track starts its description at the top rather than at the offset of
                    // the previous one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String uri = trackInfo.uri;
                    isNewHtml(uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode, and shows message
     * when non-empty. Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Save mode in playlist and, if appropriate, in service.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only if its order differs from the activity
            // playlist just shuffled; when both are the same object or have the same order it is
            // not shuffled twice. Without an activity playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save mode in preferences so it will be restored when we get back to the app.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before anything
                // reads it again.
                ed.commit();
            }
        }

        // Show toast message, if provided.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent tint; SEQUENTIAL and any other value
     * reset the shuffle icon and use the secondary tint, so an active shuffle stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (v != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                case SHUFFLE:
                    color = accentTint;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Save mode in playlist and, if appropriate, in service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save mode in preferences so it will be restored when we get back to the app.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Show toast message, if provided.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and tint per repeat mode: ONE_TRACK uses the repeat-one icon with the accent
     * tint, ALL_TRACKS the plain repeat icon with the accent tint, and OFF the plain repeat icon
     * with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = ((ImageView) findViewById(R.id.indicator_repeat));

        if (v != null) {
            int iconRes = R.drawable.ic_repeat_black_24dp;
            int color;

            switch (mode) {
                case ONE_TRACK:
                    iconRes = R.drawable.ic_repeat_one_black_24dp;
                    color = accentTint;
                    break;
                case ALL_TRACKS:
                    color = accentTint;
                    v.setImageDrawable(getResources().getDrawable(iconRes));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                default:
                    color = secondaryTint;
                    break;
            }
            v.setImageDrawable(getResources().getDrawable(iconRes));
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, so callers tell OK from Cancel by the button id; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * The view is looked up once and cached; while the layout lacks it, the call does nothing.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the tints and applies them to the player controls. _accent of -1 means "no color
     * given", so the toolbar theme's text color is used; if there is no toolbar theme either,
     * accentTint keeps its previous value. secondaryTint starts equal to accentTint and, with a
     * toolbar theme, is replaced by that theme's secondary text color derived from the accent.
     */
    private void applyThemeColors(int _accent) {
        if (_accent == -1) {
            // No color given: take it from the toolbar theme, if there is one.
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemeStyle(this, themeId);
                accentTint = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            accentTint = _accent;
        }
        secondaryTint = accentTint;
        int tbThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (tbThemeId != 0) {
            Context themedContext = ThemeUtils.getThemeStyle(this, tbThemeId);
            secondaryTint = ThemeUtils.getSecondaryTextColor(themedContext, accentTint);
        }

        // Each control is looked up and tinted only when present, so a layout missing any of them
        // still works.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
    }

    /**
     * Returns true for a non-null string that differs from lastBadHtml; null returns false.
     * onPrepareDialog uses it to decide whether to download a live stream's info page.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the service builds for that name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the track at position as the given RingtoneManager type. It refuses with a long toast
     * when external storage is not mounted, when the track is a live stream, or when a phone
     * ringtone is asked for on a device without phone service. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the type; the service reports back through broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            // An index outside the playlist gives null and the "could not get selected item" toast
            // instead of an exception.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Can't set streaming audio as a ringtone.
                    String msg = getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Wi-Fi-only device or device with phone not enabled.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // Tell the service to set this media item as the system's
                    // current ringtone of the specified type: ringtone,
                    // notification sound, or alarm sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it. The item is read from the adapter
     * rather than the playlist, so with no adapter nothing plays. The playlist is handed to the
     * service with auto-play off before the play intent starts it. If the service is not bound yet
     * it is bound here and updatePlayerUi runs on connection; otherwise the UI is redrawn at once.
     */
    private void playTrack(int trackIndex) {
        // Make the selected track the current track, then play it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it. An empty playlist built with the stored shuffle and repeat modes and this class as owner
     * is published through setCurrentPlaylist first, since only resource ids and the file name
     * travel in the intent. The refresh animation started here stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio477509_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio477509/playlist_908171_714185_477509";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        Audio477509_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477509_track_files);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477509_track_titles);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477509_track_descriptions);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477509_track_types);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477509_playlist.json");
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: it creates the adapter on first use and afterwards only swaps
     * its playlist. It then scrolls to the row saved by savePlaybackState under "listIndex" (0
     * when none) and, once both playlist and service exist, performs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Set the adapter if it hasn't already been set, or update the
        // existing adapter to display the current playlist.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times as context, click listener and context-menu
            // listener, matching the interfaces the class implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio477509));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position, if there is one.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topRow);
            }
        }

        if (playlist != null && audioService != null) {
            // A track is only started when the service is stopped, or when it is paused on a
            // different playlist. autoPlayTrack is consumed after one attempt whether or not it
            // started.
            if (autoPlayTrack >= 0) {
                // A track to start playing was specified.
                boolean currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentTrackPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnCreate) {
                boolean currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentTrackPlaying)) {
                    playTrack(0);
                }
            }
            // Cleared even when nothing started, so auto-play on create is tried only once per
            // creation.
            autoPlayOnCreate = false;
        }
    }

    /**
     * The named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity's getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixtavio.pro.draggonballzringtones.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, with OFF as the default when nothing is stored. The
     * playlist, then the service, are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and current index.
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
     * example with an empty list, and that is stored as 0. Nothing is written without a layout
     * manager.
     */
    private void savePlaybackState() {
        // Save the first completely visible list item and the player state.
        if (layoutManager != null) {
            int flatPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (flatPosition == RecyclerView.NO_POSITION) {
                flatPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", flatPosition);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * "Playing" here means the service holds this same playlist per isSamePlaylist, not that audio
     * is running; it is false while either the service or the playlist is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
     * result is true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Treats a device whose telephony service reports PHONE_TYPE_NONE as having no phone; a
     * missing TelephonyManager counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = true;

        // Devices without a telephone radio and WiFi-only phones should be treated
        // the same, for the purposes of the ringtone UI.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it only sets
     * refreshAnimating, which onCreateOptionsMenu checks to start the animation once the item
     * exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else {
            // The menu isn't ready yet; start when it is.
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears the request, so a menu built later does
     * not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Asks the playlist manager to save the playlist to its JSON file. The playlist itself goes
     * through setCurrentPlaylist before the service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.action.SAVE",
                null, this, Audio477509_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", "Audio477509_playlist.json");
        Audio477509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track and state.
    private void transferPlayerState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verify();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int foundPos = oldPlaylist.getCurrentIndex();

                    // The old index is kept only if it is set and still points at the item the
                    // service is playing; otherwise the service's item is searched for in the new
                    // list, first by its properties and then by URI.
                    if (foundPos == -1 || !AudioItem.isSame(oldPlaylist.getItem(foundPos), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();

                        if (oldItem != null) {
                            foundPos = newPlaylist.indexOf(oldItem);
                            if (foundPos == -1) {
                                // No match by track properties; try the URI.
                                foundPos = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            foundPos = -1;
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(foundPos)) {
                        newPlaylist.setCurrentIndex(foundPos);
                    }
                }
                // Copying the service's state keeps the list's playing or paused marker right
                // after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws the player bar from the service. Without a service, or with another playlist in it,
     * the seek bar is disabled and zeroed, the play button shows, the times read 0:00 and the
     * title reads no_track. Otherwise it sets the seek range to the duration, shows position and
     * duration (0:00 for -1), installs the seek listener and, while playing, schedules
     * progressUpdater a second later.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title is shown yet or it still
                    // says no_track, so now-playing text received by broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // Get the current player position.
                    int seekPos = audioService.getPosition();
                    String currentPos;

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentPos = TimeFormat.format(seekPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentPos = "0:00";
                    }
                    setCurrentTime(currentPos);

                    // Get the total track duration, if the player provides it.
                    int duration = audioService.getDuration();
                    String totalDuration;

                    if (duration != -1) {
                        totalDuration = TimeFormat.format(duration);
                    }
                    else {
                        totalDuration = "0:00";
                    }
                    setTotalTime(totalDuration);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seek the player when the user moves the progress indicator.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekControl, int seekPos, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // User moved the SeekBar. If this is the currently playing
                            // track, change the player's seek position.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(seekPos);
                            }

                            setCurrentTime(TimeFormat.format(seekPos));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekControl) {
                    }

                    public void onStopTrackingTouch(SeekBar seekControl) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playback is
     * running or starting and this playlist is the one in the service. Buttons are looked up once
     * and cached.
     */
    private void updatePlayPauseButtons(boolean playingOrStarting) {
        boolean currentTrackIsPlaying =
                playingOrStarting &&
                audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentTrackIsPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);

        }
        if (pauseButton != null) {
            if (currentTrackIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connection the service reference is taken from the binder, the UI redrawn and the time
     * made to blink if this playlist is paused. Then the two playlists are reconciled: an empty
     * service gets this one, a service holding the same playlist makes the activity adopt the
     * service's object, and a different non-empty playlist is left in place. Pending auto-play
     * runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // Playback is paused: blink the current time.
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity and the service share one Playlist object, so its
                    // current index and state stay in step, and the adapter shows that same
                    // object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Show the playlist instance that the service holds.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track wins over auto-play on create. Both flags are consumed here so
                // the track is not started again from refreshPlaylistView. As there, a track starts
                // only when the service is stopped or paused on another playlist.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnCreate = false;
                }
                else if (autoPlayOnCreate) {
                    if (idle)
                        playTrack(0);
                    autoPlayOnCreate = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, entries from audio_cache.dat are loaded and merged, the
     * service switches to this screen's own cache file, and only then is CacheUpdateTask started
     * against that state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.switchFile("Audio477509_cache.dat");
            infoLoadTask = new CacheUpdateTask();
            infoLoadTask.activity = Audio477509.this;
            infoLoadTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Each Blinker tick toggles the current-time label, so while paused it flashes; stopTimeBlink
     * ends it.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Besides stopping the blinker, the time is forced visible so a stop mid-cycle does not leave
     * it hidden.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's per-track states in line
     * with the files on disk, the cache policy and the player, then refreshes the list if anything
     * changed. The activity field must be set before execute. onStop cancels it, and each loop
     * checks isCancelled between tracks.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio477509 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepCache = CachePolicy.keepCached();
                boolean autoDownload = CachePolicy.autoDownload();

                if (activity.audioService != null) {
                    // The current item is taken from the service only when it holds this playlist;
                    // otherwise AudioItem.empty() is used as the item to compare against.
                    boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = AudioItem.isSame(item, currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);

                                // A pinned entry is unpinned when the keep-cache policy is off or
                                // its file has gone.
                                if (cached.pinned) {
                                    if (!keepCache || !activity.isCacheFilePresent(cached.fileName)) {
                                        // Keeping is off or the file is missing: unpin it.
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepCache || !activity.isCacheFilePresent(cached.fileName)) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;

                                // Queued entries are downloaded only with auto-download on and
                                // only for cacheable tracks that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!onCurrentPlaylist || !currentTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This runs whether or not
                            // the cache already had an entry for the URI.
                            if (onCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the pinned and downloaded checks run; queued
                    // and playing states are left alone.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);

                                if (cached.pinned) {
                                    if (!keepCache || !activity.isCacheFilePresent(cached.fileName)) {
                                        // Keeping is off or the file is missing: unpin it.
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepCache || !activity.isCacheFilePresent(cached.fileName)) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The list redraws only when the pass finished and changed something.
            if (!isCancelled() && (Boolean) changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Polls the player once a second while it plays: progress and current time follow the service
     * position, 0:00 shown for -1. It stops rescheduling itself when playback stops;
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Audio477509.this.audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        String activityType = "Audio";

        return activityType.toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the playlist
     * position, and onContextItemSelected decodes both: 6 track info, 1 ringtone (only with a
     * phone), 2 notification, 3 alarm, 4 share. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477509_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If settings may now be
        // written, the pending action continues into the storage permission check; otherwise it is
        // dropped. The result is also passed to the base class.
        if (requestCode == 50) {
            // Returned from the write-settings screen: try again.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsWithPermissionCheck(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands the playlist to the service and plays its current index, or index 0
                // without a playlist; nothing happens before the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When this playlist is in the service, the service moves to the previous track;
                // otherwise only the playlist's current index moves, and the list redraws to show
                // the new selection.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // The same split as prev, moving forward through advance with the MANUAL
                    // reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
                // the indicator's look.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes row menu choices: the group id picks the action and the item id is the playlist
     * position. Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 download,
     * cancel, delete, play, pause, stop or reset a track. A group whose flag is off, or whose
     * checks fail, breaks out and the method still returns true; unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.source.isLiveStream();
                    // The track info fetch does not start here: storing pendingItem and showing
                    // dialog 3 makes onPrepareDialog start it.
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Each ringtone kind checks the write-settings grant first and then the
                    // storage permission, so up to two prompts can run before the track is set.
                    if (canWriteSettings()) {
                        setAsWithPermissionCheck(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermissionCheck(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermissionCheck(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // Falls back to the app label when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getLabel(this, appColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11: {
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
                        // IdGenerator.next() gives each PendingIntent its own request code;
                        // PendingIntents with the same request code and matching intents are
                        // treated as one by the platform, so distinct codes keep them apart.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // The play intent carries the track index, player type 0, playlist id, the
                        // playlist manager's action prefix, the title and a PendingIntent that
                        // reloads the saved playlist, so playback can start after the download
                        // finishes.
                        Intent playIntent = new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio477509_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio477509_PlaylistManager.createLoadIntent(this, "Audio477509_playlist.json");
                        playIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound the download is started directly; otherwise
                        // a DOWNLOAD intent carrying the same autoplay intent starts the service.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Download without playing, for cacheable tracks that are not live streams,
                    // through the bound service or a DOWNLOAD intent with AUTOPLAY false.
                    if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the choice is still
                // consumed.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the selected row is the current track of the
                // playlist loaded in the service.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18: {
                // Reset the saved playback position.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the track in the player the player seeks to 0 and the stored progress is
                    // cleared; for any other track only the stored progress is cleared, which
                    // needs the cache service. The list redraws when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Delete uses the bound cache service, or sends a DELETE intent when it is
                        // not bound.
                        if (cacheService != null) {
                            cacheService.delete(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order: inflate the player bar, wire its buttons, build the list, restore instance
     * state, read the auto-play extras, then load, expand or build the playlist. Services and
     * receivers are not connected here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable broadcast receivers to update the UI when the service state changes.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477509_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated view keep the id from its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on the adapter's contents, so it skips
        // re-measuring itself on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getThemeColor(this);
        }

        boolean trackInfoPending = false;

        // Restores the track info dialog state, the pending fetch, status text and menu flags
        // written by onSaveInstanceState; a pending item also counts as track info in progress.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The auto-play extra is honoured only on a fresh creation, so recreating the
            // activity, for example on rotation, does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification does not auto-play the first track.
        autoPlayOnCreate = savedInstanceState == null && !fromNotification;

        // If the playlist manager is idle, an expandable playlist is loaded with a maximum age of
        // one day (24 × 60 × 60 × 1000 = 86400000 ms), or 0 when the track info dialog is shown or
        // pending. A non-expandable playlist is built at once from the resource arrays and shown.
        if (!Audio477509_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load an existing playlist and/or expand the playlist, depending on its state.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477509_track_types, R.array.Audio477509_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Not an expandable playlist. Just create the playlist from static resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio477509/playlist_908171_714185_477509";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio477509_track_files,
                        R.array.Audio477509_track_titles, R.array.Audio477509_track_descriptions,
                        R.array.Audio477509_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = this.getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A playlist load or expansion process is already in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio477509_track_types,
                        R.array.Audio477509_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio477509_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color the player controls from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 for track info and 3 for the progress shown while info is
     * fetched. Their content is filled in onPrepareDialog, which runs every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pdialog;

        switch (id) {
            case 2:
                // Track info dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Both OK and cancel clear showingTrackInfo, so the
                                                // dialog is not shown again or saved as open.
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();
                break;
            case 3:
                // Progress dialog shown while getting track info.
                pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the fetch and removes the
                            // dialog, so the next showDialog(3) builds a fresh one and starts a
                            // new fetch.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown in the toolbar as an action; refresh is kept only when needRefreshAction
        // is set, and an animation requested earlier starts now that the item exists.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info fetch; unbinding and receiver removal already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh:
                // Saves the list position and player state before re-expanding, so
                // refreshPlaylistView can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";

                // Share text comes from the player's current title and URL when it has a track,
                // otherwise from the playlist's current item through buildNowPlayingText, and
                // otherwise from the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem playItem = audioService.getCurrentItem();

                    if (playItem != null && playItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The player isn't active: use the current playlist item.
                    AudioItem currentItem = playlist.getCurrentItem();

                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    // Nothing playing and no item selected.
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat modes can be chosen from the menu only with a playlist; without one the
                // item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream info, description) shows its heading,
     * divider and text only when its value is non-empty and hides all three otherwise; the title
     * falls back to track_has_no_title. Dialog 3 starts the info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (v != null) {
                    String titleText =
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    v.setText(titleText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Restore the saved scroll position.
                            scroll.post(new Runnable() {
                                            public void run() {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                            );
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Get the metadata information for this track.
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        Downloader.DownloadListener listener = new Audio477509_TrackInfoDownloadListener(this, item);
                        Downloader listenerTask = new Downloader(listener);
                        pendingTask = listenerTask;
                        listenerTask.execute(item.uri);
                    }
                    else {
                        // This page already failed to give stream info; don't fetch it again.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoCallback listener = new Audio477509_TrackInfoLoadedCallback(this, item);

                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set; other tracks are read from their URI by RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask listenerTask = new AssetInfoTask(listener);
                        pendingTask = listenerTask;
                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            listenerTask.execute(afd);
                        }
                        catch (IOException ioException) {
                            ioException.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio477509_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask listenerTask = new RemoteInfoTask(listener);
                        pendingTask = listenerTask;
                        listenerTask.execute(item.uri);
                    }
                }
            }
            else {
                // No item to get info for: close the progress dialog.
                if (handler != null) {
                    handler.post(new Audio477509_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the appropriate shuffle submenu item as checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // Mark the appropriate repeat mode submenu item as checked.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setAsWithPermissionCheck; on a grant the pending position
     * is set as ringtone, notification or alarm sound, and a denial does nothing. Other codes go
     * to the base class. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;

        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion and a SAVED one a reload of a file older than a day.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio477509_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload it if it is more than one day old.
                loadPlaylist(86400000L);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog scroll offset is captured only while the
     * track info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
              trackInfoScrollY = v.getScrollY();
              outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the audio service with the START action unless bound or already binding, binds the
        // cache service, and registers the receivers for player, ringtone, cache and playlist
        // manager broadcasts; the null checks keep each registration single. updatePlayerUi runs
        // before the connection arrives and is run again on connection.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Enable broadcast receivers to update the UI when the player state changes.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.createBroadcastFilter());
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist unless the playlist manager is already busy with it.
        if (playlistExpandable && !Audio477509_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        // A bind still connecting is undone too. Both flags are reset so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int appColor, int accentColor) {
        if (appColor != -1) {
            this.toolbarColor = appColor;
            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the player bar from AudioService broadcasts, and ignores them while the service
     * holds another playlist. STATE_CHANGED carries the state name, parsed with
     * PlayerState.valueOf, and the list redraws after any state. POSITION_CHANGED moves the seek
     * bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // We're playing a track that's not in this playlist. Ignore the broadcast intent.
                return;
            }

            if ("com.ixtavio.pro.draggonballzringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.STATE");
                intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the service title and the pause button, and resets progress
                    // to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through updatePlayerUi, which also restarts the once-a-second
                    // progress updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped clears the title unless it already reads no_track.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixtavio.pro.draggonballzringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.ixtavio.pro.draggonballzringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is replaced by "" while the player
                // is stopped and the title does not already read no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixtavio.pro.draggonballzringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.ixtavio.pro.draggonballzringtones.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, hand it over through transferPlayerState and redraw; LOADED also saves it
     * again, and EXPANDED stops the refresh animation. NOT_LOADED starts an expansion. An ERROR
     * with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether the service has no playlist or this one,
                // so the new playlist can be handed to it afterwards.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist secondaryPlaylist = Audio477509_PlaylistManager.getCurrentPlaylist();
                if (secondaryPlaylist != null) {
                    playlist = secondaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlayerState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // Playback is paused: blink the current time.
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist secondaryPlaylist = Audio477509_PlaylistManager.getCurrentPlaylist();
                if (secondaryPlaylist != null) {
                    playlist = secondaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlayerState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText is the manager's status name, not the title field of the
                // same name.
                String statusText = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus info = PlaylistStatus.valueOf(statusText);
                    switch (info) {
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.ixtavio.pro.draggonballzringtones.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toast messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = R.string.ringtone;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

}

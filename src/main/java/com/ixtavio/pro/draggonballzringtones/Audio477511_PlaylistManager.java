/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, one queued intent
 * at a time. CANCEL is handled at once in onStartCommand on the main thread; LOAD, EXPAND and SAVE
 * are handled in onHandleIntent. Every stage records a PlaylistStatus both in a volatile field and
 * in SharedPreferences under "STATUS", so the static helpers such as getStatus and isExpanding can
 * report progress without binding. Results go out as local broadcasts. The loaded or expanded
 * playlist is kept in a static field, and EXPAND and SAVE work on whatever a previous LOAD or
 * setPlaylist left there.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtavio.pro.draggonballzringtones.Playlist.PlaylistExpander;
import com.ixtavio.pro.draggonballzringtones.Playlist.PlaylistLoader;
import com.ixtavio.pro.draggonballzringtones.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio477511_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. Only a successful LOAD, a successful EXPAND
     * or setPlaylist replaces it; a failed or cancelled operation leaves the previous playlist in
     * place.
     */
    private static Playlist currentPlaylist;
    /*
     * Other components can read the status without having to bind to
     * PlaylistManager. SharedPreferences work just fine as a cross-Activity
     * data store.
     */
    public static final String PREFS_NAME = "com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager";
    public static final String INTENT_ACTION_PREFIX = "com.ixtavio.pro.draggonballzringtones.Audio477511.PlaylistManager.";
    // Actions for the internal intents
    public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extra keys use this prefix, not INTENT_ACTION_PREFIX, so senders must build keys from the
     * EXTRA_ constants rather than from the action prefix.
     */
    static final String EXTRA_PREFIX = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.";
    // Extras for the internal intents
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // For EXPAND only.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // For LOAD only. If an existing playlist is older than this, don't load it.
    // If 0, load regardless of age.
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Read only when the EXPAND intent's filename is not the empty string; a missing filename
     * still lets it through, and savePlaylist then rejects the null name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int; it is widened to long when used as
     * the default for EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand. Once true it stays true for this instance, so any later
     * LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio477511_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so this intent loads the
        // file whatever its age instead of using the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist, or null when loading was cancelled or failed, the file was too old,
     * missing or unreadable; in each null case except cancel or failure the status says why.
     * Example: with maxAgeMillis 86,400,000 and a file stamped 25 hours ago, fileAge is
     * 90,000,000, so the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves the status at LOADING, as set by
                // onHandleIntent, and the method returns null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    ; // Don't do anything
                } else {
                    long fileAge = now - loader.timestamp;
                    // A negative age means the stored timestamp is later than now; with a positive
                    // limit that is treated as stale too.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        // FRESH is recorded before AudioService is told, so anything it triggers
                        // already sees the new status.
                        setStatus(PlaylistStatus.FRESH);
                        // Tell the AudioService
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a ContextWrapper can check
     * progress. Returns UNKNOWN when nothing was stored yet; valueOf throws if the stored text is
     * not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename ends with ERROR_SAVING and an error broadcast; nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING must be set before the loader field is replaced, because onDestroy only
            // cancels the loader when the status is not SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first and then committed synchronously, so getStatus sees the new value as
     * soon as this returns. Callers set the status before broadcastError because that method sends
     * the field's current value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Receivers learn the cause from EXTRA_STATUS; the filename and playlist id are added only
     * when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, which stays as last written until the next setStatus, even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Required default constructor
     */
    public Audio477511_PlaylistManager() {
        // The name is given to the IntentService's worker thread.
        super("Audio477511_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onStartCommand or onHandleIntent call, so every broadcast path can
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly; during a save this is skipped
            // so the save can finish.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, so intents are handled strictly one after another in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a LOAD intent refuses files older than one day;
                // createLoadIntent passes 0 to disable that.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);
                Playlist playlist = null;

                // Check the filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a CANCEL can arrive on the main thread while
                    // load() runs. CANCELLED_LOADING then replaces whatever status loadPlaylist
                    // set.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only here, after a successful,
                            // uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // after a failed loader; it is sent in EXTRA_STATUS so receivers can tell
                        // which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getPlaylist();
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and it is not
                    // caught here, so callers must supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a null filename still reads the save flag.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Returns before building an expander, so the expander field keeps any earlier
                    // value.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its other metadata, so the built playlist keeps
                            // them alongside the tracks from the four arrays.
                            expander = new PlaylistExpander(playlist.id,
                                    playlist.title);

                            if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.mediaPath = playlist.mediaPath;
                                expander.image = playlist.image;
                                expander.trackType = playlist.trackType;

                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A CANCEL during expand() calls expander.cancel() from onStartCommand; that
                    // is detected here and no result is published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is recorded and AudioService informed before the broadcast, and
                        // the shared playlist becomes the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saves the expanded playlist, so the status moves on to SAVED or
                        // ERROR_SAVING and a second broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded or set yet, so there is no playlist id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may immediately override this with ERROR_SAVING when the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here. Let onStartCommand() set a flag.
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind queued work. The super call still queues it, where
        // onHandleIntent ignores it; stopSelf leads to onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

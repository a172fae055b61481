/*
 * Runs playlist jobs for the app on the single worker thread of an IntentService: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it. Every
 * job records its progress as a PlaylistStatus, both in a field and in a private SharedPreferences
 * file, so the static query methods can read it from other components. Results go out as local
 * broadcasts, and the static currentPlaylist holds the playlist that loads and expansions produce
 * and that saves write out. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which sets flags that the running job checks.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues start intents and handles them one at a time, so a LOAD, EXPAND or SAVE
 * never overlaps another job in the same instance.
 */
public class Audio477508_PlaylistManager extends IntentService {
	/**
	 * Action strings that callers put on start intents; the broadcast actions below go to local
	 * receivers.
	 */
	public static final String ACTION_PREFIX = "com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.";
	public static final String ACTION_BROADCAST_PREFIX = "com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager.broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras use their own prefix, which differs from the action prefix, so receivers must use
	 * these constants rather than build the keys themselves.
	 */
	public static final String EXTRA_PREFIX = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Key of the status entry in the private preferences file that setStatus writes and getStatus
	 * reads.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio477508_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio477508_PlaylistManager");
	}
	
	/***
	 * Creates the intent that asks this service to load a playlist file.
	 * @param playlistPathFilename - path of the playlist file
	 */
	static Intent createLoadIntent(Context context, String playlistPathFilename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio477508_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistPathFilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //don't check if it is stale
		return i;
	}

	/**
	 * Returns null when the load is cancelled or fails, when the file is stale, or when reading
	 * throws; in those cases status is left as LOADING or set to STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistPathFilename, long maxAgeOfFileInMilliseconds) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, playlistPathFilename);
				if ((loader.isCancelled() || loader.hasFailed()) == false) {
					// Example: now = 10,000 and a timestamp of 4,000 give an age of 6,000, which
					// is fresh under the one-day default; a timestamp later than now gives a
					// negative age and counts as stale.
					long playlistFileAge = now - this.loader.timestamp;
					// a maximum age of 0 or less turns the staleness check off
					if (maxAgeOfFileInMilliseconds <= 0 || (playlistFileAge >= 0 && playlistFileAge <= maxAgeOfFileInMilliseconds)) {
						//actually get the playlist.
						result = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast goes out, and before
						// onHandleIntent makes this the current playlist.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/***
	 * Gets the current status of the Playlist Manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name must match the one used in setStatus. If the key is missing, the result is
		// UNKNOWN; a stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences preferences = appContext.getSharedPreferences("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				String resultString = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()); 
				result = PlaylistStatus.valueOf(resultString);
			}

		}
		return result;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio477508_PlaylistManager.currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a save that succeeds sets SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String playlistPathFilename) {
		if (playlist != null && playlistPathFilename != null && !"".equals(playlistPathFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one that wraps the playlist, so cancel and onDestroy act
			// on the save rather than on an earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				loader.save(this, playlistPathFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, playlistPathFilename);
				this.broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistPathFilename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.ixtavio.pro.draggonballzringtones.Audio477508.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a static getStatus call on another thread sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistPathFilename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra reports the status field, so callers set the error status first and broadcast
		// after it.
		i.putExtra(EXTRA_STATUS, status.name());
		if (playlistPathFilename != null) {
			i.putExtra(EXTRA_FILENAME, playlistPathFilename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		boolean result = false;
		PlaylistStatus status = Audio477508_PlaylistManager.getStatus(appContext);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isLoading(ContextWrapper appContext) {
		boolean result = false;
		PlaylistStatus status = Audio477508_PlaylistManager.getStatus(appContext);
		// Counts EXPANDING as loading as well.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isBusy(ContextWrapper appContext) {
		boolean result = false;
		PlaylistStatus status = Audio477508_PlaylistManager.getStatus(appContext);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Has to be set here, before any intent is handled, because every handler broadcasts
		// through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is not cancelled, so the write can run to its end; a pending or
		// running expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING) {
			//cancel the loader, if we can
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0 instead.
				final long maxAgeOfFileInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAgeOfFileInMilliseconds);
					// A cancel from onStartCommand can arrive while the load is running, so the
					// flag and both helpers are checked after it returns.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (result != null) {
						if (result != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio477508_PlaylistManager.currentPlaylist = result;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.broadcastManager.sendBroadcast(i);
						}						
					}
					else
					{
						// The status carried here is the one loadPlaylist left behind: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
						// throwing.
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(i);
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is read once here, and its id is kept for error broadcasts
				// even if currentPlaylist changes later.
				Playlist playlist = Audio477508_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					// Missing ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.owner = playlist.owner;
								this.expander.guid = playlist.guid;
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								result = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because onStartCommand can cancel the expander
					// while it runs.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist, which becomes current
						// just below.
						AudioService.onPlaylistExpanded(result);
						
						
						if (result != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio477508_PlaylistManager.currentPlaylist = result;
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.broadcastManager.sendBroadcast(i);

						}
						// Runs after the EXPANDED broadcast, so receivers see the expansion even
						// if the save then fails.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist writes currentPlaylist to the given file and sets status to SAVED
				// or ERROR_SAVING.
				savePlaylist(Audio477508_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread and can set the cancel flags while a job is still running on the
		// worker. stopSelf leads to onDestroy once the service stops, and the CANCEL intent is
		// still queued by super, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (Audio477508_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

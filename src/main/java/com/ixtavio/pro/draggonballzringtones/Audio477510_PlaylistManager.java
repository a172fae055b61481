/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting
 * progress both through a status persisted in shared preferences and through local broadcasts. A
 * load reads a file through PlaylistLoader and accepts it only if its timestamp is within a
 * maximum age. An expand builds a larger playlist from four string-array resources on top of the
 * current one and can then save it, while a save writes the current playlist to a file. Successful
 * loads and expands replace the static current playlist, which callers read without binding.
 * Cancel requests act in onStartCommand so they can reach work already running.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477510_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value given to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives each service instance between intents; only a successful load or
	 * expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent is using them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set by a cancel request it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;

	static final String ACTION_LOAD = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager.broadcast.ERROR";

	public Audio477510_PlaylistManager() {
		super("Audio477510_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the 24-hour
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio477510_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Appending "action.LOAD" to this prefix gives exactly ACTION_LOAD; the broadcast names share
	 * it too, but the extra keys do not.
	 */
	public static String getPrefix() {
		return "com.ixtavio.pro.draggonballzringtones.Audio477510." + "PlaylistManager.";
	}
	
	private static final String PREFS = "com.ixtavio.pro.draggonballzringtones.Audio477510.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Reads the persisted value, so it works even when no service instance exists; a stored name
	 * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while saving, so onDestroy does not interrupt a save; an
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel(); 
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, and an expander
					// left from an earlier expand on this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast playlist is loaded.
							final Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(messageIntent);
						}
					} else {
						// Broadcast error loading playlist.
						// Check status for reason.
						final Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE or NOT_FOUND, ERROR_LOADING on an
						// IOException, or still LOADING when the loader failed without throwing.
						messageIntent.putExtra(EXTRA_STATUS, status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(messageIntent);
					}
				} else {
					// A null or empty filename is reported without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Playlist expanded = null;
					// An absent extra leaves 0, which is then passed straight to getStringArray.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the flag is read and savePlaylist later
					// rejects the null and reports ERROR_SAVING.
					if (!("".equals(filename)))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts skips building the expander
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the current playlist's id and title, and the
							// metadata copied below carries its description, link, author and
							// image into the result.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.image = playlist.image;
								// The four arrays are passed side by side; expand runs first and
								// build produces the new Playlist.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled mid-run discards its result, so currentPlaylist keeps
					// the unexpanded playlist.
					if (this.expander != null && this.expander.isCancelled()) { // expander cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before it replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Broadcast playlist is expanded.
							final Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(messageIntent);
						}
						// Saving overwrites the EXPANDED status with SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so a load must succeed
					// first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when the intent is handled, including a playlist
				// replaced by an earlier queued expand.
				Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000,
					// which is within 86,400,000, so the playlist is FRESH. A timestamp later than
					// now gives a negative age and the playlist is STALE. Only the FRESH path
					// returns a non-null playlist.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// trigger service update
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, final String filename) {
		if (playlistToSave != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING); 
			// Stored in the loader field so a cancel request or onDestroy can reach it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist is saved.
				final Intent messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(messageIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for a null playlist, a null or empty filename, and a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * The field is set first because broadcasts read it; commit writes synchronously, so a
	 * getStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error with the current status.
		final Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(messageIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

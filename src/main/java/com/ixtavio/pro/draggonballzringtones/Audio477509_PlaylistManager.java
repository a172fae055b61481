/*
 * Background service that loads, expands and saves a playlist shared through a static field,
 * handling one queued intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus both in an instance field and in private shared preferences, so the static
 * is...() helpers can read progress from other components. Each outcome goes out as a local
 * broadcast carrying the filename, playlist id or status. Expand and save act on the static
 * current playlist, which a successful load or expand replaces and setCurrentPlaylist can set.
 * Cancel intents are caught in onStartCommand on the main thread, which flips volatile state that
 * the worker checks.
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

public class Audio477509_PlaylistManager
	extends IntentService
{
	/**
	 * Shared by every instance of the service and by callers of the static accessors; it stays
	 * null until a load or expand succeeds or setCurrentPlaylist is called, and expand and save
	 * both start from it.
	 */
	private static Playlist currentPlaylist=null;
	public static String getActionPrefix() { return "com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager."; }
	public static final String ACTION_LOAD=getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND=getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE=getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL=getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED=getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED=getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR=getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_STATUS="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RESID="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RESID="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS ="com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;

/**
 * Each holds the task currently running so that onStartCommand and onDestroy, on the main thread,
 * can cancel it; every load, save or expand replaces the matching field with a new object.
 */
private volatile Playlist.PlaylistExpander playlistExpander = null;
private volatile Playlist.PlaylistLoader playlistLoader = null;

/**
 * Set only by a cancel intent and never reset in this class, so it stays true for the rest of this
 * service instance's life.
 */
private volatile boolean cancelled = false;

	/**
	 * The max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * the limit is above zero; without the extra, onHandleIntent uses a 24 hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio477509_PlaylistManager.class
			);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it returns the enum named by
	 * the last setStatus call, whichever service instance made it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
					"com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager",
					Context.MODE_PRIVATE
			);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			retval = PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS,
								PlaylistStatus.UNKNOWN.name()
						)
			);
		}
		return retval;
	}
	/**
	 * These helpers only test the persisted status, so they report what was last written, even if
	 * the service has since been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() { return Audio477509_PlaylistManager.currentPlaylist; }
	static void setCurrentPlaylist(Playlist value) { Audio477509_PlaylistManager.currentPlaylist = value; }
	public Audio477509_PlaylistManager() {
		super("Audio477509_PlaylistManager");
	}

	/**
	 * Returns null when the loader is cancelled or failed, the file is stale, missing or
	 * unreadable; only a fresh read sets FRESH, notifies AudioService and returns the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;
		try {
			// Despite its name, this holds the current time taken before loading and is the
			// reference point for the age of the loader's timestamp.
			long expiry = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// Status is left as the caller set it (LOADING), so onHandleIntent either reports a
			// cancel or broadcasts not-loaded with that status.
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
			long age = expiry - playlistLoader.timestamp;
			// With a limit of 86400000 and a timestamp 25 hours old, age is 90000000 and the file
			// is STALE; a timestamp in the future (negative age) is also treated as stale.
			if(maxAgeMillis > 0
					&& (age < 0 || age > maxAgeMillis )) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// playlist stays null
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (java.io.IOException ex){
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Without a playlist or a non-empty filename the loop is skipped, success stays false, and the
	 * method sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename))
			while (true){
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader( playlist );
		if(playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			break;
		}
		setStatus(PlaylistStatus.SAVED);
		success = true;
		break;
	}
		if(success) {
			// broadcast playlist saved intent
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null );
		}
	}

	/**
	 * The status goes into both the field and preferences; commit() writes synchronously on the
	 * calling thread, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs =
			getSharedPreferences(
					"com.ixtavio.pro.draggonballzringtones.Audio477509.PlaylistManager",
					Context.MODE_PRIVATE
			);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null ){
			editor.putString(PREF_STATUS,
						value.name());
			editor.commit();
			}
		}

	}

	/**
	 * The status extra lets receivers tell which failure happened; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must exist before the
		// first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading, but not saving
		if(status != PlaylistStatus.SAVING){
		  if (playlistLoader != null) {
			if(playlistLoader.isPending()
					|| playlistLoader.isRunning())
			playlistLoader.state
				= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		  }
		}
		// cancel expanding
		if (playlistExpander != null) {
			if(playlistExpander.isPending() ||
					playlistExpander.isRunning())
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist
					playlist = null;
				final String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, used when the extra is absent; createLoadIntent sends 0
				// instead, which turns the check off.
				long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
				if(filename == null
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel takes precedence over the result, so even a playlist that did load is
				// dropped and not published here.
				if(cancelled
					||
					(playlistLoader != null &&
						playlistLoader.isCancelled()
					)
					||
					(playlistExpander != null
						&& playlistExpander.isCancelled())
					)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null );
					return;
				}
				if(playlist != null) {
					// broadcast playlist loaded intent
					if (playlist != null) {
						Intent intentLoaded = new Intent();
						intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// set current playlist
						Audio477509_PlaylistManager.currentPlaylist = playlist;
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentLoaded);
					}
				} else {
					// broadcast playlist not loaded intent
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why nothing loaded, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					intentLoaded.putExtra(EXTRA_STATUS, status.name());
					intentLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentLoaded);
				}
			} // loading playlist
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist
					playlist = Audio477509_PlaylistManager.currentPlaylist;
				Playlist
					newPlaylist = null;
				if(playlist!=null) {
					String playlistId = playlist.id;
					// A missing id defaults to 0, which is not a valid resource, so getStringArray
					// throws Resources.NotFoundException; callers must supply all four arrays.
					int filesResId =
						intent.getIntExtra(
							EXTRA_FILES_RESID,
							0);
					int titlesResId =
						intent.getIntExtra(
							EXTRA_TITLES_RESID,
							0);
					int descriptionsResId =
						intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RESID,
							0);
					int trackTypesResId =
						intent.getIntExtra(
							EXTRA_TRACK_TYPES_RESID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and ends in ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filename)
						&&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false)
						);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id );
						return;
					} else {
						if(playlist != null) {
							// expand to new playlist
							Resources resources =
								getResources();
							if(resources != null) {
								playlistExpander =
									new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title
									);
								if (playlistExpander != null) {

									String[]
										filesArray =
										resources.getStringArray( filesResId );
									String[]
										titlesArray = resources.getStringArray( titlesResId );
									String[]
										descriptionsArray =
											resources.getStringArray( descriptionsResId );
									String[]
										trackTypesArray = resources.getStringArray( trackTypesResId );
									playlistExpander.author = playlist.author;
									playlistExpander.copyright = playlist.copyright;
									playlistExpander.description = playlist.description;
									playlistExpander.link = playlist.link;
									newPlaylist =
										playlistExpander.expand(
													filesArray,
													titlesArray,
													descriptionsArray,
													trackTypesArray
										)
										.build();

								}
								else {
									// something is wrong
									newPlaylist = null;
								}
							}
						}
					}
					// The expander may have been cancelled from the main thread while expand ran;
					// its result is then discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId );
						return;
					}
					if(newPlaylist != null) {

						// The expanded playlist replaces the current one before the broadcast, so
						// a receiver that calls getCurrentPlaylist gets the new list.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						// broadcast playlist expanded intent
						if (newPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio477509_PlaylistManager.currentPlaylist = newPlaylist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}
						// The save runs on this same worker thread before the next queued intent.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);

						}
					} else {
						// not expanding playlist;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId );

					}

				} else {
					// Expanding needs a loaded current playlist; with none there is no id to
					// report, so both extras are omitted.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null );
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// save current playlist
				Playlist playlist=Audio477509_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and then reports success or failure itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel acts at once instead of
	 * waiting behind the current job; the intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state
						= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// request stop
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

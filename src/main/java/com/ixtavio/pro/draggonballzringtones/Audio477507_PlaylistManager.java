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
 * <p>Loads, expands and saves playlists in the background for the AudioService class.
 * The current status is kept in the shared preferences and the results are sent as
 * local broadcasts.</p>
 */
public class Audio477507_PlaylistManager extends IntentService {

	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread. Being volatile, a cancel becomes visible to the running operation without
	 * locking.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is never reset to false in this class. After one CANCEL, every later LOAD and
	 * EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate, which runs before any onHandleIntent call.
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	 * Send the LOAD Intent to the service to initialize the Playlist and load it 
	 * into memory.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.LOAD", null, 
				context, Audio477507_PlaylistManager.class);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so this intent reads the
		// file however old it is. The one-day default in onHandleIntent applies only when this
		// extra is absent.
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return(intent);
	}

	/*
	 * If the file is missing, the status is set to NOT_FOUND; on any other read error it
	 * is set to ERROR_LOADING.  If the playlist is older than the given maximum age, it is
	 * not loaded and the status is set to STALE.  If the load is successful, the playlist
	 * is returned and the status is set to FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			final PlaylistLoader loader = this.loader;
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports a failure or a cancel right after open, null is returned and
				// no status is set, so the stored status stays LOADING.
				if (loader.hasFailed() || loader.isCancelled()) {
					return(playlist);
				}
				// Age is measured from just before open. Example: with the 86,400,000 ms default,
				// a file stamped 25 hours ago gives an age of 90,000,000 and is STALE.
				final long age = startTime - loader.timestamp;
				// A maxAgeMillis of 0 or less skips this check. A timestamp in the future gives a
				// negative age and also counts as STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					status = PlaylistStatus.STALE;
					setStatus(status);
					// A stale file yields null, which the LOAD handler reports as
					// PLAYLIST_NOT_LOADED carrying STALE.
					playlist = null;
				} 
				else {
					playlist = loader.readPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					// AudioService is told here, before the caller sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(final FileNotFoundException e) {
				// This catch must stay before the IOException catch, because Java rejects a
				// subclass catch placed after its superclass.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch(final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return(playlist);
	}

	/**
	 * Determine the status of the PlaylistManager based on the shared preferences of 
	 * the given context.
	 * 
	 * @param context		the context that opened the PlaylistManager.
	 * @return				the stored status of the PlaylistManager, or UNKNOWN if the
	 * 						status cannot be determined.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one setStatus writes to.
		final SharedPreferences prefs = context.getSharedPreferences("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors. It is
	 * the input for EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Create a new Playlist Manager. Used by the Android application framework.
	 */
	public Audio477507_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio477507_PlaylistManager");
	}

	/**
	 * Get the prefix for all actions related to running this service. 
	 * @return			the prefix for all actions of this service.
	 */
	public static String getActionPrefix() {
		// Must stay equal to the start of every action string handled in onHandleIntent and
		// onStartCommand.
		return("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.");
	}

	/**
	 * Keep a reference to the last playlist that was loaded for internal use.
	 * 
	 * @param playlist	the current playlist loaded by the Manager.
	 */
	static void setLoadedPlaylist(final Playlist playlist) { 
		Audio477507_PlaylistManager.loadedPlaylist = playlist;
	}

	/*
	 * Save the playlist to the file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// The status must be SAVING before the loader is replaced, because onDestroy leaves
			// the loader alone only while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					final PlaylistStatus status = PlaylistStatus.SAVED;
					setStatus(status);

					/*
					 * Broadcast the fact that the playlist was saved to the file.
					 */
					final Intent intent = new Intent();
					intent.setAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", filename);
					// Reached only after write returns without an exception.
					this.broadcastManager.sendBroadcast(intent);
					return;
				}
				catch(final IOException e) {
					e.printStackTrace();
				}
			}
		}		
		// Reached for a null playlist, a null or empty filename, or a failed write. The FILENAME
		// extra is omitted from the broadcast when the filename is null.
		final PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	/**
	 * Set the status of the PlaylistManager and store it in the shared preferences. 
	 * 
	 * @param status		the new status for this method.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is what broadcastError and onDestroy read. The preference copy is what the
		// static readStatus helpers see.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously. Every caller runs on the worker thread, so the main
				// thread does not block here.
				editor.commit();
			}
		}
	}

	/**
	 * Reads this.status, so callers must call setStatus first for the broadcast to carry the right
	 * status.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		/*
		 * Broadcast the fact that an operation on the playlist failed.
		 */
		final Intent intent = new Intent();
		intent.setAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Return the current loaded playlist.
	 * 
	 * @return		the currently loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}

	/**
	 * Determine if the PlaylistExpander is expanding a playlist.
	 * 
	 * @return				true if the expander is running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// These helpers read the stored preference rather than the field, so they work from other
		// components without a service instance.
		final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine if the PlaylistManager is loading or expanding a playlist.
	 * 
	 * @param context		the activity that opened the PlaylistManager.
	 * @return				true if the manager is running an operation.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine if the PlaylistManager is saving or expanding a playlist.
	 * 
	 * @param context		the activity that opened the PlaylistManager.
	 * @return				true if the manager is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Create a broadcast manager for use during all Intent processing.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Cancel loading and expanding when the service is destroyed.  A running save
	 * operation is not cancelled.
	 */
	@Override
	public void onDestroy() {

		/*
		 * If there is a loading operation pending or running, cancel it.  Use a guard to see
		 * if the status is saving.  If it is, leave the save operation alone so that
		 * we will have a consistent file.
		 */
		if (this.status != PlaylistStatus.SAVING && this.loader != null)
			if (this.loader.isRunning() || this.loader.isPending()) {
				// The loader is cancelled by setting its state directly. The expander below uses
				// its cancel method instead.
				this.loader.state = LoaderState.CANCELLED;
			}
		
		/*
		 * If there is an expanding operation pending or running, cancel it.
		 */
		if (this.expander != null)
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		super.onDestroy();
	}

	/*
	 * This method handles the LOAD, EXPAND and SAVE Intents.
	 * 
	 *      ACTION	
	 *      	LOAD:	Load a playlist given a filename and a maximum age.  
	 *      SAVE:	Save the last loaded playlist to a file using the filename given in the Intent.
	 *      EXPAND:	Use the resource arrays in the application context to expand the currently
	 *      loaded playlist.  
	 *      CANCEL:	Handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		/*
		 * Each time the service is requested to run an operation, check the action
		 * and perform that operation on the playlist.
		 */
		if (intent != null) {
			final String action = intent.getAction();

			/*
			 * Action LOAD:
			 * 
			 * Load the playlist from a local file and broadcast whether it was loaded.
			 */
			if ("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.LOAD".equals(action)) {
				// Status is stored before any check, so isLoadingOrExpanding reports true for the
				// whole operation.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME");

				// 24*60*60*1000 = 86,400,000 ms, one day. It is used only when the extra is
				// missing.
				final long maxAgeMillis = intent.getLongExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24*60*60*1000);
				/*
				 * If the filename is not valid, report an error.
				 */
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					final PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}

				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from onStartCommand, or a cancelled expander left from an earlier
				// EXPAND, overrides the load result and is reported as CANCELLED_LOADING.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || 
						(this.expander != null && this.expander.isCancelled())) {
					final PlaylistStatus status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					final String playlistId = null;
					broadcastError(filename, playlistId);
				}
				else {

					/*
					 * Send a message that the playlist has been loaded.
					 */
					if (loadedPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored statically so later EXPAND and SAVE intents work on this
						// playlist.
						Audio477507_PlaylistManager.loadedPlaylist = loadedPlaylist;
						loadedIntent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					} 

					/*
					 * Send a message that the playlist has NOT been loaded, use the status
					 * stored above as the status for this message.
					 */
					else {
						final Intent unloadedIntent = new Intent();
						unloadedIntent.setAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// this.status is whatever loadPlaylist stored: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING if it returned early.
						unloadedIntent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS", this.status.name());
						unloadedIntent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(unloadedIntent);
					}
				}
			}

			/*
			 * Action EXPAND:
			 * 
			 * Use the resource arrays in the application context to expand the currently
			 * loaded playlist.  If the intent contains a filename and asks for it, the
			 * playlist is saved to that file after it is expanded.
			 */
			else if ("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs an earlier LOAD or setLoadedPlaylist. Without one, the status
				// becomes ERROR_EXPANDING.
				final Playlist basePlaylist = Audio477507_PlaylistManager.loadedPlaylist;
				Playlist playlist = null;
				if (basePlaylist != null) {

					/*
					 * Remember the id of the playlist for the broadcasts.
					 */
					final String playlistId = basePlaylist.id;

					/*
					 * Unpack the resource IDs from the expander Intent.
					 */
					final int filenamesResId = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID", 0);
					// A missing resource ID extra defaults to 0, which getStringArray below
					// rejects with Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename passes this test, so SAVE_AFTER_EXPANDING still applies and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					/*
					 * Do a quick double check to ensure we are not in a 'cancelled' state before we
					 * take the time to use the expander.
					 */
					if (this.cancelled) {
						final PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);

						/*
						 * Send a message declaring that the expander was cancelled.
						 */
						broadcastError(null, basePlaylist.id);
						return;
					} 
					else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							/*
							 * Create an expander for the id and name of the base playlist.
							 */
							this.expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (this.expander != null) {
								/*
								 * Build the playlist using the resource arrays indicated by the
								 * resource IDs from the Intent.
								 */
								final String[] filenames = resources.getStringArray(filenamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypeResId);
								this.expander.description = basePlaylist.description;
								this.expander.author = basePlaylist.author;
								this.expander.link = basePlaylist.link;
								this.expander.image = basePlaylist.image;
								// The isCancelled check below takes priority over whatever this
								// returns.
								playlist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					/*
					 * Report that the expander was cancelled.
					 */
					if (this.expander != null && this.expander.isCancelled()) {
						final PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);

						/*
						 * Send a message declaring that the expander was cancelled.
						 */
						broadcastError(null, playlistId);
					}

					/*
					 * Set the current playlist to be the expanded list if there is one.
					 */
					else if (playlist != null) {
						final PlaylistStatus status = PlaylistStatus.EXPANDED;
						setStatus(status);
						AudioService.onPlaylistExpanded(playlist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a second EXPAND starts
						// from the expanded list.
						Audio477507_PlaylistManager.loadedPlaylist = playlist;
						expandedIntent.putExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);

						/*
						 * Use the filename from the Intent to save the playlist.
						 */
						if (save) {
							// Saving happens after the EXPANDED broadcast, so listeners see
							// EXPANDED before SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} 

					/*
					 * If the expander returned a null playlist, then we have hit an error.
					 */
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 

				/*
				 * If the base playlist is null, then we have hit an error.
				 */
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			/*
			 * Action SAVE:
			 * 
			 * Create a serialized file to store the playlist object.
			 */
			else if ("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio477507_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME");
				// A SAVE before any LOAD passes null here and ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}

			/*
			 * Action CANCEL:
			 * 
			 * Nothing to do here; the cancellation is handled in onStartCommand.
			 */
			else if ("com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/*
	 * If the Intent has the action CANCEL, then any loading or expanding operation will be
	 * stopped and the service is stopped.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.ixtavio.pro.draggonballzringtones.Audio477507.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set first, so an operation that checks the flag sees the cancel even if the loader
			// or expander has not been created yet.
			this.cancelled = true;

			/*
			 * Cancel the loader if it is created.
			 */
			if (this.loader != null) {
				this.loader.state = LoaderState.CANCELLED;
			}

			/*
			 * Cancel the expander if it is created.
			 */
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats these cancels unless a save is in
			// progress.
			stopSelf();
		}
		// super still queues the CANCEL intent, and onHandleIntent does nothing for it.
		return(super.onStartCommand(intent, flags, startId));
	}

}

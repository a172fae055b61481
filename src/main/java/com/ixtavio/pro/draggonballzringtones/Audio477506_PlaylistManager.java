/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Clients start it with LOAD, EXPAND, SAVE or CANCEL
 * intents. LOAD reads a stored playlist and rejects it if it is older than a maximum age; EXPAND
 * rebuilds the loaded playlist from four string-array resources; SAVE writes the loaded playlist
 * to a file. The result of LOAD and EXPAND is kept in a static field shared by every instance and
 * by the static accessors, so EXPAND and SAVE need an earlier successful LOAD or a call to
 * setLoadedPlaylist. Each step records its status in shared preferences, where static helpers can
 * read it without a service instance.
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

public class Audio477506_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.action.CANCEL";
    
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager.broadcast.ERROR";
	
    private static final String EXTRA_FILENAME = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixtavio.pro.draggonballzringtones.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread. A load replaces it with a fresh loader, and a
     * save replaces it with a loader wrapping the playlist being written.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is the same object the static accessors
     * and the SAVE and EXPAND branches see.
     */
    private static Playlist loadedPlaylist;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so later LOAD and EXPAND
     * requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts send its name as the status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
	@Override
    public void onCreate() 
	{
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() 
	{
        // While the status is SAVING the store is left alone, so teardown does not mark a loader
        // that is writing a file as cancelled.
        if (( status != PlaylistStatus.SAVING ) && ( playlistStore != null )) 
        {
        	if (playlistStore.isPending() || playlistStore.isRunning()) 
        	{
        		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
        	}
        }
        
        if (( expander != null )) 
        {
        	if (expander.isPending() || expander.isRunning()) 
        	{
        		expander.cancel() ;
        	}
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Playlist playlist;
        Intent broadcastIntent;
        Resources resources;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;

        if (intent != null) 
        {
            final String action = intent.getAction();


            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms, one day;
                // a value of 0 or less turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (( filename != null ) && !"".equals(filename)) 
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // The expander test also catches an expander left over from an earlier EXPAND
                    // that a CANCEL stopped.
                    if (cancelled || ( playlistStore != null && playlistStore.isCancelled() ) || ( expander != null && expander.isCancelled() )) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null) ;
                    } 
                    else 
                    {
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
					              broadcastIntent = new Intent();
	                              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                              loadedPlaylist = playlist;
	                              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                              broadcastManager.sendBroadcast(broadcastIntent);
                              }
                        }
                        else 
                        {
                            // The status extra holds whatever loadPlaylist left behind, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } 
                else 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null) ;
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared static field, so the rest of this branch works on
                // one playlist even if the field changes.
                final Playlist currentPlaylist = loadedPlaylist;

                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null) ;
                    return;
                }

                // Captured before expanding, so every error broadcast below names the playlist
                // that was being expanded.
                final String playlistId = currentPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent, so the caller must
                // supply all four array resources.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id) ;
                    playlist = null;
                    return;
                } 
                else if (currentPlaylist == null) 
                {
                    playlist = null;
                } 
                else if ( ( resources = getResources() ) == null) 
                {
                    playlist = null;
                } 
                else 
                {
                    // Stored in the field rather than a local, so a CANCEL handled by
                    // onStartCommand on the main thread can reach it and stop it.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander == null) 
                    {
                        playlist = null;
                    } 
                    else 
                    {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);

                        final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                        expander.author = currentPlaylist.author;
                        expander.image = currentPlaylist.image;
                        expander.description = currentPlaylist.description;
                        expander.copyright = currentPlaylist.copyright;
                        playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
                    }
                }

                // If the expander was cancelled during expand, its result is thrown away and
                // neither loadedPlaylist nor AudioService sees it.
                if (( expander != null ) && expander.isCancelled()) 
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId) ;
                    return;
                } 
                else 
                {
                    if (playlist == null) 
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId) ;
                    } 
                    else 
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces
                        // loadedPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if ( playlist != null )
                        {
                             broadcastIntent = new Intent();
                             broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                             broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                             loadedPlaylist = playlist;
                             broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                             broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Writes the expanded playlist, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) 
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds, which may have been set through
                // setLoadedPlaylist rather than by a LOAD.
                savePlaylist(loadedPlaylist, filename);
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // CANCEL has to act here on the main thread, because onHandleIntent runs queued intents in
        // order and would reach a CANCEL only after the current load or expansion had finished.
        if (( intent != null ) && ACTION_CANCEL.equals(intent.getAction())) 
        {
            cancelled = true;

            if (( playlistStore != null )) 
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (( expander != null )) 
            {
            	expander.cancel() ;
            }

            stopSelf();
        }

        // The CANCEL intent is still handed to the superclass, which queues it; that is why its
        // branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) 
        {
            try 
            {
                // The time is read before loading starts, so the time spent reading the file does
                // not count towards the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) 
                {
                    return null;
                } 
                else 
                {
                    // Worked example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age is 90,000,000, which exceeds maxAge, so the playlist is STALE. A
                    // negative age, meaning a timestamp ahead of the clock, is also treated as
                    // stale.
                    long age = now - playlistStore.timestamp;

                    if (( maxAge > 0 ) && (( age < 0 ) || ( age > maxAge ))) 
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } 
                    else 
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } 
            catch (FileNotFoundException e) 
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached only after one of the exceptions, so the value returned here is null.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) 
    {
        // A null playlist and a null or empty filename are both refused with ERROR_SAVING and an
        // error broadcast, and nothing is written.
        if (( playlist == null ) || (( filename == null ) || "".equals(filename))) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null) ;
        } 
        else 
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared store field, which is why onDestroy checks for the SAVING status
            // before cancelling it.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if ( playlistStore != null ) 
            {
                try 
                {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null) ;
                }
            }
        }
    }

    private void broadcastError(String filename, String playlistId ) 
    {
        // The status name is always included; the filename and playlist id are added only when
        // they are non-null, so receivers must allow either to be missing.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus( PlaylistStatus status ) 
    {
        this.status = status;
        // commit writes synchronously, so a readStatus call that follows sees the new value. The
        // preferences name must match the one used in readStatus.
        SharedPreferences settings = getSharedPreferences("com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager", Context.MODE_PRIVATE);

        if ( settings != null ) 
        {
          SharedPreferences.Editor editor = settings.edit();

          if ( editor != null ) 
        	{
              editor.putString("STATUS", status.name());
              editor.commit();
          }
        }
    }

    static PlaylistStatus readStatus( ContextWrapper contextWrapper ) 
    {
        // Falls back to UNKNOWN when nothing has been stored yet.
        String statusName = PlaylistStatus.UNKNOWN.name();

        SharedPreferences settings = contextWrapper.getSharedPreferences("com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager", Context.MODE_PRIVATE);

        if (( settings != null ) && settings.contains("STATUS")) 
        {
        	statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        }

        // Enum valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant.
        return PlaylistStatus.valueOf(statusName);
    }
    
    /**
     * These checks read the persisted status, not the instance field, so any context can call them
     * without a running service; the value is whatever setStatus last wrote.
     */
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ));
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will use, without
     * going through LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) 
    {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() 
    {
        return loadedPlaylist;
    }
    
    /**
     * The returned prefix begins every ACTION_ and BROADCAST_ name above, but not the EXTRA_
     * names, which use a shorter prefix.
     */
    public static String getActionPrefix() 
    {
    	return "com.ixtavio.pro.draggonballzringtones.Audio477506.PlaylistManager." ;
    }

    static Intent createLoadIntent ( Context context , String filename )
    {
        Intent intent = new Intent ( ACTION_LOAD , null , context , Audio477506_PlaylistManager.class ) ;
        intent.putExtra ( EXTRA_FILENAME , filename ) ;
        // A maximum age of 0 turns off the staleness check, so a load started through this helper
        // accepts a saved playlist however old it is.
        intent.putExtra ( EXTRA_MAX_AGE_MILLISECS , 0L ) ;
        
        return intent ;
    }
    
    public Audio477506_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audio477506_PlaylistManager");
    }
}

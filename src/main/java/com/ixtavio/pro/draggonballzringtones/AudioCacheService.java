/*
 * Keeps the in-memory audio download map (AudioCacheMap) for one current cache file and drives the
 * downloader, loader, saver and updater services through intents, reacting to their local
 * broadcasts through four inner receivers registered in onCreate. A download request goes through
 * startDownload, which marks the item QUEUED, assigns a destination path, enters the foreground
 * and records the URI in pendingDownloads. The FileDownloader replies (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) then update item state, the notification and the counters, while
 * replies that belong to another cache file are handed to AudioCacheUpdater. Switching files saves
 * the current map first, and savingFile and loadingFile keep a second save or load for the same
 * name from starting while one is outstanding. Every status change sets lastChangeTime, so when
 * activeDownloads drops to zero, or the service is destroyed, the map is saved only if it changed.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients bound through ServiceBinder, which call its public methods directly, and also
 * takes intent actions in onStartCommand; setProgress, setState and setCached implement
 * CacheRequest by delegating to the current map.
 */
public class AudioCacheService extends Service implements CacheRequest
{
    /**
     * Static name-to-map table shared by every instance, created lazily on the first
     * registerCache. The saver intent carries only a file name, so the map stays reachable by that
     * name through getCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * The four receiver fields are created and registered once in onCreate, then unregistered and
     * set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
    /**
     * Optional extra listener; statusListener forwards each status change to it when it is
     * non-null.
     */
    private StatusListener listener;
    /**
     * Name of the cache file that the map in cache belongs to; it stays "" until the first
     * switchFile, and replies tagged with another name are treated as foreign.
     */
    private String currentFile = "";
    /**
     * A file to load once the current save finishes. Saver replies load it and then clear it;
     * loadFile also clears it when that name is loaded directly.
     */
    private String nextFile = "";
    /**
     * Name of the save or load in flight, "" when there is none; a reply naming a different file
     * is ignored, and a repeat request for the same name is dropped.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Built once and reused, so that each progress update rewrites the same foreground
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * hasChanged compares these two: a change at 1000 ms after a save at 900 ms leaves the map
     * dirty, and a later SAVED reply at 1200 ms makes it clean again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    // pendingDownloads holds the URLs that are being downloaded, possibly for
    // a file other than currentFile.
    private Set<String> pendingDownloads;

    // activeDownloads counts active downloads; when it reaches zero the service
    // leaves the foreground.
    private int activeDownloads;

    /**
     * Called from statusListener and after a load or merge, so that saveIfChanged will write the
     * map.
     */
    private void markChanged()
    {
	lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Runs only when the saver reports SAVED for the name in savingFile.
     */
    private void markSaved()
    {
	lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Hands a download result for a non-current cache file to AudioCacheUpdater as a foreground
     * service, and returns silently when any of the three strings is null or empty.
     */
    private void startUpdater(String fileName, String key, String path, Intent downloaderIntent)
    {
	if (fileName == null || fileName.isEmpty())
	    return;

	if (key == null || key.isEmpty())
	    return;

	if (path == null || path.isEmpty())
	    return;

	Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
	// The downloader's extras are copied first, so the three putExtra calls after this override
	// any keys with the same name, such as AUDIO_CACHE_FILENAME.
	if (downloaderIntent != null)
	    intent.putExtras(downloaderIntent.getExtras());

	intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUDIO_CACHE_FILENAME", fileName);
	intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.KEY", key);
	intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.PATH", path);

	ContextCompat.startForegroundService(this, intent);
    }

    /**
     * An empty or null name is ignored and a null map removes the entry; the checks also keep
     * nulls out of ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCache(String fileName, AudioCacheMap map)
    {
	if (fileName != null && fileName.length() > 0)
	{
	    if (cacheMaps == null)
		cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
	    if (cacheMaps != null)
	    {
		if (map != null)
		    cacheMaps.put(fileName, map);
		else
		    cacheMaps.remove(fileName);
	    }
	}
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
	AudioCacheMap map = null;
	if (fileName != null && fileName.length() > 0 && cacheMaps != null)
	    map = cacheMaps.get(fileName);
	return map;
    }

    /**
     * Called when the last active download finishes and from onDestroy. If currentFile is still
     * "", startSave ignores the request.
     */
    private void saveIfChanged()
    {
	if (hasChanged())
	{
	    long nowTime = System.currentTimeMillis();
	    startSave(currentFile, cache);
	}
    }

    /**
     * Persists a "notfound_" + name flag in the private "AudioCacheService" preferences;
     * loadAndMerge reads it and never starts the loader for that name again. apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName)
    {
	if (fileName != null && fileName.length() > 0)
	{
	    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
	    if (prefs != null)
	    {
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null)
		{
		    edit.putBoolean("notfound_" + fileName, true);
		    edit.apply();
		}
	    }
	}
    }

    /**
     * Registers the map under the name, records savingFile and starts AudioCacheSaver. Starting a
     * save for a different name replaces savingFile, so the reply to the earlier save is then
     * ignored by the saver receiver.
     */
    private void startSave(String fileName, AudioCacheMap cache)
    {
	if (fileName != null && fileName.length() > 0)
	{
	    if (cache != null)
	    {
		if (!fileName.equals(savingFile))
		{
		    Intent intent = new Intent(this, AudioCacheSaver.class);
		    registerCache(fileName, cache);
		    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME", fileName);
		    savingFile = fileName;
		    ContextCompat.startForegroundService(this, intent);
		}
	    }
	}
    }

    /**
     * Makes fileName the current cache file. With no registered map, the map in use (with merge
     * true) or a fresh one is registered and the file is loaded; the LOADED reply calls back here
     * with merge true. When merge is true and the registered map differs from the one in use,
     * entries held in memory are merged into the registered map before it replaces it. Listeners
     * are reassigned so status and delete events from the new map reach this service.
     */
    private void setCurrent(String fileName, boolean merge)
    {
	AudioCacheMap newCache = getCache(fileName);
	if (newCache == null)
	{
	    // With merge true and a map already in memory, that map is reused and registered under the
	    // new name, so its entries survive until the loaded data arrives; otherwise a fresh map is
	    // made.
	    if (!merge || cache == null)
		cache = new AudioCacheMap(deleteListener);
	    cache.statusListener = statusListener;
	    registerCache(fileName, cache);
	    // Loading is asynchronous. The LOADED receiver acts only when its file equals currentFile,
	    // which is set below, so a reply for a file already switched away from is dropped.
	    loadFile(fileName);
	}
	else
	{
	    newCache.deleteListener = deleteListener;
	    newCache.statusListener = statusListener;
	    // The identity check stops a map from being merged into itself.
	    if (merge && cache != null && newCache != cache)
		newCache.mergeFrom(cache);
	    cache = newCache;
	}
	currentFile = fileName;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChanged()
    {
	return (lastChangeTime > lastSaveTime);
    }

    /**
     * Folds the map loaded for an older cache file into the current one: the current entries are
     * merged into the loaded map, that map becomes cache under currentFile, and the older file is
     * then deleted, flagged not found and unregistered. Returns true only when a map was
     * registered for fileName and fileName differs from currentFile.
     */
    private boolean mergeCache(String fileName)
    {
	boolean retval = false;
	if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile))
	{
	    // get the cache for the specified fileName if we have one
	    AudioCacheMap otherCache = getCache(fileName);
	    if (otherCache != null)
	    {
		if (otherCache != null)
		{
		    otherCache.deleteListener = deleteListener;
		    otherCache.statusListener = statusListener;
		    if (otherCache != cache && cache != null)
			otherCache.mergeFrom(cache);
		    cache = otherCache;
		    // keep the merged cache registered under currentFile
		    registerCache(currentFile, cache);
		}

		// delete the file for the cache we're merging with
		File path = getFileStreamPath(fileName);
		String pathString = path.getAbsolutePath();
		if (path.exists())
		    (new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		    {
			@Override
			public void onDeleteResult(boolean result)
			{
			}
		    })).execute(pathString);

		// mark the file as not found
		markNotFound(this, fileName);

		// remove cache for the specified fileName
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
		    cacheMaps.remove(fileName);
		retval = true;
	    }
	}
	return retval;
    }

    /**
     * Turns a map's delete results into DELETED or ERROR broadcasts. It is passed to each map this
     * service creates and reassigned to each map adopted from cacheMaps.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
	@Override
	public void onDeleted(final String fromUri, String path, boolean success)
	{
	    if (success)
		broadcastDeleted(fromUri, path);
	    else
		broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
	}
    };

    /**
     * The map for currentFile, set to null in onDestroy, which is why the public methods check for
     * null. Field initializers run in textual order, so this line must follow deleteListener or it
     * would receive null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Each status change marks the map dirty, broadcasts STATUS_CHANGE with the state's enum name
     * and the URI, and then forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
	@Override
	public void onStatusChanged(String fromUri, CacheItem.CacheState state)
	{
	    markChanged();
	    Intent intent = new Intent();
	    intent.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.STATUS_CHANGE");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.STATUS", state.name());
	    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILE", fromUri);
	    localBroadcastManager.sendBroadcast(intent);
	    if (listener != null)
		listener.onStatusChanged(fromUri, state);
	}
    };

    /**
     * Posts on the "audio_cache" channel that onCreate creates on Android O and later;
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set goes back to null when it is empty, which is why isPending checks for null first.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Balances one activeDownloads++ from startDownload. The clamp covers calls with no matching
     * increment: a count of 0 becomes -1 and is reset to 0, and the save check and stopForeground
     * run again.
     */
    private void finishPending() {
        activeDownloads--;
        // when no downloads remain, save the cache if it changed and leave the foreground
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'. For
     * example, "/a/b/song.mp3" gives "song.mp3", "x\y.ogg" gives "y.ogg", and null gives "".
     */
    private static String baseName(String filenameOrUrl)
    {
	String basename = "";
	if (filenameOrUrl != null)
	{
	    basename = filenameOrUrl;
	    int end = basename.lastIndexOf('/');
	    if (end < 0)
		end = basename.lastIndexOf('\\');
	    if (end >= 0)
		basename = basename.substring(end + 1);
	}
	return basename;
    }

    /**
     * Always saves the in-memory map, even when fileName names another file, as a SAVE_CACHE
     * intent with an explicit name can; startSave then registers the map under that name.
     */
    private void saveFile(String fileName)
    {
        startSave(fileName, cache);
    }

    /**
     * Being a set, it ignores a URI that is already pending.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * A generic error that carries an empty FILE and no message.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips the load when the same name is already loading, and starts AudioCacheLoader with plain
     * startService. loadingFile is reset by the loader's LOADED reply for the current file, or by
     * its CANCELLED, FILE_NOT_FOUND or ERROR reply.
     */
    void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            startService(intent);
            // Clearing nextFile here stops a later saver reply from loading the same file again.
            if (fileName.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Each of the three CacheRequest methods does nothing once onDestroy has cleared the map.
     */
    @Override
    public final void setProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setState(String fromUri, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(fromUri, state);
    }

    /**
     * Used for updater replies about files that belong to another cache file.
     */
    void broadcastDownloaded(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setCached(String fromUri, boolean cached)
    {
        if (cache != null)
            cache.setCached(fromUri, cached);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or its
     * download has been started. Returns false for an empty URI, a missing map, or storage that
     * cannot be written.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
		// This guard stops a second downloader and a second activeDownloads++ for the same URI.
		if (isPending(fromUri)) // already pending do not start another downloader
			return true;

		// see if we have it in the cache and not overwriting
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached entry whose file has vanished falls through to be downloaded again.
			if (!overwrite && cache.isCached(fromUri))
			{
				String path = cache.getPath(fromUri);
				File file = new File(path);
				if (file.exists())
				{
					cache.setState(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", fromUri);
					intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (CachePolicy.isStorageWritable())
			{
				// set state to queued
				cache.setState(fromUri, CacheItem.CacheState.QUEUED);
				// make sure directory exists
				new File(cache.getDirectory()).mkdirs();
				// assign the destination path
				String path = cache.createPath(fromUri);
				cache.setPath(fromUri, path);
				// start FileDownloader service to download url
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", autoplay);
				// Tags the request with the file that is current now; the receiver later compares
				// this tag with currentFile to choose between the in-memory map and the updater.
				intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.OVERWRITE", false);

				ArrayList<String> unacceptables = new ArrayList<String>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("com.ixtavio.pro.draggonballzringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

				// All downloads share one notification id. Each increment here must be matched by
				// exactly one finishPending, or the service stays in the foreground.
				Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);

				// Recorded so that the reply's needStop and isPending checks finish this
				// download's count.
				addPending(fromUri);
				return true;
			}
		}
		return false;
    }

    /**
     * Sent by deleteListener and by delete's callback after a successful file removal.
     */
    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader with MERGE_AND_DELETE for an older cache file, unless it is flagged not
     * found or is the current file; its LOADED reply goes to mergeCache. loadingFile is left
     * alone, so merge loads are not held back by a regular load.
     */
    public final void loadAndMerge(String fileName)
    {
	if (fileName.length() > 0)
	{
	    boolean notFound = false;
	    if (fileName != null && fileName.length() > 0)
	    {
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
		    notFound = prefs.getBoolean("notfound_" + fileName, false);
	    }
	    if (!notFound && !fileName.equals(currentFile))
	    {
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME", fileName);
		intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.MERGE_AND_DELETE", true);
		startService(intent);
	    }
	}
    }

    /**
     * Carries a message and the URI or file that the error concerns.
     */
    void broadcastErrorFor(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles three cases. With no current file yet, the in-memory entries are kept and merged
     * (merge true). With a current file, for example switching from "a.cache" to "b.cache", the
     * map is registered and saved as "a.cache" before "b.cache" gets its own map. With no map at
     * all, a fresh map is used. Switching to the current name does nothing.
     */
    public final void switchFile(String fileName)
    {
	if (fileName.length() > 0)
	{
	    if (cache != null)
	    {
		if (!fileName.equals(currentFile))
		{
		    if (currentFile == null || currentFile.length() <= 0)
			setCurrent(fileName, true);
		    else
		    {
			registerCache(currentFile, cache);
			saveFile(currentFile);
			setCurrent(fileName, false);
		    }
		}
	    }
	    else
		setCurrent(fileName, false);
	}
    }

    /**
     * Handles loader replies; each one with MERGE_AND_DELETE belongs to loadAndMerge and leaves
     * loadingFile untouched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String action = intent.getAction();
	    if ("com.ixtavio.pro.draggonballzringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
	    {
		String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
		if (fileName != null && fileName.length() > 0)
		{
		    if (intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.extra.MERGE_AND_DELETE", false))
		    {
			// A successful merge marks the map dirty, so the combined entries are saved later.
			if (mergeCache(fileName))
			{
			    markChanged();
			    broadcastLoaded(fileName);
			}
		    }
		    else
		    {
			// A LOADED reply for a file that is no longer current is ignored.
			if (fileName.equals(currentFile))
			{
			    // Merge true makes the map now registered under the name absorb the entries held
			    // in memory, and reattaches the listeners.
			    setCurrent(fileName, true);
			    if (fileName.equals(nextFile))
				nextFile = "";
			    markChanged();
			    broadcastLoaded(fileName);
			    loadingFile = "";
			}
		    }
		}
	    }
	    else if ("com.ixtavio.pro.draggonballzringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	    {
		String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
		if (fileName != null)
		{
		    if (fileName.equals(loadingFile))
		    {
			broadcastCancelled(fileName);
			loadingFile = "";
		    }
		}
	    }
	    else if ("com.ixtavio.pro.draggonballzringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
	    {
		String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
		// A missing merge source is only flagged, so loadAndMerge does not ask for it again.
		if (intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.extra.MERGE_AND_DELETE", false))
		{
		    markNotFound(AudioCacheService.this, fileName);
		}
		else
		{
		    // if this was the file being loaded, broadcast a loading error
		    if (fileName != null && fileName.equals(loadingFile))
		    {
			broadcastError();
			loadingFile = "";
		    }
		}
	    }
	    else if ("com.ixtavio.pro.draggonballzringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
	    {
		String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
		// Merge load errors are dropped without any broadcast.
		if (!intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.extra.MERGE_AND_DELETE", false))
		{
		    // if this was the file being loaded, broadcast a loading error
		    if (fileName != null && fileName.equals(loadingFile))
		    {
			broadcastError();
			loadingFile = "";
		    }
		}
	    }
	}
    }

    /**
     * Handles saver replies for the name in savingFile only. SAVED, CANCELLED and ERROR all reset
     * savingFile and then start any deferred nextFile load, so that load runs whatever the outcome
     * of the save; only SAVED clears the dirty state.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String action = intent.getAction();
	    if ("com.ixtavio.pro.draggonballzringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
	    {
		// if this was the file we were saving, update savingFile and state info
		String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
		if (fileName != null && fileName.equals(savingFile))
		{
		    markSaved();
		    Intent broadcast = new Intent();
		    broadcast.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.SAVED");
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcast.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME", fileName);
		    localBroadcastManager.sendBroadcast(broadcast);
		    savingFile = "";
		    if (nextFile != null && nextFile.length() > 0)
		    {
			loadFile(nextFile);
			nextFile = "";
		    }
		}
	    }
	    else if ("com.ixtavio.pro.draggonballzringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	    {
		String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
		if (fileName != null && fileName.equals(savingFile))
		{
		    broadcastCancelled(fileName);
		    savingFile = "";
		    if (nextFile != null && nextFile.length() > 0)
		    {
			loadFile(nextFile);
			nextFile = "";
		    }
		}
	    }
	    else if ("com.ixtavio.pro.draggonballzringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
	    {
		String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
		if (fileName != null && fileName.equals(savingFile))
		{
		    broadcastError();
		    savingFile = "";
		    if (nextFile != null && nextFile.length() > 0)
		    {
			loadFile(nextFile);
			nextFile = "";
		    }
		}
	    }
	}
    }

    /**
     * A reply changes the in-memory map when it is tagged with the current file, or when the map
     * already has an entry for the URI; the tag comes from the AUDIO_CACHE_FILENAME set by
     * startDownload.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFile));

            if ("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI");

                // cache is read without a null check, so these broadcasts must not arrive after
                // onDestroy; unregistering the receivers first there ensures that.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    String path = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH");

                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // keep track of this activity to make sure that we don't stop foreground activity
                    // until it is completed
                    addPending(fromUri);

                    // broadcast the message
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH");

                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // play the file if autoplay was requested
                        if (intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // finish this download if it was for the current file or started here
                        boolean needStop = isCurrent || isPending(fromUri);
                        removePending(fromUri);

                        // broadcast the message
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);

                        // Runs after the DOWNLOADED broadcast, so listeners hear of the file
                        // before any save or stopForeground.
                        if (needStop)
                            finishPending();
                    }

                    // if this file is not current, update its saved cache map
                    if (isCurrent == false)
                    {
                        String path = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH");
                        // The reply belongs to a cache file other than the current one, so the
                        // result is written into that file's saved map by AudioCacheUpdater. Unless
                        // handled above, the whole downloader intent is copied so AUTOPLAY and
                        // AUTOPLAY_INTENT reach the updater, and its SAVED reply handles autoplay
                        // and finishPending.
                        startUpdater(fileName, fromUri, path, cache.contains(fromUri) ? null : intent);
                    }
                }
            }

            // The byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap. An unknown
            // total of 0 gives setProgress(0, 0, false), which shows no bar.
            if ("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        long bytes = intent.getLongExtra("com.ixtavio.pro.draggonballzringtones.extra.PROGRESS_BYTES", 0);
                        long outOf = intent.getLongExtra("com.ixtavio.pro.draggonballzringtones.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.TO_PATH");
                        String toName = "";
                        if (toPath != null)
                            toName = baseName(toPath);

                        Notification notification = getNotificationBuilder()
                            .setContentText(toName)
                            .setProgress((int) outOf, (int) bytes,
                                false).build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The state changes only for tracked entries, but the pending count is released for
            // any URI started here.
            if ("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // if this was the current file or a file in the pendingDownloads list
                        // we need to deal with the cancellation
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            finishPending();
                        }
                    } else if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishPending();
                    }
                }
            }

            // When the downloader sends a message, it is passed on with the URI; otherwise the
            // generic error without a message is sent.
            if ("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        // pass the error up the chain
                        String message = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else
                            broadcastError();

                        // if the file was current or a file we were tracking in pendingDownloads
                        // then remove it and possibly stop what we're doing
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            finishPending();
                        }
                    } else if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishPending();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, keyed by the URI in KEY. SAVED runs any copied autoplay
     * request and always broadcasts DOWNLOADED, releasing the pending count only for downloads
     * started here; CANCELLED and ERROR only release that count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String action = intent.getAction();
	    if ("com.ixtavio.pro.draggonballzringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
	    {
		String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.KEY");
		if (fromUri != null && fromUri.length() > 0)
		{
		    String path = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.PATH");

		    if (intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", false))
		    {
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT");
			if (autoplayIntent != null)
			{
			    try
			    {
				autoplayIntent.send();
			    } catch (PendingIntent.CanceledException e) {}
			}
		    }
		    if (isPending(fromUri)) // was initiated here
		    {
			// remove this from pending list, broadcast downloaded and check if activity complete
			removePending(fromUri);
			broadcastDownloaded(fromUri, path);
			finishPending();
		    }
		    else
			broadcastDownloaded(fromUri, path);
		}
	    }
	    else if ("com.ixtavio.pro.draggonballzringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
	    {
		String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.KEY");
		if (fromUri != null && fromUri.length() > 0)
		    if (isPending(fromUri))
		    {
			removePending(fromUri);
			finishPending();
		    }
	    }
	    else if ("com.ixtavio.pro.draggonballzringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
	    {
		String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.KEY");
		if (fromUri != null && fromUri.length() > 0)
		    if (isPending(fromUri))
		    {
			removePending(fromUri);
			finishPending();
		    }
	    }
	}
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri)
    {
	return startDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state becomes CANCELLED later, when the
     * downloader's CANCELLED reply reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri)
    {
	// we only cancel the download if it is queued or currently downloading
	if (cache != null && fromUri != null && fromUri.length() > 0)
	{
	    CacheItem.CacheState state = cache.getState(fromUri);
	    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
	    {
		    Intent intent = new Intent("com.ixtavio.pro.draggonballzringtones.FileDownloader.action.CANCEL", null, getApplicationContext(),
		    	FileDownloader.class);
		    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI", fromUri);
		    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.TIMESTAMP", System.currentTimeMillis());
		    intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
		    startService(intent);
	    }
	}
    }

    /**
     * Returns true when an asynchronous delete was started, or when a cached entry's file was
     * already gone and the entry was reset at once; it is also true for a cached entry with an
     * empty path, which is left unchanged. Returns false for uncached items, storage that cannot
     * be written, or a missing map.
     */
    public final boolean delete(final String fromUri)
    {
        boolean retval = false;
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			if (CachePolicy.isStorageWritable())
			{
				if (cache.isCached(fromUri))
				{
					final String path = cache.getPath(fromUri);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (file.exists())
						{
							// Captures the map so the callback updates the map that was current
							// when deletion began, even if cache has since been switched or
							// cleared.
							final AudioCacheMap map = cache;
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

								@Override
								public void onDeleteResult(boolean success)
								{
									if (success)
									{
										map.setCached(fromUri, false);
										map.setState(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
									}
									else
										broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							});
							// Runs asynchronously; the result is reported only through the
							// callback and its broadcasts.
							task.execute(path);
							return true;
						}
						else
						{
							cache.setCached(fromUri, false);
							cache.setState(fromUri, CacheItem.CacheState.READY);
						}
					}
					retval = true;
				}
			}
		}
        return retval;
    }

    /**
     * After destroy, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(final String fromUri)
    {
	if (cache != null)
	    return cache.getItem(fromUri);
	return CacheItem.empty();
    }

    public final boolean contains(String fromUri)
    {
	if (cache != null)
	    return cache.contains(fromUri);
	return false;
    }

    public final boolean isCached(String fromUri)
    {
	if (cache != null)
	    return cache.isCached(fromUri);
	return false;
    }

    public final String getPath(String fromUri)
    {
	if (cache != null)
	    return cache.getPath(fromUri);
	return "";
    }

    /**
     * The filter of every broadcast this service sends, for the screens' receivers.
     */
    static IntentFilter createBroadcastFilter()
    {
	IntentFilter filter = new IntentFilter();
	// Each name is appended to the common prefix and must match a setAction string above; a new
	// broadcast action must be added here for screens to receive it.
	for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"})
	    filter.addAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast." + action);
	filter.addCategory(Intent.CATEGORY_DEFAULT);
	return filter;
    }

    /**
     * The absolute path of a cached file from its stored name: "" for an empty name, the name
     * itself when it is absolute or there is no map, else the name in the cache folder.
     */
    public final String getCacheFilePath(String fileName)
    {
	if (fileName == null || fileName.length() == 0)
	    return "";
	if (new File(fileName).isAbsolute() || cache == null)
	    return fileName;
	// For example, "song.mp3" with cache directory "<dir>" becomes "<dir>/song.mp3", while
	// "/sdcard/x.mp3" is returned as it is.
	return new File(cache.getDirectory(), fileName).getPath();
    }

    /**
     * Safe on a null URI and on an empty or unallocated set.
     */
    boolean isPending(String fromUri)
    {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; FILENAME tells them apart.
     */
    void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixtavio.pro.draggonballzringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
	// Returns a new binder on every bind, wrapping this instance.
	return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
	super.onCreate();
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	// A channel is required from Android O onward before anything can post to "audio_cache"; low
	// importance, hidden from the lock screen, with no badge, lights or vibration.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	{
	    NotificationChannel channel = new NotificationChannel("audio_cache",
		getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
	    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	    channel.setShowBadge(false);
	    channel.enableLights(false);
	    channel.enableVibration(false);

	    notificationManager.createNotificationChannel(channel);
	}

	// Replaces a missing map or the shared EMPTY instance with a fresh one before a listener is
	// attached.
	if (cache == null || cache == AudioCacheMap.EMPTY)
	    cache = new AudioCacheMap(deleteListener);
	// Needed because cache's initializer runs before the statusListener field is assigned, so the
	// initial map starts with no status listener.
	cache.statusListener = statusListener;

	// Each null check registers the receiver once per instance; the saver and loader blocks also
	// reset their in-flight names.
	if (downloaderReceiver == null)
	{
	    IntentFilter intentFilter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.DOWNLOADED");
	    intentFilter.addAction("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.DOWNLOADING");
	    intentFilter.addAction("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.PROGRESS");
	    intentFilter.addAction("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.CANCELLED");
	    intentFilter.addAction("com.ixtavio.pro.draggonballzringtones.FileDownloader.broadcast.ERROR");
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    downloaderReceiver = new FileDownloaderReceiver();
	    if (downloaderReceiver != null)
		localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
	}

	if (saverReceiver == null)
	{
	    IntentFilter saverFilter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.AudioCacheSaver.broadcast.SAVED");
	    saverFilter.addAction("com.ixtavio.pro.draggonballzringtones.AudioCacheSaver.broadcast.CANCELLED");
	    saverFilter.addAction("com.ixtavio.pro.draggonballzringtones.AudioCacheSaver.broadcast.ERROR");
	    saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    saverReceiver = new AudioCacheSaverReceiver();
	    if (saverReceiver != null)
	    {
		localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
		savingFile = "";
	    }
	}

	if (loaderReceiver == null)
	{
	    IntentFilter loaderFilter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.AudioCacheLoader.broadcast.LOADED");
	    loaderFilter.addAction("com.ixtavio.pro.draggonballzringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	    loaderFilter.addAction("com.ixtavio.pro.draggonballzringtones.AudioCacheLoader.broadcast.CANCELLED");
	    loaderFilter.addAction("com.ixtavio.pro.draggonballzringtones.AudioCacheLoader.broadcast.ERROR");
	    loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    loaderReceiver = new AudioCacheLoaderReceiver();
	    if (loaderReceiver != null)
	    {
		localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
		loadingFile = "";
	    }
	}

	if (updaterReceiver == null)
	{
	    IntentFilter updaterFilter = new IntentFilter("com.ixtavio.pro.draggonballzringtones.AudioCacheUpdater.broadcast.SAVED");
	    updaterFilter.addAction("com.ixtavio.pro.draggonballzringtones.AudioCacheUpdater.broadcast.CANCELLED");
	    updaterFilter.addAction("com.ixtavio.pro.draggonballzringtones.AudioCacheUpdater.broadcast.ERROR");
	    updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    updaterReceiver =  new AudioCacheUpdaterReceiver();
	    if (updaterReceiver != null)
		localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
	}
    }

    @Override
    public void onDestroy()
    {
	// Receivers go first, so no reply reaches a half-torn-down service.
	if (downloaderReceiver != null)
	{
	    localBroadcastManager.unregisterReceiver(downloaderReceiver);
	    downloaderReceiver = null;
	}
	if (saverReceiver != null)
	{
	    localBroadcastManager.unregisterReceiver(saverReceiver);
	    saverReceiver = null;
	    savingFile = "";
	}
	if (loaderReceiver != null)
	{
	    localBroadcastManager.unregisterReceiver(loaderReceiver);
	    loaderReceiver = null;
	    loadingFile = "";
	}
	if (updaterReceiver != null)
	{
	    localBroadcastManager.unregisterReceiver(updaterReceiver);
	    updaterReceiver = null;
	}
	// Must run while cache is still set. Its SAVED reply will not be received, because the saver
	// receiver is already unregistered.
	saveIfChanged();
	if (cache != null)
	{
	    // A map registered in the static cacheMaps outlives this instance; detaching the listeners
	    // stops it calling back into the destroyed service.
	    cache.statusListener = null;
	    cache.deleteListener = null;
	}
	cache = null;
	super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
	super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action. START and SET_ITEM do no work beyond the service being
        // started, and every path returns START_NOT_STICKY, so the system does not recreate the
        // service after killing it.
        String action = intent.getAction();
        if (action.equals("com.ixtavio.pro.draggonballzringtones.AudioCache.action.START")) {
        } else if (action.equals("com.ixtavio.pro.draggonballzringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
            // An empty name falls back to currentFile; if both are empty, startSave ignores the
            // request.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile; // save the current

            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, a clean map is not written.
            if (saveOnlyIfChanged && hasChanged() == false)
                return Service.START_NOT_STICKY; // don't save if not dirty

            saveFile(fileName);
        } else if (action.equals("com.ixtavio.pro.draggonballzringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FILENAME");
            // The same fallback to currentFile applies to loads; a name that is already loading is
            // skipped by loadFile.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile; // load current
            loadFile(fileName);
        } else if (action.equals("com.ixtavio.pro.draggonballzringtones.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtavio.pro.draggonballzringtones.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixtavio.pro.draggonballzringtones.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.FROM_URI");
            delete(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
	super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
	// Returning true makes the system call onRebind, rather than onBind, when clients bind again.
	return true;
    }

}

/*
 * Keeps per-uri cache records (pinned flag, file name, state, progress) in a HashMap guarded by
 * the map's own monitor, with JSON persistence to an app-private file. Each setter creates the
 * entry on first use and notifies statusListener only when the value actually changes. write
 * serialises every entry as an object keyed by uri, and read rebuilds a fresh map from that form,
 * turning JSON and enum-name errors into IOException. Stored file names may be relative, in which
 * case they resolve against the shared audio_cache folder on external storage.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The download cache's entries by track uri. Thread-safe: the screens' sync tasks use it too. */
public class AudioCacheMap
{
    /**
     * Receives the source uri, the file path and whether the delete succeeded.
     */
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /** A placeholder whose setters record nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null)
    {
        // Only the four setters are overridden, and none of them creates an entry. The getters on
        // EMPTY therefore always see an empty map, while createPath and getDirectory behave as on
        // any other map.
        @Override
        public void setState(String uri, CacheItem.CacheState state)
        {
        }

        @Override
        public void setCached(String uri, boolean cached)
        {
        }

        @Override
        public void setProgress(String uri, int progress)
        {
        }

        @Override
        public void setPath(String uri, String path)
        {
        }
    };

    /**
     * volatile so a listener set from another thread is seen by the setters without taking the
     * map's lock.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Guarded by this object's monitor: every method that touches it is synchronized or runs
     * inside one.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's entries in; its entries win. */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Locks this map, then other, so the copy sees a consistent other. The CacheItem objects
        // are shared rather than copied, so a later change to an entry through either map shows in
        // both. statusListener is not told about merged entries.
        synchronized (other)
        {
            items.putAll(other.items);
        }
    }

    /**
     * Returns the entry for uri, inserting a fresh CacheItem first if none exists; the caller must
     * hold the lock. Example: setProgress on an unknown uri adds an entry with default fields,
     * then sets its progress.
     */
    private CacheItem entry(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Always reports the entry's state, whichever field changed, so a progress change from 10 to
     * 20 arrives as onStatusChanged(uri, state). It runs from synchronized setters, so the
     * listener is called while the map's lock is held.
     */
    private void changed(String uri, CacheItem item)
    {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, item.state);
    }

    public synchronized void setState(String uri, CacheItem.CacheState state)
    {
        CacheItem item = entry(uri);
        // An equal value returns without an event, so repeating the same state notifies nothing.
        if (item.state != state)
        {
            item.state = state;
            changed(uri, item);
        }
    }

    public synchronized void setCached(String uri, boolean cached)
    {
        CacheItem item = entry(uri);
        // The cached argument sets the entry's pinned flag, which isCached reads and write stores
        // as "pinned".
        if (item.pinned != cached)
        {
            item.pinned = cached;
            changed(uri, item);
        }
    }

    public synchronized void setProgress(String uri, int progress)
    {
        CacheItem item = entry(uri);
        if (item.progress != progress)
        {
            item.progress = progress;
            changed(uri, item);
        }
    }

    public synchronized void setPath(String uri, String path)
    {
        CacheItem item = entry(uri);
        // A path equal to the stored name leaves the entry unchanged and fires no event.
        if (!item.fileName.equals(path))
        {
            item.fileName = path;
            changed(uri, item);
        }
    }

    public synchronized boolean isCached(String uri)
    {
        // Unlike the setters, the queries never create entries. An unknown uri gives false here,
        // NONE from getState and the shared empty CacheItem from getItem.
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /** The absolute path of the entry's file, or "". */
    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName.length() == 0)
            return "";
        // An absolute stored name is returned as is; a relative one is joined to getDirectory. For
        // example, "a.mp3" becomes the external files folder plus audio_cache/a.mp3.
        File file = new File(item.fileName);
        return file.isAbsolute() ? file.getPath() : new File(getDirectory(), item.fileName).getPath();
    }

    public synchronized CacheItem.CacheState getState(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String uri)
    {
        // Returns the stored entry itself, so a caller holding it outside the lock sees later
        // changes made by the setters.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The one folder of downloaded audio, shared by every map. */
    public String getDirectory()
    {
        // Not synchronized and independent of the entries; it reads the application context from
        // AndromoApplication and does not create the folder.
        return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    /** A path in the cache folder for the uri, unique to it, keeping the file's name. */
    public String createPath(String uri)
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Writes the map to the app's private file. */
    public synchronized void write(Context context, String fileName) throws IOException
    {
        try
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // The state is stored by enum name so read can restore it with valueOf.
                json.put(entry.getKey(), new JSONObject().put("pinned", item.pinned).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            // The whole map is written while the lock is held, so setters on other threads wait
            // until the write finishes.
            PrivateFiles.write(context, fileName, json.toString());
        }
        catch (JSONException e)
        {
            // JSONException is wrapped so callers deal with a single IOException type.
            throw new IOException(e);
        }
    }

    /** Reads a map from the app's private file; a missing file is a FileNotFoundException. */
    public static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        try
        {
            JSONObject json = new JSONObject(PrivateFiles.read(context, fileName));
            // The new map has no listeners, and entries go straight into items rather than through
            // the setters, so nothing is notified while reading.
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> uris = json.keys(); uris.hasNext(); )
            {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.pinned = entry.getBoolean("pinned");
                item.fileName = entry.getString("fileName");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // rethrown as IOException. A single bad entry fails the whole read.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                map.items.put(uri, item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}

/*
 * Holds a playlist's metadata, its tracks and a current index, and moves that index for previous
 * and next under the shuffle and repeat modes. PlaylistExpander gathers tracks from parallel
 * string arrays, replacing list entries by the streams read from m3u or pls files over the
 * network, and then builds a Playlist. PlaylistLoader saves a Playlist, including its current
 * index, to a private JSON file and reads it back. Both helpers keep a volatile state so that
 * other threads can follow them. An expander's cancel() stops it between entries or list lines.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with a current track, shuffle and repeat modes. */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the selection moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    /** Asset sub-folder of the ASSET tracks; null for the assets' root. */
    public String folder;
    public String description;
    public String author;
    public String owner;
    public String image;
    public String link;
    public String copyright;
    public String guid;
    public String category;
    public String mediaPath;
    public String trackType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * save() does not write this field and readPlaylist() does not set it, so a loaded playlist
     * always starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by build() and readPlaylist(). No public method adds or removes tracks;
     * shuffle() and advance() only reorder them.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex() stores any value without checking it, which is
     * why the readers go through getItem(), which returns null out of range.
     */
    private int currentIndex = -1;

    /** A hook the screens call before comparing playlists; there is nothing to check. */
    public static void verify()
    {
    }

    /** Whether some track of the arrays is a list that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        // Only indices present in both arrays are checked. An unknown type name throws
        // IllegalArgumentException from valueOf.
        int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++)
            if (AudioItem.TrackType.valueOf(types[i].trim()) == AudioItem.TrackType.PLAYLIST)
                return true;
        return false;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        // Playlists match by id only. A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same tracks in the same order. */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size())
            return false;
        // Tracks are compared position by position with AudioItem.isSame, so the same tracks in
        // another order do not match.
        for (int i = 0; i < size(); i++)
            if (!AudioItem.isSame(items.get(i), other.items.get(i)))
                return false;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // The current track is found again after the shuffle. With no current track, the index
        // keeps its old value.
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    public int size()
    {
        return items.size();
    }

    /** The track at the index, or null out of range. */
    public AudioItem getItem(int index)
    {
        // Callers may pass -1 or a stale index and get null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        // Returns false when there is no current track or the current index is out of range.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        // The first track that isSame with the argument wins, so with duplicates the lowest index
        // is returned. Returns -1 when none matches.
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.isSame(items.get(i), item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        // An exact string match on the uri. The first match wins, and -1 means none matched.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Selects the track before the current one; before the first only ALL_TRACKS wraps. */
    public void previous()
    {
        // An empty list leaves the index as it is.
        if (items.isEmpty())
            return;
        // From index 0 or -1, ALL_TRACKS jumps to the last track and the other modes select the
        // first. For example, with 5 tracks at index 0, ALL_TRACKS gives 4 and OFF gives 0.
        if (currentIndex > 0)
            currentIndex--;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }

    /**
     * Selects the next track. A track that ended is repeated under ONE_TRACK; after the last
     * track ALL_TRACKS starts over (in a new order when shuffling) and OFF stops.
     *
     * @return false when there is no next track.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // A track that ended under ONE_TRACK keeps its index and returns true, so it plays again.
        // A manual skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // From index -1 this selects track 0, so advancing with no selection starts the list.
        if (currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        // At the end of the list, OFF and ONE_TRACK (on a manual skip) return false and leave the
        // index on the last track.
        if (repeatMode != RepeatMode.ALL_TRACKS)
            return false;
        // Shuffling again at the wrap gives each pass a new order. Unlike shuffle(), the current
        // track is not followed, because the index is set to 0 next. For example, 3 tracks at
        // index 2 under ALL_TRACKS end at index 0.
        if (shuffleMode == ShuffleMode.SHUFFLE)
            Collections.shuffle(items);
        currentIndex = 0;
        return true;
    }

    /** Builds a playlist from the four parallel track arrays, expanding the PLAYLIST entries. */
    public static class PlaylistExpander
    {
        /**
         * expand() moves the state from PENDING to RUNNING and from RUNNING to DONE. cancel() can
         * set CANCELLED from another thread at any time, and a later DONE does not overwrite it.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The playlist's id, stable across builds. */
        public String key;
        /** The class name of the screen that owns the playlist. */
        public String ownerName;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String owner;
        public String image;
        public String link;
        public String copyright;
        public String guid;
        public String category;
        public String mediaPath;
        public String trackType;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The collected tracks. Each build() copies them, so several builds give playlists with
         * the same items.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        /**
         * The context is not used, and every field starts null.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            this.key = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays as they are. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types)
        {
            Resources resources = context.getResources();
            String[] trackTypes = resources.getStringArray(types);
            String[] trackTitles = resources.getStringArray(titles);
            String[] trackDescriptions = resources.getStringArray(descriptions);
            String[] trackFiles = resources.getStringArray(files);
            // All four arrays are read at the indices of the files array. A shorter titles,
            // descriptions or types array throws ArrayIndexOutOfBoundsException, and an unknown
            // type name throws IllegalArgumentException. PLAYLIST entries are added as single
            // tracks here, not expanded.
            for (int i = 0; i < trackFiles.length; i++)
                items.add(new AudioItem(trackFiles[i], trackTitles[i], trackDescriptions[i], AudioItem.TrackType.valueOf(trackTypes[i].trim())));
            return this;
        }

        /**
         * Adds the tracks of the four arrays, replacing each PLAYLIST entry by the tracks of the
         * list it names. Blocks on the network; stops at a cancel().
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // A cancel() before expand() leaves the state CANCELLED, so the loop adds nothing. A
            // second expand() after DONE also adds nothing.
            if (state == State.PENDING)
                state = State.RUNNING;
            // The state is checked before each entry, so a cancel() from another thread stops
            // between entries. Tracks already added are kept.
            for (int i = 0; i < files.length && state == State.RUNNING; i++)
            {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].trim());
                if (type != AudioItem.TrackType.PLAYLIST)
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                else
                {
                    try
                    {
                        // A list that fails to load is skipped after its stack trace is printed,
                        // and the remaining entries are still added.
                        addListEntries(files[i], titles[i], descriptions[i]);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            if (state == State.RUNNING)
                state = State.DONE;
            return this;
        }

        /** Reads an m3u or pls list: each stream line or FileN entry is a track, titled by #EXTINF or TitleN. */
        private void addListEntries(String listUri, String title, String description) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(listUri).openConnection();
            try
            {
                // Any status other than 200 adds nothing from this list.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Entries are gathered apart and added only after reading stops. An IOException
                // part way through therefore adds none of them, while a cancel part way through
                // still adds those read so far.
                List<AudioItem> entries = new ArrayList<AudioItem>();
                String entryTitle = null;
                for (String line = reader.readLine(); line != null && state == State.RUNNING; line = reader.readLine())
                {
                    line = line.trim();
                    // An m3u #EXTINF line sets the title of the next stream line. The title is the
                    // text after the first comma, so "#EXTINF:-1,Morning Show" gives "Morning
                    // Show".
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0)
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    else if (line.matches("(?i)title\\d+=.*") && !entries.isEmpty())
                        entries.get(entries.size() - 1).title = line.substring(line.indexOf('=') + 1).trim();
                    else if (line.matches("(?i)file\\d+=.*") || (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && line.indexOf('=') < 0))
                    {
                        // For a FileN= line the uri is the text after the first '=', so
                        // "File2=abc" gives "abc". A bare line is used as the uri whole.
                        String uri = line.substring(line.matches("(?i)file\\d+=.*") ? line.indexOf('=') + 1 : 0).trim();
                        // Without an #EXTINF title, the entry takes the list's own title. Every
                        // entry shares the list's description and is always REMOTE.
                        entries.add(new AudioItem(uri, entryTitle != null ? entryTitle : title, description, AudioItem.TrackType.REMOTE));
                        // The pending title is cleared so it applies to one entry only.
                        entryTitle = null;
                    }
                }
                items.addAll(entries);
            }
            finally
            {
                connection.disconnect();
            }
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            // An owner set explicitly wins over ownerName.
            playlist.owner = owner != null ? owner : ownerName;
            playlist.image = image;
            playlist.link = link;
            playlist.copyright = copyright;
            playlist.guid = guid;
            playlist.category = category;
            playlist.mediaPath = mediaPath;
            playlist.trackType = trackType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist gets a copy of the collected tracks and starts with no current
            // track (-1).
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Seen by expand() only between entries and between list lines. It does not interrupt a
         * network call that is already blocked.
         */
        public void cancel()
        {
            state = State.CANCELLED;
        }
    }

    /** Saves a playlist to a private JSON file with its save time, and reads it back. */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Goes from PENDING to RUNNING, then to DONE or FAILED. Because start() only leaves
         * PENDING, reusing a loader keeps the final state of its first run.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in epoch ms. */
        public long timestamp;

        /**
         * Null for the no-argument constructor. save() reads its fields, so it must be set before
         * save() is called.
         */
        private final Playlist toSave;
        /**
         * Set by load() and read by readPlaylist(), so load() must succeed first.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist toSave)
        {
            this.toSave = toSave;
        }

        /** Reads the file; a missing one is a FileNotFoundException. */
        public void load(Context context, String file) throws IOException
        {
            start();
            try
            {
                json = new JSONObject(PrivateFiles.read(context, file));
                // A file without "saved" fails the load.
                timestamp = json.getLong("saved");
                finish();
            }
            catch (IOException e)
            {
                fail();
                // IOExceptions, including the FileNotFoundException for a missing file, are
                // rethrown as they are after the state becomes FAILED. JSON errors are wrapped so
                // callers handle a single type.
                throw e;
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException(e);
            }
        }

        /** The playlist of the loaded file. */
        public Playlist readPlaylist(Context context) throws IOException
        {
            try
            {
                Playlist playlist = new Playlist();
                // Absent text fields come back as null. A field that was null at save time is
                // absent, because JSONObject.put with a null value removes the key.
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.folder = json.optString("folder", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.owner = json.optString("owner", null);
                playlist.image = json.optString("image", null);
                playlist.link = json.optString("link", null);
                playlist.copyright = json.optString("copyright", null);
                playlist.guid = json.optString("guid", null);
                playlist.category = json.optString("category", null);
                playlist.mediaPath = json.optString("mediaPath", null);
                playlist.trackType = json.optString("trackType", null);
                // The modes, the index and the tracks are required. A missing key or an unknown
                // enum name fails the whole read as an IOException.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved index is restored without a range check against the tracks that are
                // read.
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs all seven keys. A missing key fails the whole read instead
                    // of skipping that track.
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    playlist.items.add(item);
                }
                return playlist;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String file) throws IOException
        {
            start();
            try
            {
                JSONObject out = new JSONObject();
                // This time is what load() later exposes as timestamp.
                out.put("saved", System.currentTimeMillis());
                out.put("id", toSave.id);
                out.put("title", toSave.title);
                out.put("folder", toSave.folder);
                out.put("description", toSave.description);
                out.put("author", toSave.author);
                out.put("owner", toSave.owner);
                out.put("image", toSave.image);
                out.put("link", toSave.link);
                out.put("copyright", toSave.copyright);
                out.put("guid", toSave.guid);
                out.put("category", toSave.category);
                out.put("mediaPath", toSave.mediaPath);
                out.put("trackType", toSave.trackType);
                // The modes are stored by enum name, which readPlaylist() maps back with valueOf,
                // so renaming a constant breaks files saved earlier.
                out.put("shuffleMode", toSave.shuffleMode.name());
                out.put("repeatMode", toSave.repeatMode.name());
                // The raw index is saved, including -1 when there is no current track.
                out.put("currentIndex", toSave.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : toSave.items)
                {
                    // The type is written from the name of item.source and read back with
                    // AudioItem.TrackType.valueOf.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                // The state becomes DONE only after the write returns. A failed write leaves it
                // FAILED.
                PrivateFiles.write(context, file, out.toString());
                finish();
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException(e);
            }
        }

        private void start()
        {
            // Only a fresh loader enters RUNNING. finish() and fail() act only from RUNNING, so
            // they leave any other state as it is.
            if (state == LoaderState.PENDING)
                state = LoaderState.RUNNING;
        }

        private void finish()
        {
            if (state == LoaderState.RUNNING)
                state = LoaderState.DONE;
        }

        private void fail()
        {
            if (state == LoaderState.RUNNING)
                state = LoaderState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }
}

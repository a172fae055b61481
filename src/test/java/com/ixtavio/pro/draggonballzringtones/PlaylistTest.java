/*
 * Checks Playlist under Robolectric: how advance and previous move the index for each repeat mode,
 * that shuffle changes the order but keeps the tracks and the current one, that a PLAYLIST entry
 * fetched over HTTP is replaced by its tracks unless the expander was cancelled, and that an
 * AudioItem survives a Parcel. Most cases build a list from the app's Audio477507 resource arrays,
 * and the assertions assume exactly three tracks there, the first titled Tone 1.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Builds a new list on each call, so a test can move or shuffle one list without touching
     * another. The key and repeat mode are set on the expander's fields before fromResources and
     * build are called.
     */
    private Playlist playlist(Playlist.RepeatMode repeat)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = "list";
        expander.repeatMode = repeat;
        return expander.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio477507_track_files,
                R.array.Audio477507_track_titles, R.array.Audio477507_track_descriptions, R.array.Audio477507_track_types).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode()
    {
        // With OFF, ending the last track (index 2 of 3) returns false, and previous then gives 1,
        // which shows the failed advance left the index at 2.
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        off.previous();
        assertEquals(1, off.getCurrentIndex());

        // ONE_TRACK repeats only when a track ends by itself: TRACK_ENDED keeps index 1, while a
        // MANUAL skip still moves on to 2.
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: ending track 2 goes to 0, and previous from 0 goes back to
        // 2.
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheSet()
    {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        Playlist copy = playlist(Playlist.RepeatMode.OFF);
        list.setCurrentIndex(1);
        AudioItem current = list.getCurrentItem();
        // Shuffle is random and may give back the same order, so it is retried up to 20 times
        // until the order differs.
        for (int i = 0; i < 20 && list.hasSameOrder(copy); i++)
            list.shuffle();

        assertFalse(list.hasSameOrder(copy));
        // isSamePlaylist must still hold after the order changed, so it compares the set of
        // tracks, while hasSameOrder compares the sequence.
        assertTrue(list.isSamePlaylist(copy));
        assertTrue(AudioItem.isSame(current, list.getCurrentItem()));
        // Every original track must still be found somewhere, so shuffling dropped or replaced
        // nothing.
        for (int i = 0; i < copy.size(); i++)
            assertTrue(list.indexOf(copy.getItem(i)) >= 0);
    }

    @Test
    public void expandReplacesAListEntryByItsTracksUntilCancelled() throws Exception
    {
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The M3U has two tracks, one titled by its EXTINF line and one without a title, which
            // is expected to take the title of the list entry, Station.
            byte[] body = "#EXTM3U\n#EXTINF:-1,First\nhttp://127.0.0.1/a.mp3\nhttp://127.0.0.1/b.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            String[] files = {"tone.mp3", list};
            String[] titles = {"Tone", "Station"};
            String[] descriptions = {"", "From the list"};
            String[] types = {"ASSET", "PLAYLIST"};

            // The ASSET entry stays as item 0 and the PLAYLIST entry becomes the two tracks from
            // the M3U, giving 3 items.
            Playlist expanded = new Playlist.PlaylistExpander("id", "title").expand(files, titles, descriptions, types).build();

            assertEquals(3, expanded.size());
            assertEquals("First", expanded.getItem(1).title);
            assertEquals("Station", expanded.getItem(2).title);
            assertTrue(expanded.getItem(2).isCacheable());

            // Cancelling before expand makes it yield no items at all, not even the ASSET entry,
            // and the flag stays set afterwards.
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
            cancelled.cancel();
            assertEquals(0, cancelled.expand(files, titles, descriptions, types).build().size());
            assertTrue(cancelled.isCancelled());
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        // Item 0 of the resource list is the one titled Tone 1; artist is set by hand so that this
        // field is also checked across the Parcel.
        AudioItem item = playlist(Playlist.RepeatMode.OFF).getItem(0);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The position must go back to 0 before reading, or createFromParcel would start reading
        // after the written data.
        parcel.setDataPosition(0);

        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(AudioItem.isSame(item, back));
        assertEquals("Tone 1", back.title);
        assertEquals("Artist", back.artist);
        // The empty item must not match a real one, so isSame cannot be true for every pair.
        assertFalse(AudioItem.isSame(back, AudioItem.empty()));
    }
}

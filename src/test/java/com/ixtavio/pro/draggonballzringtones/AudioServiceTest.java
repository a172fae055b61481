/*
 * Tests the playback service with Robolectric's shadow media player, where every track lasts
 * TRACK_MS. Before each test the service is built and given the Audio477507 playlist expanded from
 * resources. Each test sends it play, pause, stop, next and previous intents carrying a track
 * index. run() advances the main looper by simulated time so preparation, progress and track ends
 * happen. Results are read from the STATE_CHANGED, POSITION_CHANGED and ERROR broadcasts the host
 * collects and from the service's getters.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";
    /**
     * Every track is 2000 ms long; the end-of-track tests run for this long to reach a track's
     * end.
     */
    private static final int TRACK_MS = 2000;

    private final TestHost host = new TestHost();
    private AudioService service;

    @Before
    public void start()
    {
        // The device's media layer: every track lasts two seconds and prepares in 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
        // Registered before the service is created so every state change from the first play is
        // collected.
        host.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR");
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The key is set on the expander before build, so the built playlist carries it.
        expander.key = "Audio477507/playlist_908171_714185_477507";
        service.setPlaylist(expander.fromResources(host.app, R.array.Audio477507_track_files, R.array.Audio477507_track_titles,
                R.array.Audio477507_track_descriptions, R.array.Audio477507_track_types).build());
    }

    @After
    public void stop()
    {
        service.onDestroy();
    }

    private void send(String action, int index)
    {
        // Every action gets a TRACK_INDEX extra; the tests pass 0 where the action has no use for
        // one.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
    }

    private void run(long ms)
    {
        // Advances the main looper's clock and runs what is due, which is how the shadow player
        // progresses through preparation and playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states()
    {
        // Collects only the STATE extras of STATE_CHANGED broadcasts, in the order they arrived.
        List<String> states = new ArrayList<String>();
        for (Intent intent : host.received)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    @Test
    public void playsATrackAndReportsIt()
    {
        send(service.getPlayAction(), 1);
        // 1100 ms covers the 10 ms preparation plus more than 1000 ms of playback, so the position
        // is at least 1000 and the last broadcast is a position update.
        run(1100);

        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Tone 2", service.getTitle());
        assertEquals(TRACK_MS, service.getDuration());
        assertTrue(service.getPosition() >= 1000);
        assertTrue(service.getPlaylist().isCurrentIndex(1));
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        Intent position = host.received.get(host.received.size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", position.getAction());
        assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", -1) >= 1000);
    }

    @Test
    public void pausesResumesAndStops()
    {
        send(service.getPlayAction(), 0);
        run(500);
        send(service.getPauseAction(), 0);
        // Read right after pausing; the same value must still hold 500 ms later.
        int paused = service.getPosition();
        run(500);
        assertTrue(service.isPaused());
        assertEquals(paused, service.getPosition());

        send(service.getPlayAction(), 0);
        run(300);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() > paused);

        send(service.getStopAction(), 0);
        run(10);
        assertTrue(service.isStopped());
        // Stopping resets the position to 0.
        assertEquals(0, service.getPosition());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheModes()
    {
        send(service.getPlayAction(), 0);
        run(50);
        send(service.getNextAction(), 0);
        run(50);
        assertEquals("Tone 2", service.getTitle());
        send(service.getPrevAction(), 0);
        run(50);
        assertEquals("Tone 1", service.getTitle());

        // The test is on track 0 here. With ONE_TRACK, running a full track length passes its end
        // and restarts Tone 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        run(TRACK_MS);
        assertEquals("Tone 1", service.getTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last of three tracks, so with ALL_TRACKS the end wraps around to index 0.
        send(service.getPlayAction(), 2);
        run(TRACK_MS + 50);
        assertTrue(service.getPlaylist().isCurrentIndex(0));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of the last track stops playback and leaves no current track.
        send(service.getPlayAction(), 2);
        run(TRACK_MS + 50);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInAnError()
    {
        // Pointing the playlist at a folder that does not exist makes track 0 unopenable. The
        // result is a stop and an ERROR naming the track's title.
        service.getPlaylist().folder = "missing";
        send(service.getPlayAction(), 0);
        run(50);

        assertTrue(service.isStopped());
        Intent error = host.received.get(host.received.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Tone 1", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void timesShowMinutesAndSeconds()
    {
        // Negative and sub-second times both show 0:00. 65000 ms is 1:05, and 3661000 ms is 61:01,
        // because minutes are never split into hours.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("61:01", TimeFormat.format(3661000));
    }
}

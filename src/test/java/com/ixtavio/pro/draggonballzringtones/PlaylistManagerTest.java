/*
 * Exercises each of the six playlist managers, found by class name, through the intents a screen
 * sends them. For each manager in turn it saves an empty playlist, then checks a fresh load and an
 * expansion that saves and hands the tracks to a live player. It then checks a cancel that comes
 * before expansion, an explicit save, and loads that are stale, have no file, or have no file
 * name. Results are read from the manager's local broadcasts, which the receiver adds to received,
 * and from the STATUS value in the manager's shared preferences. run() starts a manager and polls
 * until the expected broadcast arrives.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Each of the six playlist managers, driven through its intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    @Test
    public void everyManagerExpandsSavesAndLoadsFreshStaleOrMissing() throws Exception
    {
        for (int n = 6; n <= 11; n++)
        {
            // Names are zero-padded to two digits, so n = 6 gives Audio477506 and n = 11 gives
            // Audio477511.
            String name = "Audio4775" + (n < 10 ? "0" : "") + n;
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(P + name + "_PlaylistManager");
            String prefix = P + name + ".PlaylistManager.";
            String file = name + "_playlist.json";
            // A receiver is added on every pass and earlier ones stay registered. Each manager
            // uses its own broadcast prefix, so only the current manager's actions match.
            listen(prefix);

            // A saved list with no tracks yet, as the screen keys it.
            Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
            base.key = name + "/playlist_908171_714185_4775" + n;
            new Playlist.PlaylistLoader(base.build()).save(app, file);

            // The maximum age is 86400000 ms, one day. The file was just written, so the load is
            // FRESH and reports the saved key as its id.
            Intent loaded = run(manager, load(prefix, file, 86400000L), prefix + "broadcast.PLAYLIST_LOADED");
            assertEquals(name, base.key, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(name, "FRESH", status(name));

            Intent expand = new Intent(prefix + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio477507_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio477507_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio477507_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio477507_track_types)
                    .putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // The player holds the list as loaded; expanding hands it the expanded tracks.
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            player.setPlaylist(base.build());
            run(manager, expand, prefix + "broadcast.PLAYLIST_EXPANDED");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, 3, player.getPlaylist().size());
            player.onDestroy();
            // Because SAVE_AFTER_EXPANDING is true, PLAYLIST_SAVED follows the expansion and the
            // status ends as SAVED.
            waitFor(prefix + "broadcast.PLAYLIST_SAVED");
            assertEquals(name, "SAVED", status(name));

            // A cancel that comes before the expansion starts is the one result reported.
            IntentService cancelled = Robolectric.buildService(manager).create().get();
            // CANCEL goes through onStartCommand on a fresh instance. The expansion is then run by
            // calling the protected onHandleIntent on that same instance through reflection, so it
            // runs on the test thread right after the cancel.
            cancelled.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            received.clear();
            Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // This also changes expand itself, so saving after expanding is off from here on and
            // the cancel result is the only broadcast expected.
            handle.invoke(cancelled, expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, 1, received.size());
            assertEquals(name, "CANCELLED_EXPANDING", status(name));

            received.clear();
            run(manager, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file), prefix + "broadcast.PLAYLIST_SAVED");
            Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
            // The list written by SAVE is read back and must hold the three expanded tracks in
            // order.
            reader.load(app, file);
            Playlist saved = reader.readPlaylist(app);
            assertEquals(name, 3, saved.size());
            assertEquals(name, "Tone 2", saved.getItem(1).title);

            // Waiting 5 ms makes the file older than the 1 ms maximum age, so the load is refused
            // as STALE.
            Thread.sleep(5);
            Intent stale = run(manager, load(prefix, file, 1L), prefix + "broadcast.PLAYLIST_NOT_LOADED");
            assertEquals(name, "STALE", stale.getStringExtra(EXTRA + "STATUS"));

            Intent missing = run(manager, load(prefix, "none.json", 86400000L), prefix + "broadcast.PLAYLIST_NOT_LOADED");
            assertEquals(name, "NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

            // LOAD with no file name ends in ERROR rather than NOT_FOUND.
            Intent error = run(manager, new Intent(prefix + "action.LOAD"), prefix + "broadcast.ERROR");
            assertEquals(name, "ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private Intent load(String prefix, String file, long maxAge)
    {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String status(String name)
    {
        // Each manager keeps STATUS in a preferences file named after it; the result is null if
        // nothing was written.
        return app.getSharedPreferences(P + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void listen(String prefix)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the manager with the intent, as startService would, and waits for the broadcast. */
    private Intent run(Class<? extends IntentService> manager, Intent intent, String expected) throws InterruptedException
    {
        // Clearing first keeps an earlier broadcast with the same action from satisfying this
        // wait.
        received.clear();
        // The intent is given both to the controller and to onStartCommand; the call to
        // onStartCommand is what starts the work.
        IntentService service = Robolectric.buildService(manager, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return waitFor(expected);
    }

    private Intent waitFor(String action) throws InterruptedException
    {
        // Polls up to 500 times, 10 ms apart, about 5 s in all. Idling the main looper lets local
        // broadcasts be delivered before each check. If the action never arrives, the test fails
        // with the broadcasts seen.
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(action))
                    return intent;
            Thread.sleep(10);
        }
        assertTrue("no " + action + " in " + received, false);
        return null;
    }
}

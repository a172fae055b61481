/*
 * Holds the playlist-screen tests that each screen subclass runs with its own activity class and
 * expected row titles. device() sets up a simulated device before each test. launch() resolves the
 * screen's launcher entry, starts it with an optional auto-play track and keeps the controller
 * that all the view helpers and close() use. Tests act on the screen through rows, long-press
 * context menus, the player controls and the options menu. They check views, toasts, dialogs,
 * started intents and the bound AudioService. The list is measured and laid out again on every
 * read so its rows show the adapter's current state.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of a playlist screen, each from its launcher entry. */
public abstract class PlaylistScreenTest<A extends AndromoActivity>
{
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";

    protected final TestHost host = new TestHost();
    private final Class<A> screen;
    /**
     * Expected row titles in display order. The tests index entries 0 to 2, so a subclass must
     * pass at least three.
     */
    private final String[] titles;
    /**
     * Set by each launch and replaced on relaunch; close() winds down only the latest one.
     */
    private ActivityController<A> controller;

    protected PlaylistScreenTest(Class<A> screen, String... titles)
    {
        this.screen = screen;
        this.titles = titles;
    }

    @Before
    public void device()
    {
        // The device: tracks last 65 s and prepare in 10 ms; storage is mounted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.provideBoundServices();
    }

    @After
    public void close()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        host.stopServices();
    }

    /** Starts the screen as the launcher would, and lets it settle. */
    protected A launch() throws Exception
    {
        return launch(-1);
    }

    /** The same, asking for a track to play when it is not -1. */
    private A launch(int autoPlayTrack) throws Exception
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent entry = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0))
            if (info.activityInfo.name.equals(screen.getName()))
                entry = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        assertNotNull("no launcher entry for " + screen.getName(), entry);
        // The AutoPlayTrack extra is added only for a real index; -1 means no track is asked for.
        if (autoPlayTrack >= 0)
            entry.putExtra("AutoPlayTrack", autoPlayTrack);
        controller = Robolectric.buildActivity(screen, entry).setup();
        // Gives the screen 200 ms to bind to its services and load its list before a test acts on
        // it.
        host.settle(200);
        return controller.get();
    }

    /** One of the screen's own track arrays. */
    private String[] array(String suffix)
    {
        // The resource name is the screen's simple name plus the suffix, for example Audio477507
        // with _track_files gives the array Audio477507_track_files.
        return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", host.app.getPackageName()));
    }

    private RecyclerView list()
    {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String text(int id)
    {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private String rowTitle(int row)
    {
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private void click(int id) throws Exception
    {
        controller.get().findViewById(id).performClick();
        host.settle(100);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int row, String entry) throws Exception
    {
        // The long press must be handled, and the latest dialog is then taken to be the context
        // menu. Entries are matched by their text.
        assertTrue(list().getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(entry))
            {
                shadowOf(items).performItemClick(i);
                host.settle(200);
                return;
            }
        throw new AssertionError("no " + entry + " in the context menu");
    }

    private boolean active(int id)
    {
        // A control counts as active when its colour filter equals the play button's.
        return ((ImageView) controller.get().findViewById(id)).getColorFilter().equals(((ImageView) controller.get().findViewById(R.id.play)).getColorFilter());
    }

    private int drawable(int id)
    {
        // Returns the id of the resource the shown drawable was loaded from, so icons can be
        // compared by resource id.
        return shadowOf(((ImageView) controller.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheTracksWithTheSavedModes() throws Exception
    {
        // The modes are saved under the AudioActivity preferences before launch, so the screen
        // must read them at start-up.
        host.app.getSharedPreferences(P + "AudioActivity", 0).edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        launch();

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(rowTitle(i));
        assertEquals(Arrays.asList(titles), rows);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
        assertTrue(active(R.id.indicator_repeat));
        assertTrue(active(R.id.indicator_shuffle));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnThePlayer() throws Exception
    {
        launch();
        list().getChildAt(1).performClick();
        // After 1100 ms, row 1's track has played just over a second, so the current time shows
        // 0:01 against a total of 1:05.
        host.settle(1100);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        // The row marker is ▶ while its track plays and ❚❚ while it is paused.
        assertEquals("▶", ((TextView) list().getChildAt(1).findViewById(R.id.row_state)).getText().toString());

        click(R.id.pause);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.play).getVisibility());
        assertEquals("❚❚", ((TextView) list().getChildAt(1).findViewById(R.id.row_state)).getText().toString());
        click(R.id.play);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
        // The listener is called directly as a user drag to 30000 ms, which must show 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle(100);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], text(R.id.track_title));
    }

    @Test
    public void anAskedTrackPlaysOnceAndOnlyOnAFreePlayer() throws Exception
    {
        // The player is obtained before launch so its state can be checked once the screen starts.
        AudioService player = host.service(AudioService.class, null);
        launch(2);
        assertTrue(player.isPlaying());
        assertEquals(titles[2], player.getTitle());

        // A rotation does not ask again.
        player.onStartCommand(new Intent(player.getStopAction()), 0, 1);
        controller.recreate();
        host.settle(200);
        assertTrue(player.isStopped());

        // Another list that is playing goes on.
        controller.pause().stop().destroy();
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(host.app);
        other.key = "other";
        // A different playlist, keyed other, is given to the player and started. Launching with an
        // auto-play request must then leave it in place and still playing.
        player.setPlaylist(other.fromResources(host.app, R.array.Audio477507_track_files, R.array.Audio477507_track_titles,
                R.array.Audio477507_track_descriptions, R.array.Audio477507_track_types).build());
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 2);
        host.settle(100);
        launch(2);
        assertEquals("other", player.getPlaylist().id);
        assertTrue(player.isPlaying());
    }

    @Test
    public void shuffleAndRepeatCycleAreSetFromTheMenuAndPersist() throws Exception
    {
        launch();
        // From the default mode, each tap moves repeat from off to one track, to all tracks, and
        // back to off; each step shows its own toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(!active(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));

        // The modes set from the options menu must still be in effect after the screen is
        // destroyed and launched again.
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();

        launch();
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));
        assertTrue(active(R.id.indicator_repeat));
        assertTrue(!active(R.id.indicator_shuffle));
    }

    private void assertTrackInfo(String title, String artist, String album, String year, String description)
    {
        // Reads the latest dialog's five fields in the order title, artist, album, year,
        // description.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList(title, artist, album, year, description), Arrays.asList(
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.album_text)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.year_text)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString()));
    }

    @Test
    public void trackInfoShowsTheFilesTagsAndSurvivesARotation() throws Exception
    {
        launch();
        contextMenu(0, "Track info");
        // Waits until the info dialog shows its artist field. The expected tags are those of row
        // 0's track file, and the description comes from the screen's own array.
        TestHost.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        String description = array("_track_descriptions")[0];
        assertTrackInfo(titles[0], "Placeholder Artist", "Placeholder Tones", "2018", description);

        // After a rotation the dialog must show the same values again.
        controller.recreate();
        host.settle(100);
        assertTrackInfo(titles[0], "Placeholder Artist", "Placeholder Tones", "2018", description);
    }

    @Test
    public void aStreamWhoseStatusFailsIsNotAskedAgain() throws Exception
    {
        // The count is kept in an array so the handler lambda can change it. Every request gets a
        // 404 with no body.
        final int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try
        {
            launch();
            // Row 1's item is changed in place into a live stream pointing at the local server.
            AudioItem stream = ((PlaylistAdapter) list().getAdapter()).getItem(1);
            stream.source = AudioItem.TrackType.SHOUTCAST;
            stream.uri = TestHost.url(server, "/stream");
            for (int ask = 0; ask < 2; ask++)
            {
                contextMenu(1, "Track info");
                TestHost.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
                assertEquals(titles[1], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
                ShadowDialog.getLatestDialog().dismiss();
            }
            // The info dialog is opened twice but the server is asked only once, and the dialog
            // falls back to the row's title both times.
            assertEquals(1, requests[0]);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefault() throws Exception
    {
        // The storage permission is granted up front, so the request goes straight to setting the
        // sound.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        launch();
        contextMenu(0, "Set as ringtone");
        TestHost.until(() -> (titles[0] + " is now your ringtone").equals(ShadowToast.getTextOfLatestToast()));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // The content behind the new default ringtone URI must match the bytes of row 0's asset
        // file.
        byte[] track = TrackInfo.readAll(host.app.getAssets().open(array("_track_files")[0]));
        assertArrayEquals(track, TrackInfo.readAll(host.app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void settingASoundAsksForThePermissionsFirst() throws Exception
    {
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // Starts with write-settings access refused and storage permission denied. Access to
        // settings is asked for first, then storage, and the sound is set only after both are
        // granted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        A activity = launch();
        contextMenu(1, "Set as notification sound");

        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming opens the system screen that manages write-settings access for this package.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(50);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access now allowed leads to a request for the storage
        // permission alone.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE"), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle(100);
        TestHost.until(() -> (titles[1] + " is now your notification sound").equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void soundsAreRefusedWithoutStorageOrForALiveStream() throws Exception
    {
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        launch();
        // Storage is removed only after launch, so the refusal comes from the context-menu action
        // itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as alarm sound");
        assertEquals("No storage to save your alarm sound on", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((PlaylistAdapter) list().getAdapter()).getItem(2).source = AudioItem.TrackType.SHOUTCAST;
        contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as your alarm sound", ShadowToast.getTextOfLatestToast());
        assertNotEquals(true, host.served.toString().contains("SetRingtoneService"));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception
    {
        A activity = launch();
        // Sharing a row sends plain text naming that row's track.
        contextMenu(2, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to " + titles[2], send.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 1 is playing, sharing from the options menu names the playing track.
        list().getChildAt(1).performClick();
        host.settle(100);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + titles[1], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutOpensFromTheMenuAndUpReturns() throws Exception
    {
        A activity = launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), about.getComponent().getClassName());

        AndromoAboutActivity screen = Robolectric.buildActivity(AndromoAboutActivity.class, about).setup().get();
        // Up from the about screen must finish it.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}

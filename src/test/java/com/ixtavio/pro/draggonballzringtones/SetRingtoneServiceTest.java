/*
 * Runs SetRingtoneService through TestHost for each ringtone type and checks the result as the
 * user would see it: the default URI for that type, the stored bytes, the MediaStore flag and
 * folder, and the toast. The outcome arrives as one of the service's local broadcasts,
 * RINGTONE_SET or ERROR, which await waits for.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix of the service's extras and broadcast actions; a key built from it must match the
     * service's own spelling, or the service finds no extra under it.
     */
    private static final String NAME = "com.ixtavio.pro.draggonballzringtones.SetRingtoneService.";

    private final TestHost host = new TestHost();

    /**
     * Starts the service as the app would, with an ASSET item, a null folder and the
     * RingtoneManager type; under Robolectric the intent is only queued, and TestHost's await then
     * runs it.
     */
    private void set(String asset, int type)
    {
        AudioItem item = new AudioItem(asset, "Tone 1", "", AudioItem.TrackType.ASSET);
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(NAME + "AUDIO_ITEM", item)
                .putExtra(NAME + "AUDIO_FOLDER", (String) null).putExtra(NAME + "RINGTONE_TYPE", type));
    }

    @Test
    public void eachTypeBecomesTheDefaultWithTheTracksBytes() throws Exception
    {
        host.listen(NAME + "RINGTONE_SET", NAME + "ERROR");
        // The expected bytes come straight from the asset, so the stored copy must match it byte
        // for byte.
        byte[] track = TrackInfo.readAll(host.app.getAssets().open("audio477507_tone1.mp3"));
        // Index i of each array describes the same type: its toast label, RingtoneManager
        // constant, MediaStore folder and flag column.
        String[] labels = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++)
        {
            // Clearing between rounds keeps await from finding the previous type's RINGTONE_SET.
            host.received.clear();
            set("audio477507_tone1.mp3", types[i]);
            host.await(NAME + "RINGTONE_SET");

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            assertNotNull(uri);
            assertArrayEquals(track, TrackInfo.readAll(host.app.getContentResolver().openInputStream(uri)));
            Cursor row = host.app.getContentResolver().query(uri, new String[] {flags[i], MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            // RELATIVE_PATH is expected with a trailing slash, for example Ringtones/ for the
            // ringtone type.
            assertEquals(directories[i] + "/", row.getString(1));
            assertEquals("Tone 1 is now your " + labels[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTrackThatCannotBeReadEndsInAnError() throws Exception
    {
        host.listen(NAME + "RINGTONE_SET", NAME + "ERROR");
        set("missing.mp3", RingtoneManager.TYPE_ALARM);

        // A missing asset must end in ERROR; the message extra only has to start with the toast's
        // text, so it may carry more after it.
        Intent error = host.await(NAME + "ERROR");
        assertTrue(error.getStringExtra("com.ixtavio.pro.draggonballzringtones.extra.ERROR_MESSAGE").startsWith("Unable to set Tone 1 as your alarm sound"));
        assertEquals("Unable to set Tone 1 as your alarm sound", ShadowToast.getTextOfLatestToast());
    }
}

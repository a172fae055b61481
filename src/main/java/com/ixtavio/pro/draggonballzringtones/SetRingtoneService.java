/*
 * Handles one request at a time on the IntentService worker thread. The type in the request picks
 * both the label shown to the user and the shared folder. The file is first registered in the
 * media store, which yields the URI the system default will point at. The bytes are then copied in
 * from the asset, a cached copy, a local file or the network, and only then is the default set.
 * Both success and failure are reported by a local broadcast and a toast.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound
 * (4): copies it to the shared folder of that type, registers it with the media store and sets
 * it as the default, then broadcasts RINGTONE_SET or ERROR and tells the user.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix shared by this app's action and extra names; NAME adds the class name so this
     * service's actions and extras stay apart from others.
     */
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";
    private static final String NAME = P + "SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(NAME + "AUDIO_ITEM");
        String folder = intent.getStringExtra(NAME + "AUDIO_FOLDER");
        int type = intent.getIntExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification gets the ringtone label and folder. For
        // example, type 4 gives the alarm-sound label and DIRECTORY_ALARMS.
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        try
        {
            // Takes the last path segment of the track URI and cuts off any query or fragment, so
            // "music/song.mp3?x=1#t" becomes "song.mp3".
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For the three known types, exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The media store owns shared storage: it makes the file in the type's folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Opening the stream on the URI just inserted writes the bytes into the file the
                // media store created.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            }
            else
            {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream
                // below throws and the request ends on the error path.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The row is inserted before the file holds any bytes; its content URI is what the
                // default is later set to.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // A null URI means the media store did not add the row; throwing here sends that case
            // down the same error path as an I/O failure.
            if (uri == null || out == null)
                throw new IOException(name + " was not added to the media store");
            InputStream in = open(item, folder);
            try
            {
                // Copies in 16 KB chunks until the end of the stream; finally closes both streams
                // even if a write fails.
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                    out.write(buffer, 0, n);
            }
            finally
            {
                out.close();
                in.close();
            }
            // Runs only after the copy succeeded, so the default is set only once the copy has
            // completed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            reply(new Intent(NAME + "RINGTONE_SET"), getString(R.string.ringtone_set, item.title, label));
        }
        catch (IOException | RuntimeException e)
        {
            String message = getString(R.string.unable_to_set_ringtone, item.title, label);
            // The broadcast adds the exception's detail after the user message; the toast shows
            // only the message.
            reply(new Intent(NAME + "ERROR").putExtra(P + "extra.ERROR_MESSAGE", message + ": " + e.getMessage()), message);
        }
    }

    /** The track's bytes: the asset under the folder, the downloaded file, or the file at its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // An asset path is taken relative to the folder when one is given; a null or empty folder
        // means the asset root.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        // A copy already cached at the path createPath builds from the URI is used before going to
        // the network.
        File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
        if (cached.exists())
            return new FileInputStream(cached);
        // A track with no URL has a URI that is opened as a plain file path.
        if (!item.hasUrl())
            return new FileInputStream(item.uri);
        // The whole body is held in memory and then served from a byte array.
        return new java.io.ByteArrayInputStream(TrackInfoTask.fetch(item.uri, new TrackInfoTask.BodyReader<byte[]>()
        {
            @Override
            public byte[] read(InputStream body, long length) throws IOException
            {
                return TrackInfo.readAll(body);
            }
        }));
    }

    private void reply(Intent broadcast, final String message)
    {
        // A toast must be shown on the main thread and this method runs on the worker thread, so
        // the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        // Only receivers registered with LocalBroadcastManager in this process get it, and because
        // the intent carries CATEGORY_DEFAULT their filters must include that category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}

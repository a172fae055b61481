/*
 * Runnable for the failure path. It takes down dialog 3 and reports the error in a toast that uses
 * the activity as its context.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.widget.Toast;

final class Audio477506_TrackInfoErrorRunnable implements Runnable
{
    final Audio477506 audio;

    Audio477506_TrackInfoErrorRunnable(Audio477506 audioActivity)
    {
        audio = audioActivity;
    }

    @Override
    public final void run()
    {
        // On this path dialog 3 is removed and a long toast is shown; dialog 2 is not opened.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

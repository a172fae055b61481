/*
 * Runs when Audio477509 cannot get track info: it removes dialog 3, then shows a long toast saying
 * so.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.widget.Toast;

final class Audio477509_TrackInfoErrorRunnable implements Runnable {
  final Audio477509 activity;
  
  Audio477509_TrackInfoErrorRunnable(Audio477509 audio) { activity = audio; }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

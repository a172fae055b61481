package com.ixtavio.pro.draggonballzringtones;

import android.widget.Toast;

final class Audio477509$19 implements Runnable {
  final Audio477509 activity;
  
  Audio477509$19(Audio477509 audio) { activity = audio; }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}

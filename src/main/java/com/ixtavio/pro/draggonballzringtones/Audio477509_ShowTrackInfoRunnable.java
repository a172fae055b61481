/*
 * Opens Audio477509's track-info dialog for one item when no downloaded info exists. It first
 * removes dialog 3 and clears pendingTask and pendingItem, so the activity no longer treats a
 * lookup as running. trackInfoScrollY is reset to 0 so the dialog starts at the top.
 */
package com.ixtavio.pro.draggonballzringtones;

/**
 * Used when no track info is available. It blanks every downloaded field and takes only the title
 * and description from the item before showing dialog 2.
 */
final class Audio477509_ShowTrackInfoRunnable implements Runnable {
  final Audio477509 activity;
  final AudioItem item;
  
  Audio477509_ShowTrackInfoRunnable(Audio477509 audio, AudioItem audioItem) {
    activity = audio;item = audioItem; }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}

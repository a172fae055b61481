package com.ixtavio.pro.draggonballzringtones;

/**
 * Used when no track info is available. It blanks every downloaded field and takes only the title
 * and description from the item before showing dialog 2.
 */
final class Audio477509$18 implements Runnable {
  final Audio477509 activity;
  final AudioItem item;
  
  Audio477509$18(Audio477509 audio, AudioItem audioItem) {
    activity = audio;item = audioItem; }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio477509.access$5300(activity);
    Audio477509.access$5500(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Audio477509.access$5100(activity);
    activity.showingInfoDialog = true;
    activity.showDialog(2);
  }
}

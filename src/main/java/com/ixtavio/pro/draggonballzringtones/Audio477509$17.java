package com.ixtavio.pro.draggonballzringtones;

/**
 * Closes dialog 3 and fills the track fields before showing dialog 2. If trackInfo is null, they
 * are set to empty strings so values from an earlier track never show.
 */
final class Audio477509$17 implements TrackInfoCallback {
  final Audio477509 activity;
  final AudioItem item;
  
  Audio477509$17(Audio477509 audio, AudioItem audioItem)
  {
    activity = audio;item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio477509.access$5300(activity);
    activity.trackTitle = item.title;
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    // The comment is cleared in every case.
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Audio477509.access$5100(activity);
    activity.showingInfoDialog = true;
    Audio477509.access$5500(activity);
    activity.showDialog(2);
  }
}

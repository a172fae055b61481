/*
 * Handles one AudioItem's track-info lookup result on Audio477509. It clears pendingTask and
 * pendingItem so no lookup stays marked as running, and resets trackInfoScrollY to 0.
 * showingTrackInfo is set before showDialog(2) is called.
 */
package com.ixtavio.pro.draggonballzringtones;

/**
 * Closes dialog 3 and fills the track fields before showing dialog 2. If trackInfo is null, they
 * are set to empty strings so values from an earlier track never show.
 */
final class Audio477509_TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio477509 activity;
  final AudioItem item;
  
  Audio477509_TrackInfoLoadedCallback(Audio477509 audio, AudioItem audioItem)
  {
    activity = audio;item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The comment is cleared in every case.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }
}

package com.ixtavio.pro.draggonballzringtones;

/**
 * Hands downloaded track info to Audio477509 through access$3300. A later message with code -3 or
 * -1 overwrites an earlier one.
 */
final class Audio477509$16 implements Downloader.DownloadListener {
  final Audio477509 activity;
  final AudioItem item;
  
  Audio477509$16(Audio477509 audio, AudioItem audioItem)
  {
    activity = audio;item = audioItem;
  }
  
  @Override
  public final void onStatus(String message, int statusCode)
  {
    // the message is kept only for status codes -3 and -1
    if (statusCode != -3 && statusCode != -1) {
      return;
    }
    activity.lastBadHtml = message;
  }
  
  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
    activity.showTrackInfo(item, trackInfo);
  }
}

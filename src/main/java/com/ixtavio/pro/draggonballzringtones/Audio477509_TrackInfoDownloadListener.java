/*
 * A listener made for one AudioItem through which Audio477509 receives a Downloader's result for
 * that item.
 */
package com.ixtavio.pro.draggonballzringtones;

/**
 * Hands downloaded track info to Audio477509. A later unreachable server or non-status page
 * overwrites the URL kept from an earlier one.
 */
final class Audio477509_TrackInfoDownloadListener implements Downloader.DownloadListener {
  final Audio477509 activity;
  final AudioItem item;
  
  Audio477509_TrackInfoDownloadListener(Audio477509 audio, AudioItem audioItem)
  {
    activity = audio;item = audioItem;
  }
  
  @Override
  public final void onStatus(String url, int statusCode)
  {
    // Any status other than these two returns early and leaves lastBadHtml unchanged.
    if (statusCode != Downloader.STATUS_NOT_A_STATUS_PAGE
        && statusCode != Downloader.STATUS_UNREACHABLE) {
      return;
    }
    activity.lastBadHtml = url;
  }
  
  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
    activity.showTrackInfo(item, trackInfo);
  }
}

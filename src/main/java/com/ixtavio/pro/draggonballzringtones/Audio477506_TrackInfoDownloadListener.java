/*
 * Download listener that holds one activity and one item. A finished download is handed to the
 * activity's showTrackInfo together with that item, and two failure statuses record the failing
 * URL in the activity's lastBadHtml.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477506_TrackInfoDownloadListener implements Downloader.DownloadListener
{
    final Audio477506 audio;
    final AudioItem item;

    Audio477506_TrackInfoDownloadListener(Audio477506 audioActivity, AudioItem audioItem)
    {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2)
    {
        // Passes the result and the captured item to the enclosing activity.
        audio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onStatus(String url, int status)
    {
        // Other statuses are ignored.
        switch (status)
        {
            case Downloader.STATUS_UNREACHABLE:
            case Downloader.STATUS_NOT_A_STATUS_PAGE:
                // A later failure overwrites the earlier URL, so only the most recent one is kept.
                audio.lastBadHtml = url;
                return;
        }
    }
}

package com.ixtavio.pro.draggonballzringtones;

final class Audio477506$16 implements Downloader.DownloadListener
{
    final Audio477506 audio;
    final AudioItem item;

    Audio477506$16(Audio477506 audioActivity, AudioItem audioItem)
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
    public final  void onStatus(String s, int i)
    {
        // Only statuses -1 and -3 store their message in lastBadHtml; all other codes are
        // ignored.
        switch (i)
        {
            case -1:
            case -3:
                audio.lastBadHtml = s;
                return;
        }
    }
}

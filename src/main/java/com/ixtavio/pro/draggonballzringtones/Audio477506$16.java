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
    public final void onResult(TrackInfo2 trackInfo2)
    {
        // Passes the result and the captured item to the enclosing activity.
        Audio477506.access$3300(audio, item, trackInfo2);
    }

    @Override
    public final  void onStatus(String s, int i)
    {
        // Only statuses -1 and -3 store their message in lastStatusMessage; all other codes are
        // ignored.
        switch (i)
        {
            case -1:
            case -3:
                audio.lastStatusMessage = s;
                return;
        }
    }
}

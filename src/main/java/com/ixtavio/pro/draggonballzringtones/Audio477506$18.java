package com.ixtavio.pro.draggonballzringtones;

final class Audio477506$18 implements Runnable
{
    final Audio477506 audio;
    final AudioItem item;

    Audio477506$18(Audio477506 audioActivity, AudioItem audioItem)
    {
        audio = audioActivity;
        item = audioItem;
    }

    /**
     * Gives the same result as a null trackInfo: dialog 3 is removed, all metadata except title
     * and description is blanked, then dialog 2 is shown.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio477506.access$5300(audio);
        Audio477506.access$5500(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio477506.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

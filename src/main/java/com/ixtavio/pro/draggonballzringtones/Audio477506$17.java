package com.ixtavio.pro.draggonballzringtones;

final class Audio477506$17 implements TrackInfoCallback
{
    final Audio477506 audio;
    final AudioItem item;

    Audio477506$17(Audio477506 audioActivity, AudioItem audioItem)
    {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first. Every track field is assigned before dialog 2 is shown.
        audio.removeDialog(3);
        Audio477506.access$5300(audio);
        audio.trackTitle = item.title;

        // A null trackInfo still opens dialog 2, with artist, album and genre set to empty strings
        // so they never stay null.
        if (trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }

        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio477506.access$5100(audio);
        audio.showingTrackInfo = true;

        Audio477506.access$5500(audio);
        audio.showDialog(2);
    }
}

/*
 * Callback bound to an activity and an item that receives a TrackInfo result and copies it, along
 * with the item's title and description, into the activity's trackInfo fields before opening
 * dialog 2. The pending task reference is cleared at the start, but the pending item is cleared
 * only at the end, after every field is set.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477506_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio477506 audio;
    final AudioItem item;

    Audio477506_TrackInfoLoadedCallback(Audio477506 audioActivity, AudioItem audioItem)
    {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first. Every track field is assigned before dialog 2 is shown.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;

        // A null trackInfo still opens dialog 2, with artist, album and year set to empty strings
        // so they never stay null.
        if (trackInfo != null)
        {
            // Values are copied as given, so a non-null trackInfo whose fields are null leaves
            // these fields null.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.pendingItem = null;
        audio.showDialog(2);
    }
}

/*
 * Runnable that, when run, fills the activity's trackInfo fields from one captured AudioItem and
 * switches from dialog 3 to dialog 2. It fetches nothing itself.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477506_ShowTrackInfoRunnable implements Runnable
{
    final Audio477506 audio;
    final AudioItem item;

    Audio477506_ShowTrackInfoRunnable(Audio477506 audioActivity, AudioItem audioItem)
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
        // Both pending references are cleared first, so the activity no longer holds the task or
        // the item once this has run.
        audio.pendingTask = null;
        audio.pendingItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

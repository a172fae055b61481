/*
 * A Runnable that closes dialog 3, clears the owner's pending track-info request and opens dialog
 * 2 showing only the item's title and description, with artist, album, year and shoutcast blanked
 * and scroll reset.
 */
package com.ixtavio.pro.draggonballzringtones;

final class ShowTrackInfoRunnable
	implements
		Runnable
{
		final Audio477510 owner;
		final AudioItem item;
		ShowTrackInfoRunnable(Audio477510 owner,
								AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.gettingTrackInfo = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear  = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
}

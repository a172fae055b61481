/*
 * Fills the owner's track-info fields from the item and the lookup result, clears both
 * pending-request fields, resets scrolling and opens dialog 2 after closing dialog 3.
 */
package com.ixtavio.pro.draggonballzringtones;

final class TrackInfoLoadedCallback
	implements
		TrackInfoCallback {

		final Audio477510 owner;
		final AudioItem item;

		TrackInfoLoadedCallback(Audio477510 owner,
									AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year set to empty
			// strings instead of left from an earlier track.
			if(result != null) {
				owner.trackInfoArtist = result.artist;
				owner.trackInfoAlbum = result.album;
				owner.trackInfoYear = result.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear  = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.gettingTrackInfo = null;
			owner.showDialog(2);
		}
}

package com.ixtavio.pro.draggonballzringtones;

/**
 * Fills owner's info fields from a loaded TrackInfo and then shows the info dialog.
 */
final class TrackInfoLoadedCallback
	implements
		TrackInfoCallback {

		final Audio477510 owner;
		final AudioItem item;

		TrackInfoLoadedCallback(Audio477510 owner,
									AudioItem item) {
			super();
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo result) {
			owner.removeDialog(3);
			Audio477510.access$5300(owner);
			owner.infoTitle = item.title;
			// A null result blanks artist, album and year so values from an earlier track are not
			// shown.
			if(result != null) {
				owner.infoArtist = result.artist;
				owner.infoAlbum = result.album;
				owner.infoYear = result.year;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear  = "";
			}
			owner.infoComment = "";
			owner.infoDescription = item.description;
			Audio477510.access$5100(owner);
			// Set only after every info field has been filled.
			owner.showingInfo = true;
			Audio477510.access$5500(owner);
			owner.showDialog(2);
		}
}

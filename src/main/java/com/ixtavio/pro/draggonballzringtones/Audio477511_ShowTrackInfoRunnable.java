/*
 * Opens Audio477511's track-info dialog for one item that has no downloaded info. It removes
 * dialog 3 and clears trackInfoTask and gettingTrackInfo, so no lookup is left marked as in
 * progress.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477511_ShowTrackInfoRunnable implements Runnable {
	final Audio477511 outer;
	final AudioItem item;
	
	Audio477511_ShowTrackInfoRunnable(Audio477511 audio477511, AudioItem audioItem) {
		outer = audio477511;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as a null TrackInfo: only title and description are set, all other fields are
		// blank.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfo = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

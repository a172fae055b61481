/*
 * Receives the TrackInfo for one AudioItem and fills Audio477511's track fields. Title and
 * description come from the item; artist, album and year come from the result, or are blank when
 * it is null. It clears trackInfoTask and gettingTrackInfo and resets trackInfoScrollY before
 * showing dialog 2.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477511_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio477511 outer;
	final AudioItem item;
	
	Audio477511_TrackInfoLoadedCallback(Audio477511 audio477511, AudioItem audioItem) {
		outer = audio477511;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The comment is always cleared, whether or not info arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfo = null;
		outer.showDialog(2);
	}
}

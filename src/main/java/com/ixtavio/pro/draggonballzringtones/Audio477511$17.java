package com.ixtavio.pro.draggonballzringtones;

final class Audio477511$17 implements TrackInfoCallback {
	final Audio477511 outer;
	final AudioItem item;
	
	Audio477511$17(Audio477511 audio477511, AudioItem audioitem) {
		super();
		outer = audio477511;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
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

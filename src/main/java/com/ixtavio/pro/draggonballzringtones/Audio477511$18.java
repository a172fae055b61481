package com.ixtavio.pro.draggonballzringtones;

final class Audio477511$18 implements Runnable {
	final Audio477511 outer;
	final AudioItem item;
	
	Audio477511$18(Audio477511 audio477511, AudioItem audioitem) {
		super();
		outer = audio477511;
		item = audioitem;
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

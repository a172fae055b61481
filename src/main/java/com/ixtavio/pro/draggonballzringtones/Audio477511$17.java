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
		Audio477511.access$5300(outer);
		outer.infoTitle = item.title;
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoDetails = trackinfo.details;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoDetails = "";
		}
		// The comment is always cleared, whether or not info arrived.
		outer.infoComment = "";
		outer.infoFile = item.file;
		Audio477511.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio477511.access$5500(outer);
		outer.showDialog(2);
	}
}

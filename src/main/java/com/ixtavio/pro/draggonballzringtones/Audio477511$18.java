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
		// Same result as a null TrackInfo: only title and file are set, all other fields are
		// blank.
		outer.removeDialog(3);
		Audio477511.access$5300(outer);
		Audio477511.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoDetails = "";
		outer.infoComment = "";
		outer.infoFile = item.file;
		Audio477511.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

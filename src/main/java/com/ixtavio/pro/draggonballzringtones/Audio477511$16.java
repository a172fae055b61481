package com.ixtavio.pro.draggonballzringtones;

final class Audio477511$16 implements Downloader.DownloadListener {
	final Audio477511 outer;
	final AudioItem item;
	
	Audio477511$16(Audio477511 audio477511, AudioItem audioitem) {
		super();
		outer = audio477511;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2) {
		// Hands the result to outer together with the item captured when this listener was made.
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onStatus(String s, int i) {
		switch (i) {
		// Only codes -1 and -3 record the message; all other codes are ignored.
		case -1: 
		case -3: 
			outer.lastHtml = s;
			break;
		}
	}
}

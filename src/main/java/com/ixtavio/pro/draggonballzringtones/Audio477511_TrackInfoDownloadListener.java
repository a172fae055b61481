/*
 * A Downloader listener bound to one Audio477511 and one AudioItem. Downloaded info goes to
 * showTrackInfo. STATUS_UNREACHABLE and STATUS_NOT_A_STATUS_PAGE store the url in lastBadHtml, and
 * a later status overwrites an earlier one.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477511_TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio477511 outer;
	final AudioItem item;
	
	Audio477511_TrackInfoDownloadListener(Audio477511 audio477511, AudioItem audioItem) {
		outer = audio477511;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
		// Hands the result to outer together with the item captured when this listener was made.
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onStatus(String url, int status) {
		switch (status) {
		// Other statuses are ignored.
		case Downloader.STATUS_UNREACHABLE:
		case Downloader.STATUS_NOT_A_STATUS_PAGE:
			outer.lastBadHtml = url;
			break;
		}
	}
}

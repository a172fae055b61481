package com.ixtavio.pro.draggonballzringtones;

/**
 * Forwards a finished track-info download to owner and records the URL of certain failed
 * downloads.
 */
final class TrackInfoDownloadListener
	implements
		Downloader.DownloadListener {

		final Audio477510 owner;
		final AudioItem item;

		TrackInfoDownloadListener(Audio477510 owner,
									AudioItem item) {
			super();
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfoDownloaded(TrackInfo2 result) {
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onStatus(String downloadUrlString, int errorType) {
			// Only -3 and -1 fall through to record lastBadHtml; other error types leave it
			// unchanged.
			switch(errorType) {
				case -3:
				case -1:
					owner.lastBadHtml = downloadUrlString;
				default:
					break;
			}
		}
	}

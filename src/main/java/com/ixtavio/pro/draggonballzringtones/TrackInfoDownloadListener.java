/*
 * Passes downloaded track info to the owner's showTrackInfo for the same item and, on either of
 * two failure statuses, stores the failing URL in the owner's lastBadHtml.
 */
package com.ixtavio.pro.draggonballzringtones;

final class TrackInfoDownloadListener
	implements
		Downloader.DownloadListener {

		final Audio477510 owner;
		final AudioItem item;

		TrackInfoDownloadListener(Audio477510 owner,
									AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfoDownloaded(TrackInfo2 result) {
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onStatus(String url, int status) {
			// Other statuses leave lastBadHtml unchanged.
			switch(status) {
				// The first case falls through to the second, so both statuses record the URL.
				case Downloader.STATUS_NOT_A_STATUS_PAGE:
				case Downloader.STATUS_UNREACHABLE:
					owner.lastBadHtml = url;
				default:
					break;
			}
		}
	}

/*
 * Forwards one track-info download to Audio477508, tied to a single AudioItem. Downloaded info
 * goes to the activity's showTrackInfo together with that item. An unreachable-server or
 * non-status-page status stores the url in the activity's lastBadHtml, and a later such status
 * overwrites an earlier one.
 */
package com.ixtavio.pro.draggonballzringtones;

/**
 * Bound to one item, so the track info it receives is shown for that item.
 */
final class Audio477508_TrackInfoDownloadListener
			implements Downloader.DownloadListener {

		final AudioItem item;
		final Audio477508 activity;

		Audio477508_TrackInfoDownloadListener(final Audio477508 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
		{
			this.activity.showTrackInfo(this.item, trackInfo);
		}

		@Override
		public final void onStatus(String url, final int status) {
			// Only these two statuses keep the url
			switch(status) {
			case Downloader.STATUS_NOT_A_STATUS_PAGE:
			case Downloader.STATUS_UNREACHABLE:
				// Any other status code leaves lastBadHtml unchanged.
				this.activity.lastBadHtml = url;
				break;
			}
		}

	}

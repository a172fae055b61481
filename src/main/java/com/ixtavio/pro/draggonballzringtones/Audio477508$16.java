package com.ixtavio.pro.draggonballzringtones;

/**
 * Bound to one item, so the track info it receives is shown for that item.
 */
final class Audio477508$16
			implements Downloader.DownloadListener {

		final AudioItem item;
		final Audio477508 activity;

		Audio477508$16(final Audio477508 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
		{
			this.activity.showTrackInfo(this.item, trackInfo);
		}

		@Override
		public final void onStatus(String url, final int downloadTask) {
			// Only the statuses -3 and -1 keep the url
			switch(downloadTask) {
			case -3:
			case -1:
				// Any other status code leaves lastHtml unchanged.
				this.activity.lastHtml = url;
				break;
			}
		}

	}

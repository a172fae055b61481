/*
 * Download listener for Audio477507 that forwards a finished TrackInfo2 and its captured item to
 * showTrackInfo, and records failing URLs.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477507_TrackInfoDownloadListener implements Downloader.DownloadListener
{
	final Audio477507 activity;
	final AudioItem item;

	Audio477507_TrackInfoDownloadListener
	(
		final Audio477507 activity,
		final AudioItem item
	)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo2)
	{
		this.activity.showTrackInfo(this.item, trackInfo2);
	}

	/**
	 * Only these two statuses store the URL in lastBadHtml; every other status is ignored.
	 */
	@Override
	public final void onStatus(final String url, final int status)
	{
		switch (status)
		{
			// The default branch returns early. The two failure cases fall out of the switch to
			// the assignment below it.
			default:
				return;
			case Downloader.STATUS_NOT_A_STATUS_PAGE:
			case Downloader.STATUS_UNREACHABLE:
		}
		this.activity.lastBadHtml = url;
	}
}

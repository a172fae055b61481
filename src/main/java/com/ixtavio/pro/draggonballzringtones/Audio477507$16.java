package com.ixtavio.pro.draggonballzringtones;

final class Audio477507$16 implements Downloader.DownloadListener
{
	final Audio477507 this$0;
	final AudioItem val$item;

	Audio477507$16
	(
		final Audio477507 audio477507 ,
		final AudioItem val$item
	)
	{
		this.this$0 = audio477507;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo2)
	{
		this.this$0.showTrackInfo(this.val$item, trackInfo2);
	}

	/**
	 * Only statuses -3 and -1 store the URL in lastMetadataUrl; every other status is ignored.
	 */
	@Override
	public final void onStatus(final String lastMetadataUrl, final int status)
	{
		switch (status)
		{
			default:
				return;
			case -3:
			case -1:
		}
		this.this$0.lastMetadataUrl = lastMetadataUrl;
	}
}

package com.ixtavio.pro.draggonballzringtones;

final class Audio477507$18 implements Runnable
{
	final Audio477507 this$0;
	final AudioItem val$item;

	Audio477507$18
	(
		final Audio477507 audio477507 ,
		final AudioItem val$item
	)
	{
		this.this$0 = audio477507;
		this.val$item = val$item;
	}

	/**
	 * Shows the same dialog as Audio477507$17 but without fetched details, so only the title and
	 * description are filled. Here the animation starts before the refresh.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.stopTitleBlink();
		this.this$0.startRefreshAnimation();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

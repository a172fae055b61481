package com.ixtavio.pro.draggonballzringtones;

final class Audio477507$17 implements TrackInfoCallback
{
	final Audio477507 this$0;
	final AudioItem val$item;

	Audio477507$17
	(
		final Audio477507 audio477507 ,
		final AudioItem val$item
	)
	{
		this.this$0 = audio477507;
		this.val$item = val$item;
	}

	/**
	 * Closes dialog 3 and shows dialog 2 with the item's title and description. When trackInfo is
	 * null, artist, album and year are shown empty.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.stopTitleBlink();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.startRefreshAnimation();
		this.this$0.showDialog(2);
	}
}

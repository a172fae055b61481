/*
 * Runnable for Audio477507 that fills its trackInfo fields from one captured AudioItem, with no
 * fetched metadata, and then opens dialog 2. Unlike the Audio477506 variant it clears no pending
 * references. Instead, right after removing dialog 3, it stops the title blink and starts the
 * refresh animation.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477507_ShowTrackInfoRunnable implements Runnable
{
	final Audio477507 activity;
	final AudioItem item;

	Audio477507_ShowTrackInfoRunnable
	(
		final Audio477507 activity,
		final AudioItem item
	)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the same dialog as Audio477507_TrackInfoLoadedCallback but without fetched details, so
	 * only the title and description are filled. Here the animation starts before the refresh.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.stopTitleBlink();
		this.activity.startRefreshAnimation();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}

/*
 * Callback for Audio477507 that combines a TrackInfo result with the captured item's title and
 * description into the activity's trackInfo fields. It stops the title blink right after removing
 * dialog 3. It starts the refresh animation only after every field is set, just before dialog 2 is
 * shown.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477507_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio477507 activity;
	final AudioItem item;

	Audio477507_TrackInfoLoadedCallback
	(
		final Audio477507 activity,
		final AudioItem item
	)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and shows dialog 2 with the item's title and description. When trackInfo is
	 * null, artist, album and year are shown empty.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.stopTitleBlink();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			// Values are copied as given, so a null artist, album or year inside a non-null
			// trackInfo stays null.
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.startRefreshAnimation();
		this.activity.showDialog(2);
	}
}

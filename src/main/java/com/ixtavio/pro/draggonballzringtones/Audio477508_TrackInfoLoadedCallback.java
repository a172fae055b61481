/*
 * Receives the looked-up TrackInfo for one AudioItem and fills Audio477508's track fields before
 * showing dialog 2. Title and description come from the item, and artist, album and year come from
 * the result. It removes dialog 3 and clears trackInfoTask and trackInfoItem, so no lookup stays
 * marked as pending. scrollY goes back to 0 so the dialog opens at the top.
 */
package com.ixtavio.pro.draggonballzringtones;

final class Audio477508_TrackInfoLoadedCallback
			implements TrackInfoCallback {
		
		final AudioItem item;
		final Audio477508 activity;

		Audio477508_TrackInfoLoadedCallback(final Audio477508 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			this.activity.trackInfoTask = null;
			this.activity.trackTitle = this.item.title;
			// A null result blanks artist, album and year, so values from the previously shown
			// item do not remain.
			if (trackInfo != null) {
				this.activity.trackArtist = trackInfo.artist;
				this.activity.trackAlbum = trackInfo.album;
				this.activity.trackYear = trackInfo.year;
			} else {
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackYear = "";
			}
			// The shoutcast field is blanked whether or not info arrived.
			this.activity.trackShoutcast = "";
			this.activity.trackDescription = this.item.description;
			this.activity.scrollY = 0;
			// Every field is assigned before refreshTrackInfoViews, and the flag is set before
			// updateTrackInfoDisplay.
			this.activity.showingTrackInfo = true;
			this.activity.trackInfoItem = null;
			this.activity.showDialog(2);
		}
	}

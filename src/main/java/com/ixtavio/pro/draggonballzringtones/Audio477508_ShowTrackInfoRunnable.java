/*
 * Runnable for Audio477508 that replaces dialog 3 with dialog 2 using only a captured AudioItem.
 * It writes into that activity's track-prefixed fields and scrollY rather than trackInfo-prefixed
 * ones.
 */
package com.ixtavio.pro.draggonballzringtones;

/**
 * Shows only the item's title and description, with artist, album, year and shoutcast left blank.
 */
final class Audio477508_ShowTrackInfoRunnable
			implements Runnable {

		final AudioItem item;
		final Audio477508 activity;

		Audio477508_ShowTrackInfoRunnable(final Audio477508 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// The task and item references are cleared before any field is written, so both are
			// already null when dialog 2 opens.
			this.activity.trackInfoTask = null;
			this.activity.trackInfoItem = null;
			this.activity.trackTitle = this.item.title;
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
			this.activity.trackShoutcast = "";
			this.activity.trackDescription = this.item.description;
			this.activity.scrollY = 0;
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}

	}

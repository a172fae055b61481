package com.ixtavio.pro.draggonballzringtones;

/**
 * Shows item info without any TrackInfo lookup. Only the title and description come from the item;
 * every other field is blanked.
 */
final class ShowTrackInfoRunnable
	implements
		Runnable
{
		final Audio477510 owner;
		final AudioItem item;
		ShowTrackInfoRunnable(Audio477510 owner,
								AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Audio477510.access$5300(owner);
			Audio477510.access$5500(owner);
			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear  = "";
			owner.infoComment = "";
			owner.infoDescription = item.description;
			Audio477510.access$5100(owner);
			owner.showingInfo = true;
			owner.showDialog(2);
		}
}

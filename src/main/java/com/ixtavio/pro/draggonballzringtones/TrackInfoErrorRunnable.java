package com.ixtavio.pro.draggonballzringtones;

import android.widget.Toast;

/**
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class TrackInfoErrorRunnable
	implements
	Runnable
{
	final Audio477510 owner;
	TrackInfoErrorRunnable(Audio477510 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}
}

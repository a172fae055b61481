/*
 * Runnable for the Audio477507 failure path. It leaves the trackInfo fields untouched and never
 * opens dialog 2.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.widget.Toast;

final class Audio477507_TrackInfoErrorRunnable implements Runnable
{
	final Audio477507 activity;

	Audio477507_TrackInfoErrorRunnable(final Audio477507 activity)
	{
		this.activity = activity;
	}

	/**
	 * Closes dialog 3 and tells the user the track info could not be obtained.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// The activity itself serves as the toast's Context.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

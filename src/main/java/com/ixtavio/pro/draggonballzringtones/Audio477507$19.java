package com.ixtavio.pro.draggonballzringtones;

import android.widget.Toast;

final class Audio477507$19 implements Runnable
{
	final Audio477507 this$0;

	Audio477507$19(final Audio477507 audio477507)
	{
		this.this$0 = audio477507;
	}

	/**
	 * Closes dialog 3 and tells the user the track info could not be obtained.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Handles a failed track-info lookup on Audio477511: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.widget.Toast;

final class Audio477511_TrackInfoErrorRunnable implements Runnable {
	final Audio477511 outer;
	
	Audio477511_TrackInfoErrorRunnable(Audio477511 audio477511) {
		outer = audio477511;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first so it does not stay up behind the long toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

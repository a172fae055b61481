/*
 * Ends a failed track-info lookup on Audio477508: it removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.widget.Toast;

final class Audio477508_TrackInfoErrorRunnable
			implements Runnable {

		final Audio477508 activity;

		Audio477508_TrackInfoErrorRunnable(final Audio477508 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// Toast needs a thread with a Looper, normally the main thread.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}

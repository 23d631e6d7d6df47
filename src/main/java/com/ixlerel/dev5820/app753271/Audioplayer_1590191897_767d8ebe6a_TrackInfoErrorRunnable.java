package com.ixlerel.dev5820.app753271;

import android.widget.Toast;

final class Audioplayer_1590191897_767d8ebe6a_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1590191897_767d8ebe6a activity;

	Audioplayer_1590191897_767d8ebe6a_TrackInfoErrorRunnable(Audioplayer_1590191897_767d8ebe6a activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The toast replaces the dialog that was removed.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.ixlerel.dev5820.app753271;

import android.widget.Toast;

final class Audioplayer_1590191897_767d8ebe6a$19 implements Runnable {
	final Audioplayer_1590191897_767d8ebe6a this$0;

	Audioplayer_1590191897_767d8ebe6a$19(Audioplayer_1590191897_767d8ebe6a audioplayer_1590191897_767d8ebe6a) {
		this$0 = audioplayer_1590191897_767d8ebe6a;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A toast duration of 1 is Toast.LENGTH_LONG; the toast replaces the dialog that was
		// removed.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

/*
 * Closes dialog 3 for the activity and shows a long toast saying track info could not be obtained.
 */
package com.ixlerel.dev5820.app753271;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1590191667_009bd7a68a activity;

    TrackInfoErrorRunnable(Audioplayer_1590191667_009bd7a68a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.ixlerel.dev5820.app753271;

import android.widget.Toast;

final class Audioplayer_1590192048_90f775f5e6_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1590192048_90f775f5e6 activity;

    Audioplayer_1590192048_90f775f5e6_TrackInfoErrorRunnable(Audioplayer_1590192048_90f775f5e6 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

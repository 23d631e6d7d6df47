package com.ixlerel.dev5820.app753271;

import android.widget.Toast;

final class Audioplayer_1590192048_90f775f5e6$19 implements Runnable
{
    final Audioplayer_1590192048_90f775f5e6 activity;

    Audioplayer_1590192048_90f775f5e6$19(Audioplayer_1590192048_90f775f5e6 pThis)
    {
        this.activity = pThis;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast. The 1 passed to makeText is Toast.LENGTH_LONG.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

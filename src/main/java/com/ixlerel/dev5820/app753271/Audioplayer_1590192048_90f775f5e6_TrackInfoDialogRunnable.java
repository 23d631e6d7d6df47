package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590192048_90f775f5e6_TrackInfoDialogRunnable implements Runnable
{
    final AudioItem item;
    final Audioplayer_1590192048_90f775f5e6 activity;

    Audioplayer_1590192048_90f775f5e6_TrackInfoDialogRunnable(Audioplayer_1590192048_90f775f5e6 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the same as the no-info case in the track-info callback, but prepareInfoDialog
        // runs before the fields are assigned rather than after.
        this.activity.removeDialog(3);
        Audioplayer_1590192048_90f775f5e6.releaseInfoRequest(this.activity);
        Audioplayer_1590192048_90f775f5e6.prepareInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        // All metadata is blanked. Only the title and path come from the item.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1590192048_90f775f5e6.updateInfoDialog(this.activity);
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}

package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590192048_90f775f5e6$18 implements Runnable
{
    final AudioItem item;
    final Audioplayer_1590192048_90f775f5e6 activity;

    Audioplayer_1590192048_90f775f5e6$18(Audioplayer_1590192048_90f775f5e6 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the same as the no-info case in $17, but access$5500 runs before the fields are
        // assigned rather than after.
        this.activity.removeDialog(3);
        Audioplayer_1590192048_90f775f5e6.access$5300(this.activity);
        Audioplayer_1590192048_90f775f5e6.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        // All metadata is blanked. Only the title and path come from the item.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audioplayer_1590192048_90f775f5e6.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}

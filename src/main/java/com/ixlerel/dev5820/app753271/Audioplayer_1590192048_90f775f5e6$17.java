package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590192048_90f775f5e6$17 implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1590192048_90f775f5e6 activity;

    Audioplayer_1590192048_90f775f5e6$17(Audioplayer_1590192048_90f775f5e6 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audioplayer_1590192048_90f775f5e6.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        // Without track info the fields are set to empty strings, so no values from an earlier
        // track remain.
        if (trackInfo != null)
        {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else
        {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is always cleared, even when trackInfo is present.
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audioplayer_1590192048_90f775f5e6.access$5100(this.activity);
        // This flag is set before showDialog(2).
        this.activity.trackInfoShown = true;
        Audioplayer_1590192048_90f775f5e6.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}

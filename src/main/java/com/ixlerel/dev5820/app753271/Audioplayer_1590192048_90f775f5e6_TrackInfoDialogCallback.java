/*
 * Fills the activity's track-info fields for one item when a track-info lookup returns, then
 * removes dialog 3, releases the pending request and shows dialog 2.
 */
package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590192048_90f775f5e6_TrackInfoDialogCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1590192048_90f775f5e6 activity;

    Audioplayer_1590192048_90f775f5e6_TrackInfoDialogCallback(Audioplayer_1590192048_90f775f5e6 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        Audioplayer_1590192048_90f775f5e6.releaseInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result blanks artist, album and genre, so values from an earlier track are not
        // shown; the comment is always blank.
        if (trackInfo != null)
        {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else
        {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1590192048_90f775f5e6.updateInfoDialog(this.activity);
        // The fields are set before prepareInfoDialog and showDialog run, so the dialog is built
        // from this item's values.
        this.activity.infoDialogRequested = true;
        Audioplayer_1590192048_90f775f5e6.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}

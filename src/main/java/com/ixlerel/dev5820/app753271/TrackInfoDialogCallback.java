/*
 * Receives the looked-up details for one AudioItem and copies them, with the item's title and
 * location, into the activity's info fields before showing dialog 2.
 */
package com.ixlerel.dev5820.app753271;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer_1590191667_009bd7a68a activity;
    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer_1590191667_009bd7a68a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the info request released first, whatever the lookup returned.
        this.activity.removeDialog(3);
        Audioplayer_1590191667_009bd7a68a.releaseInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result blanks artist, album and genre so values from an earlier track are not
        // shown.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoAlbum = "";
            this.activity.infoArtist = "";
            this.activity.infoGenre = "";
        }

        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        // All fields are set before updateInfoDialog reads them. infoDialogRequested is set before
        // prepareInfoDialog and showDialog(2) run.
        Audioplayer_1590191667_009bd7a68a.updateInfoDialog(this.activity);
        this.activity.infoDialogRequested = true;
        Audioplayer_1590191667_009bd7a68a.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}

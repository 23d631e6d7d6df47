/*
 * Shows the info dialog for one AudioItem using only its title and location, with every other info
 * field blank, when its run method is called.
 */
package com.ixlerel.dev5820.app753271;

final class TrackInfoDialogRunnable implements Runnable {
    final Audioplayer_1590191667_009bd7a68a activity;
    final AudioItem item;

    TrackInfoDialogRunnable(Audioplayer_1590191667_009bd7a68a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1590191667_009bd7a68a.releaseInfoRequest(this.activity);
        // Unlike TrackInfoDialogCallback, this calls prepareInfoDialog before the fields are set
        // and before infoDialogRequested becomes true.
        Audioplayer_1590191667_009bd7a68a.prepareInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        // Genre, artist, album and comment are blanked so nothing from an earlier track remains.
        this.activity.infoGenre = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        // Called only after every field above is assigned, so the dialog is updated with the new
        // title, location and blanks.
        Audioplayer_1590191667_009bd7a68a.updateInfoDialog(this.activity);
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}

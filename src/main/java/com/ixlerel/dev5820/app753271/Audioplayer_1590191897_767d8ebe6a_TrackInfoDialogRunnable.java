package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590191897_767d8ebe6a_TrackInfoDialogRunnable implements Runnable {
	final Audioplayer_1590191897_767d8ebe6a activity;
	final AudioItem item;

	Audioplayer_1590191897_767d8ebe6a_TrackInfoDialogRunnable(Audioplayer_1590191897_767d8ebe6a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path has no track info, so only the item's title and description are shown and the
		// other info fields are blanked.
		this.activity.removeDialog(3);
		Audioplayer_1590191897_767d8ebe6a.releaseInfoRequest(this.activity);
		Audioplayer_1590191897_767d8ebe6a.prepareInfoDialog(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audioplayer_1590191897_767d8ebe6a.updateInfoDialog(this.activity);
		this.activity.infoDialogRequested = true;
		this.activity.showDialog(2);
	}
}

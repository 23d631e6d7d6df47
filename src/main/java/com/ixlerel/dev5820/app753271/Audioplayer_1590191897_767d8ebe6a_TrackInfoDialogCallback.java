/*
 * Applies read track tags to its screen on the main thread. It ends the pending request, fills the
 * info fields from the tags and the item, rebuilds the text and shows the info dialog anew.
 */
package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590191897_767d8ebe6a_TrackInfoDialogCallback implements TrackInfoCallback {
	final Audioplayer_1590191897_767d8ebe6a activity;
	final AudioItem item;

	Audioplayer_1590191897_767d8ebe6a_TrackInfoDialogCallback(Audioplayer_1590191897_767d8ebe6a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// The progress dialog is closed and the request cleared first, so no other result for this
		// request is applied later.
		this.activity.removeDialog(3);
		Audioplayer_1590191897_767d8ebe6a.releaseInfoRequest(this.activity);
		this.activity.infoTitle = this.item.title;
		// When no track info is available, artist, album and genre become empty strings rather
		// than null.
		if (trackinfo != null) {
			this.activity.infoArtist = trackinfo.artist;
			this.activity.infoAlbum = trackinfo.album;
			this.activity.infoGenre = trackinfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		// The comment is always cleared, even when track info is present.
		this.activity.infoComment = "";
		// infoLocation is not touched here and keeps its earlier value.
		this.activity.infoDescription = this.item.description;
		Audioplayer_1590191897_767d8ebe6a.updateInfoDialog(this.activity);
		// infoDialogRequested is set before the dialog is shown.
		this.activity.infoDialogRequested = true;
		Audioplayer_1590191897_767d8ebe6a.prepareInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}

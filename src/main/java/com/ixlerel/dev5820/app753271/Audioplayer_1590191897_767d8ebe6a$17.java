package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590191897_767d8ebe6a$17 implements TrackInfoCallback {
	final Audioplayer_1590191897_767d8ebe6a this$0;
	final AudioItem val$item;

	Audioplayer_1590191897_767d8ebe6a$17(Audioplayer_1590191897_767d8ebe6a audioplayer_1590191897_767d8ebe6a, AudioItem audioitem) {
		this$0 = audioplayer_1590191897_767d8ebe6a;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1590191897_767d8ebe6a.releaseInfoRequest(this$0);
		this$0.infoTitle = val$item.title;
		// When no track info is available, artist, album and genre become empty strings rather
		// than null.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is always cleared, even when track info is present.
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1590191897_767d8ebe6a.updateInfoDialog(this$0);
		// infoDialogRequested is set before the dialog is shown.
		this$0.infoDialogRequested = true;
		Audioplayer_1590191897_767d8ebe6a.prepareInfoDialog(this$0);
		this$0.showDialog(2);
	}
}

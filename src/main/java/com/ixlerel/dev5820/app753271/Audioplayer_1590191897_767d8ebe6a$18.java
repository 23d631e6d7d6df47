package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590191897_767d8ebe6a$18 implements Runnable {
	final Audioplayer_1590191897_767d8ebe6a this$0;
	final AudioItem val$item;

	Audioplayer_1590191897_767d8ebe6a$18(Audioplayer_1590191897_767d8ebe6a audioplayer_1590191897_767d8ebe6a, AudioItem audioitem) {
		this$0 = audioplayer_1590191897_767d8ebe6a;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// This path has no track info, so only the item's title and description are shown and the
		// other info fields are blanked.
		this$0.removeDialog(3);
		Audioplayer_1590191897_767d8ebe6a.releaseInfoRequest(this$0);
		Audioplayer_1590191897_767d8ebe6a.prepareInfoDialog(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1590191897_767d8ebe6a.updateInfoDialog(this$0);
		this$0.infoDialogRequested = true;
		this$0.showDialog(2);
	}
}

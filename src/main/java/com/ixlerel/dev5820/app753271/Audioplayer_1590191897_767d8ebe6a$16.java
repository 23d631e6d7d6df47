package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590191897_767d8ebe6a$16 implements AudioItemDownloader.DownloadListener {
	final Audioplayer_1590191897_767d8ebe6a this$0;
	final AudioItem val$item;

	Audioplayer_1590191897_767d8ebe6a$16(Audioplayer_1590191897_767d8ebe6a audioplayer_1590191897_767d8ebe6a, AudioItem audioitem) {
		this$0 = audioplayer_1590191897_767d8ebe6a;
		val$item = audioitem;
	}

	@Override
	public final void onResult(AudioItemResult aitemresult) {
		Audioplayer_1590191897_767d8ebe6a.handleItemResult(this$0, val$item, aitemresult);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only failure codes -3 and -1 record the message in lastErrorMessage; all other codes are
		// ignored.
		if (i == -3 || i == -1)
			this$0.lastErrorMessage = s;
	}
}

/*
 * Passes one track's download outcome to its screen: results go to the shared handleItemResult,
 * and failure messages are kept for its toast.
 */
package com.ixlerel.dev5820.app753271;

final class Audioplayer_1590191897_767d8ebe6a_AudioItemDownloadListener implements AudioItemDownloader.DownloadListener {
	final Audioplayer_1590191897_767d8ebe6a activity;
	final AudioItem item;

	Audioplayer_1590191897_767d8ebe6a_AudioItemDownloadListener(Audioplayer_1590191897_767d8ebe6a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemResult aitemresult) {
		Audioplayer_1590191897_767d8ebe6a.handleItemResult(this.activity, this.item, aitemresult);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only failure codes -3 and -1 record the message in lastErrorMessage; all other codes are
		// ignored.
		if (code == -3 || code == -1)
			this.activity.lastErrorMessage = message;
	}
}

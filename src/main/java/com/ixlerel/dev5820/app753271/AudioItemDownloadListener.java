/*
 * Forwards what AudioItemDownloader reports for one AudioItem to the
 * Audioplayer_1590191667_009bd7a68a activity. Results go to its static handleItemResult, and only
 * some status messages are stored on the activity.
 */
package com.ixlerel.dev5820.app753271;

final class AudioItemDownloadListener implements AudioItemDownloader.DownloadListener {
    final Audioplayer_1590191667_009bd7a68a activity;
    final AudioItem item;

    AudioItemDownloadListener(Audioplayer_1590191667_009bd7a68a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        // Passes the activity and item fixed at construction, so each listener reports for exactly
        // one item.
        Audioplayer_1590191667_009bd7a68a.handleItemResult(this.activity, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            // A later qualifying message overwrites an earlier one; any other code leaves
            // lastErrorMessage unchanged.
            this.activity.lastErrorMessage = message;
        }

    }
}

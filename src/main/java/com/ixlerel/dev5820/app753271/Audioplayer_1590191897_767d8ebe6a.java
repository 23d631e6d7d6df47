/*
 * Reuses the whole base screen and only swaps its hooks for this screen's own playlist manager,
 * download listener and track-info callbacks, so the two screens never share playlist state or
 * callbacks. Because the base names its files with getSimpleName, this class also gets its own
 * playlist and cache files.
 */
package com.ixlerel.dev5820.app753271;

import android.content.Intent;

/**
 * An audio player screen bound to its own playlist manager.
 */
public class Audioplayer_1590191897_767d8ebe6a extends Audioplayer_1590191667_009bd7a68a {

    @Override
    String getManagerPrefix() {
        return Audioplayer_1590191897_767d8ebe6a_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String file) {
        return Audioplayer_1590191897_767d8ebe6a_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590191897_767d8ebe6a_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590191897_767d8ebe6a_PlaylistManager.setPlaylist(playlist);
    }

    /**
     * Returns the listener typed to this class, so its callbacks can reach this screen's fields.
     */
    @Override
    AudioItemDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1590191897_767d8ebe6a_AudioItemDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1590191897_767d8ebe6a_TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1590191897_767d8ebe6a_TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1590191897_767d8ebe6a_TrackInfoErrorRunnable(this);
    }
}

package com.ixlerel.dev5820.app753271;

import android.content.Intent;

/**
 * An audio player screen bound to its own playlist manager.
 */
public class Audioplayer_1590192048_90f775f5e6 extends Audioplayer_1590191667_009bd7a68a {

    @Override
    String getManagerPrefix() {
        return Audioplayer_1590192048_90f775f5e6_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String file) {
        return Audioplayer_1590192048_90f775f5e6_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590192048_90f775f5e6_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590192048_90f775f5e6_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    AudioItemDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1590192048_90f775f5e6_AudioItemDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1590192048_90f775f5e6_TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1590192048_90f775f5e6_TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1590192048_90f775f5e6_TrackInfoErrorRunnable(this);
    }
}

package com.ixlerel.dev5820.app753271;

/**
 * Receives a track's info on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}

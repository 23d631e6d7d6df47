package com.ixlerel.dev5820.app753271;

/**
 * Listeners of the audio cache.
 */
interface CacheListener {

    interface CacheStatusListener {
        void onStatusChanged(String url, CacheItem.CacheItemStatus status);
    }
}

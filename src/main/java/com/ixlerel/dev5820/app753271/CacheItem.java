package com.ixlerel.dev5820.app753271;

/**
 * One URL's entry in the audio cache.
 */
final class CacheItem {

    enum CacheItemStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    String filePath = "";
    /** Set when the file is downloaded; a delete clears it. */
    boolean flag;
    CacheItemStatus status = CacheItemStatus.READY;
    int progress;

    /** The entry returned for an unknown key. */
    static CacheItem empty() {
        return new CacheItem();
    }
}

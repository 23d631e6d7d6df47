/*
 * Records a finished download in a named cache file. It uses the map registered under that name,
 * or else reads the file, or else starts an empty map. It then sets the key's path, cached flag
 * and DOWNLOADED status and writes the whole map back, which also changes a registered map in
 * memory. Success broadcasts SAVED with all of the request's extras, failure broadcasts ERROR, and
 * both carry the key.
 */
package com.ixlerel.dev5820.app753271;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a download as done in a cache file that is not the current one, and writes that file back.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev5820.app753271.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev5820.app753271.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.ixlerel.dev5820.app753271.extra.KEY";
    static final String EXTRA_PATH = "com.ixlerel.dev5820.app753271.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(file);
            if (cache == null) {
                // A map read from the file has no status listener, so setItemStatus below notifies
                // nobody for it.
                if (getFileStreamPath(file).exists()) {
                    try (InputStream in = openFileInput(file)) {
                        cache = AudioCacheMap.readFrom(in);
                    }
                } else {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The path and flag are set before the status, so a status listener on a registered
            // map sees a complete item when it is told.
            cache.setFilePath(key, path);
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            broadcast = new Intent("com.ixlerel.dev5820.app753271.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtras(intent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast = new Intent("com.ixlerel.dev5820.app753271.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

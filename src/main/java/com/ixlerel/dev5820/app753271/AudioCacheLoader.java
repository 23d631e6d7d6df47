/*
 * Loads one saved audio cache map off the main thread. The FILENAME extra names an app-private
 * file, and AudioCacheMap.readFrom turns its contents into a map. That map is registered with
 * AudioCacheService under the same name. Every request ends in a local broadcast whose action ends
 * in LOADED, FILE_NOT_FOUND or ERROR; it carries the file name and the request's merge-and-delete
 * flag, which is false when the request lacks it.
 */
package com.ixlerel.dev5820.app753271;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev5820.app753271.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(file)) {
            AudioCacheService.putCache(file, AudioCacheMap.readFrom(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, file);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

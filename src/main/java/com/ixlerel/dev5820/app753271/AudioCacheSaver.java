/*
 * Saves the map that AudioCacheService holds under the FILENAME extra into the app-private file of
 * that name, replacing the file's contents. It reports SAVED or ERROR by local broadcast, together
 * with the file name. The static startForeground is shared with AudioCacheUpdater, so both run as
 * foreground services with the same notification.
 */
package com.ixlerel.dev5820.app753271;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app753271.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, each cache file service shows this notification. */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the work is queued, because a service started with
        // startForegroundService has to enter the foreground promptly.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(file);
        // Stays ERROR both when no map is registered under the name and when writing fails.
        String result = "ERROR";
        if (cache != null) {
            try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev5820.app753271.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Acts as both a local broadcast receiver and a service connection. Construction registers for
 * AudioCacheService's DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts and binds the service,
 * which is pointed at this screen's cache file once connected. load answers local items at once
 * and parks a listener for each remote URL until a broadcast names that URL. Requests made before
 * the connection fail at once. release must be called to unregister and unbind.
 */
package com.ixlerel.dev5820.app753271;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a playlist item: an item with a local file answers at once, a remote one is downloaded
 * into the bound AudioCacheService's current cache file.
 */
final class AudioItemDownloader extends BroadcastReceiver implements ServiceConnection {

    interface DownloadListener {
        void onResult(AudioItemResult result);

        void onStatus(String message, int code);
    }

    private static final String CACHE = "com.ixlerel.dev5820.app753271.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixlerel.dev5820.app753271.extra.";

    private final Context context;
    private final String cacheFile;
    /**
     * Keyed by URL, so loading the same URL again before it finishes replaces the earlier
     * listener, which then never hears back.
     */
    private final Map<String, DownloadListener> pending = new HashMap<>();
    private AudioCacheService service;

    AudioItemDownloader(Context context, String cacheFile) {
        this.context = context;
        this.cacheFile = cacheFile;
        IntentFilter filter = new IntentFilter(CACHE + "DOWNLOADED");
        filter.addAction(CACHE + "ALREADY_IN_CACHE");
        filter.addAction(CACHE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    private static boolean isRemote(String location) {
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }

    void load(AudioItem item, DownloadListener listener) {
        String url = item.location;
        if (!isRemote(url)) {
            listener.onResult(new AudioItemResult(url));
            return;
        }
        // The listener is parked before the request and removed again if the service is missing or
        // refuses, so a failed start leaves nothing behind; code -3 marks this case.
        pending.put(url, listener);
        if (service == null || !service.downloadFile(url)) {
            pending.remove(url);
            listener.onStatus(context.getString(R.string.unable_to_start_download), -3);
            listener.onResult(new AudioItemResult(null));
        }
    }

    /** The item's file on the device, or null where it has none. */
    String getLocalFile(AudioItem item) {
        String path = item.location;
        if (isRemote(path)) {
            path = service != null && service.isCached(path) ? service.getFilePath(path) : null;
        }
        // A path is returned only if it names an existing regular file, so a remote item not yet
        // cached, or a cached file since deleted, gives null.
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean error = (CACHE + "ERROR").equals(intent.getAction());
        // Error broadcasts name the request under FILE and the others under FROM_URI. A broadcast
        // for a URL not asked for here is ignored.
        DownloadListener listener = pending.remove(intent.getStringExtra(EXTRA + (error ? "FILE" : "FROM_URI")));
        if (listener == null) {
            return;
        }
        if (error) {
            // onStatus comes before onResult, so the listener can record the message before it
            // handles the failed result.
            listener.onStatus(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
            listener.onResult(new AudioItemResult(null));
        } else {
            listener.onResult(new AudioItemResult(intent.getStringExtra(EXTRA + "TO_PATH")));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
        service.selectFile(cacheFile);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        context.unbindService(this);
    }
}

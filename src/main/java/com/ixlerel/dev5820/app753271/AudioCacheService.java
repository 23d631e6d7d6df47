/*
 * Keeps per-file maps of downloaded audio entries and runs the work around them as an Android
 * service that is both started and bound: downloads, deletions, and loading, merging and saving
 * map files. The heavy work goes to FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater and FileDeleter through intents or callbacks. Results come back as local
 * broadcasts, which four inner receivers turn into map updates and into this service's own
 * AudioCache broadcasts. State is shared through several fields: a static registry of maps keyed
 * by file name, the current map and its file name, markers for the one load and one save in
 * flight, a set of pending download URLs, and a count of active downloads that keeps the
 * foreground notification up. Each status change the current map reports stamps lastChangeTime.
 * Saves made when downloads drain or the service is destroyed compare that stamp with the start of
 * the last successful save, so they are skipped when nothing changed.
 */
package com.ixlerel.dev5820.app753271;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single instance holds the current map and the bookkeeping for its downloads, while the static
 * registry keeps maps by file name beyond any instance; the inner receivers are non-static, so
 * they read and change this instance's fields directly.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Registry from cache file name to map, shared by every instance and created on the first
     * putCache. ConcurrentHashMap accepts neither null keys nor null values, which is why putCache
     * removes an entry instead of storing a null map and why each lookup first rejects null or
     * empty names.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Assigned in onCreate; every broadcast sent or received here goes through it, so they stay
     * inside the app process. mapListener is attached to the first map only in onCreate, after
     * this field is set.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The current map. It becomes null in onDestroy, which is why each public accessor checks it
     * and falls back to an empty result.
     */
    private AudioCacheMap cache;
    /**
     * Optional extra listener that mapListener calls after it has sent the STATUS_CHANGE
     * broadcast; while it is null only the broadcast goes out.
     */
    private CacheListener.CacheStatusListener statusListener;
    /**
     * Receives the result of each file removal a map performs and turns it into a DELETED or ERROR
     * broadcast; it is attached to every map that becomes current.
     */
    private AudioCacheMap.EvictionListener deleteListener;
    /**
     * Status listener for whichever map is current; setCurrentFile, the merge branch of the loader
     * receiver and onCreate attach it, and onDestroy removes it.
     */
    private CacheListener.CacheStatusListener mapListener;
    /**
     * Name of the file the current map belongs to. The empty string means none has been chosen
     * yet, in which case selectFile merges the unnamed map into the chosen file's map instead of
     * saving it.
     */
    private String currentFile;
    /**
     * Wall-clock time in milliseconds of the last status change, completed load or merge;
     * isCacheChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that AudioCacheSaver reported as SAVED, copied from savingTime;
     * zero until the first one.
     */
    private long lastSaveTime;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update, so it keeps whatever text and progress were last set on it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs this instance has queued or has been told are downloading; null whenever it would be
     * empty, and recreated by addPending.
     */
    private Set<String> pendingDownloads;
    /**
     * A file whose load waits for the current save to end; any saver result for that save loads it
     * and clears it, and loadFile clears it when it starts that same file.
     */
    private String pendingFile;
    /**
     * File of the normal load in flight, or empty; loadFile drops a repeat request for it. Merge
     * loads started by mergeFile never set it.
     */
    private String loadingFile;
    /**
     * File of the save in flight, or empty; saveCache drops a second request for the same name,
     * and only saver results naming it are acted on.
     */
    private String savingFile;
    /**
     * Time the save in savingFile was started; it becomes lastSaveTime when that save succeeds.
     */
    private long savingTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Number of outstanding foreground download requests. showForeground raises it; each finished,
     * cancelled or failed download that counts lowers it, and at zero the map is saved if changed
     * and the notification removed. It is clamped at zero because completions can be counted
     * without a matching showForeground, such as URLs that entered pendingDownloads only through a
     * DOWNLOADING broadcast.
     */
    private int activeDownloads;

    /**
     * Android creates services through this no-argument constructor before a context is attached,
     * so only plain state and listeners are set up here; the listeners call getString and the
     * broadcast manager only when they fire, later.
     */
    public AudioCacheService() {
        currentFile = "";
        pendingFile = "";

        deleteListener = new AudioCacheMap.EvictionListener() {

            @Override
            public void onDeleted(String url, String path,
                                  boolean success) {
                if (success) {
                    broadcastDeleted(url, path);
                } else {
                    // The error names the URL as the file and puts the path that could not be
                    // removed into the message.
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

        // This first map has no status listener yet; onCreate attaches mapListener to it,
        // replacing it first if the field is null or holds AudioCacheMap.EMPTY.
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        mapListener = new CacheListener.CacheStatusListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.CacheItemStatus status) {
                // Stamping the time here is what makes isCacheChanged true, so the next
                // saveCurrentCache writes the map; for example a change at 5000 ms after a save
                // that started at 4000 ms gives 5000 > 4000.
                lastChangeTime = Calendar.getInstance().getTimeInMillis();
                Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as its enum constant name, which CacheItemStatus.valueOf
                // turns back into the status.
                intent.putExtra("com.ixlerel.dev5820.app753271.extra.STATUS", status.name());
                intent.putExtra("com.ixlerel.dev5820.app753271.extra.FILE", url);
                localBroadcastManager.sendBroadcast(intent);

                // The registered listener is told only after the broadcast has been sent.
                if (statusListener != null) {
                    statusListener.onStatusChanged(url, status);
                }
            }
        };
    }

    /**
     * The size handed to every AudioCacheMap this service creates, both the first one and the
     * fresh ones made for files not yet registered.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises the count and calls startForeground with the same notification id, so
     * several queued downloads share one notification instead of adding more; the receivers lower
     * the count and remove the notification at zero.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a file name, or removes the name when the map is null. A null or empty
     * name does nothing, so the map of the unnamed starting state is never registered.
     */
    public static void putCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(file, cache);
            } else {
                caches.remove(file);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or for a name never
     * registered; setCurrentFile takes null as the cue to make a new map and load the file.
     */
    public static AudioCacheMap getCache(String file) {
        if (file != null && file.length() > 0) {
            if (caches != null) {
                return caches.get(file);
            }
        }
        return null;
    }

    /**
     * Records in the private preferences file AudioCacheService, under notfound_ plus the name,
     * that a cache file was not found or has been merged away; mergeFile reads the same key and
     * skips such files. apply updates the in-memory preferences at once and writes to disk in the
     * background, so a mergeFile right after already sees the flag.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + file, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for the given map and name. The intent carries only the name, so the
     * map is published in the static registry under it first. A request whose name equals
     * savingFile is dropped, leaving one save per name in flight until a saver result clears
     * savingFile.
     */
    private void saveCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(file, cache);
            saveIntent.putExtra("com.ixlerel.dev5820.app753271.extra.FILENAME", file);
            savingFile = file;
            // Taken before the saver starts, so on success lastSaveTime marks when writing began
            // rather than when it ended.
            savingTime = Calendar.getInstance().getTimeInMillis();
            // Started as a foreground service; on Android 8.0 and later a service started this way
            // must call startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Called when the last active download ends and from onDestroy; unlike saveCacheFile it writes
     * only when a status changed after the last successful save started.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            // No need to save if not changed.
            saveCache(currentFile, cache);
        }
    }

    /**
     * Makes the map of the given file current. A registered map is reused, given this instance's
     * listeners and, when merge is set, filled with the entries of the map that was current. An
     * unknown name gets a fresh map that is registered and then loaded; when the loader reports
     * LOADED for the still-current file, this runs again with merge set, so entries added while
     * the load ran are merged into the map then registered unless it is the same object.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap temp = getCache(file);
        if (temp != null) {
            temp.evictionListener = deleteListener;
            temp.statusListener = mapListener;
            // Comparing identity keeps a map from being merged into itself when the registered map
            // already is the current one.
            if (merge && cache != null && temp != cache) {
                temp.mergeFrom(cache);
            }
            cache = temp;
        } else {
            // Registering before loadFile means getCache already finds a map for this name while
            // the load runs.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = mapListener;
            putCache(file, cache);
            loadFile(file);
        }
        // currentFile changes last, after the map; the loader receiver compares LOADED results
        // with it to accept only the file still selected.
        currentFile = file;
    }

    /**
     * Starts AudioCacheLoader for a normal load of the given file. A null or empty name, or one
     * whose load is already in flight, is ignored. Starting the file that pendingFile names clears
     * pendingFile, since its wait is over.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.FILENAME", file);
            loadingFile = file;
            startService(loadIntent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file so its entries can be merged into the
     * current map and the file deleted; the merge branch of the loader receiver handles the
     * result. The current file and files flagged by markNotFound are skipped. loadingFile is left
     * untouched, so merge loads neither block normal loads nor are blocked by them. The name must
     * not be null; an empty one does nothing.
     */
    public final void mergeFile(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + file, false);
            }
            // Files already known to be missing are not loaded again.
            if (!notFound && !file.equals(currentFile)) {
                // MERGE_AND_DELETE marks this as a merge request; the loader receiver reads the
                // same flag from each result to tell merges from normal loads.
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.ixlerel.dev5820.app753271.extra.FILENAME", file);
                mergeIntent.putExtra("com.ixlerel.dev5820.app753271.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    /**
     * Switches the current map to the given file, which must not be null. Selecting the current
     * file does nothing. With no file chosen yet the unnamed map is merged into the chosen file's
     * map, so entries gathered before a selection are kept. Otherwise the outgoing map is
     * registered and saved under its own name and the switch is made without merging, so going
     * from a to b leaves the entries of a in a's file only.
     */
    public final void selectFile(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(currentFile)) {
                    // We are already using it.
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(file, true);
                    return;
                }
                // saveCacheFile writes whether or not a status changed, so the outgoing file is
                // saved unless a save of it is already running.
                putCache(currentFile, cache);
                saveCacheFile(currentFile);
            }
            // Also reached when no map exists, after onDestroy for instance, which just makes the
            // chosen file's map current.
            setCurrentFile(file, false);
        }
    }

    /**
     * This and the following delegates act only on the current map and do nothing, or return an
     * empty default, while there is none.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(key, flag);
        }
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isAvailable(String key) {
        if (cache != null) {
            return cache.isAvailable(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * An empty string, not null, is returned when there is no map; getFileName and
     * getCacheDirectory do the same.
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * True only when the last status change is strictly later than the start of the last
     * successful save. Both start at zero, so a map nobody has changed counts as unchanged, and so
     * does a change stamped in the same millisecond the save started.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A null URL or an absent set both give false rather than an exception.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Creates the notification builder on first use and then returns the same one. Its channel id
     * audio_cache matches the channel onCreate creates on Android 8.0 and later, and
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily because the receivers set it back to null each time it empties.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Queues a download of url into the current map's directory. Returns true when the URL is
     * already pending, when a cached copy still exists on disk, or when a download was queued;
     * false when there is no map, the URL is null or empty, or the device is offline. overwrite
     * forces a new download even of a cached URL; the downloader receiver sends autoPlayIntent
     * when a DOWNLOADED result carries the autoplay flag.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay,
                             PendingIntent autoPlayIntent) {
        // Checked before anything else so a URL already in flight is not queued twice and its
        // status is left as it is.
        if (isPending(url)) {
            return true;
        }

        if (cache != null && url != null && url.length() > 0) {
            if (!overwrite && cache.isCached(url)) {
                String filePath = cache.getFilePath(url);
                // Check whether the file has been deleted
                File file = new File(filePath);
                // A cached entry counts only if its file is still there; if it was removed from
                // disk the code falls through and downloads it again.
                if (file.exists()) {
                    cache.setItemStatus(url, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(url, filePath);
                    return true;
                }
            }
            // Offline, nothing changes and false is returned, even for an entry whose file was
            // found missing above.
            if (NetworkChecker.isOnline()) {
                // The status becomes QUEUED first, so listeners hear of the request before the
                // downloader starts.
                cache.setItemStatus(url, CacheItem.CacheItemStatus.QUEUED);
                File cacheDir = new File(cache.getCacheDirectory());
                // mkdirs creates the audio directory with any missing parents and does nothing
                // when it already exists.
                cacheDir.mkdirs();
                String path = cache.getDownloadPath(url);
                // The target path is stored in the map now, so getFilePath and later results for
                // this URL find it before the download ends.
                cache.setFilePath(url, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", url);
                downloadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH", cache.getFilePath(url));
                downloadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.AUTOPLAY", autoplay);
                // Tags the request with the file of the map current now; when results come back,
                // the downloader receiver compares this tag with currentFile to see whether the
                // map was switched in between and, if so, hands the result to AudioCacheUpdater.
                downloadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.AUDIO_CACHE_FILENAME", currentFile);
                Calendar now = Calendar.getInstance();
                long timestamp = now.getTimeInMillis();
                // A timestamp in milliseconds goes with each request to the downloader;
                // cancelDownload sends one as well.
                downloadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.TIMESTAMP", timestamp);
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra("com.ixlerel.dev5820.app753271.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ixlerel.dev5820.app753271.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // The foreground notification is shown, and the count raised, only for a download
                // that is really queued.
                NotificationCompat.Builder notification = getNotificationBuilder();
                // The content text is reset because the shared builder still holds the file name
                // from the last progress update; showForeground raises activeDownloads and posts
                // the notification before the downloader is started.
                showForeground(notification.setContentText("")
                        .build());
                startService(downloadIntent);

                /* Keep track of pending downloads. */
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand for a download that keeps an existing cached copy and does not autoplay.
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Asks FileDownloader to cancel the download of guid, but only while the map shows it QUEUED
     * or DOWNLOADING. Nothing else changes here; the status, pending set and count move when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String guid) {
        if (cache != null && guid != null && guid.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(guid);
            if (status == CacheItem.CacheItemStatus.QUEUED
                    || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                // An explicit intent naming both the cancel action and the FileDownloader class;
                // the URL, a timestamp and the current file tag identify the request, as in
                // download.
                Intent cancelIntent = new Intent("com.ixlerel.dev5820.app753271.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", guid);
                Calendar now = Calendar.getInstance();
                long timestamp = now.getTimeInMillis();
                cancelIntent.putExtra("com.ixlerel.dev5820.app753271.extra.TIMESTAMP", timestamp);
                cancelIntent.putExtra("com.ixlerel.dev5820.app753271.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Removes the downloaded file of guid and marks its entry READY with the flag cleared. Returns
     * true whenever the device is online and the entry is cached, even if the path is empty or the
     * delete later fails, and false otherwise.
     */
    public final boolean deleteFile(final String guid) {
        if (cache != null && guid != null && guid.length() > 0) {
            if (NetworkChecker.isOnline()) {
                if (cache.isCached(guid)) {
                    final String path = cache.getFilePath(guid);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                // FileDeleter reports through this callback, and the map and
                                // broadcasts change only here: success clears the flag, sets READY
                                // and sends DELETED; failure sends an ERROR naming the path.
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cache.setItemFlag(guid, false);
                                        cache.setItemStatus(guid, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(guid, path);
                                    } else {
                                        broadcastErrorMessage(guid, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // A file already gone from disk gets the same map updates at once, but
                            // no DELETED broadcast is sent.
                            cache.setItemFlag(guid, false);
                            cache.setItemStatus(guid, CacheItem.CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Tells listeners that the requested URL is already on disk at toPath, so no download was
     * made.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download completes, both for the current map and for results AudioCacheUpdater
     * reports.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a file removal succeeds, whether the map evicted the file or deleteFile asked for
     * it.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a save or a load of filename was cancelled; the same action serves both.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded file has been made current or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR without a message; its FILE extra is empty, so listeners learn only that something
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR carrying the URL or file in FILE and a readable message; used for download and delete
     * failures.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev5820.app753271.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Finishes the setup that needs a context: the broadcast manager, network checking, the shared
     * audio directory, the notification channel, the current map's listener and the four result
     * receivers, each registered only if not already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        // Set on a static field of AudioCacheMap, so the directory is shared by all maps rather
        // than kept per map.
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channel
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance, hidden on the lock screen, and without badge, lights or vibration;
            // the id audio_cache must match the one getNotificationBuilder uses.
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The constructor's map is normally still here; a fresh one is made only if the field is
        // null or holds the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attaching mapListener here, after the broadcast manager exists, is what makes status
        // changes of the first map produce broadcasts.
        cache.statusListener = mapListener;

        if (downloaderReceiver == null) {
            // Download progress and results from FileDownloader.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Save results from AudioCacheSaver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app753271.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev5820.app753271.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app753271.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts empty so no save looks in flight when the service is created.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Load results from AudioCacheLoader, both normal and merge loads.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile starts empty so no load looks in flight.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads that finished for a map other
            // than the current one.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app753271.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev5820.app753271.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app753271.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles commands sent with startService. Each action runs one operation; START and SET_ITEM
     * do nothing and unknown actions are ignored. The intent and its action must not be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev5820.app753271.AudioCache.action.START")) {
            // The current cache is loaded when it is selected.
        } else if (action.equals("com.ixlerel.dev5820.app753271.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
            // Without a FILENAME extra the current file is used; if that is empty too, saveCache
            // ignores the empty name.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED turns this into a save that is skipped when no status changed after
            // the last successful save started.
            if (!onlyIfChanged || isCacheChanged()) {
                saveCacheFile(file);
            }
        } else if (action.equals("com.ixlerel.dev5820.app753271.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
            // The same fallback to the current file applies; an empty result is ignored by
            // loadFile.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadFile(file);
        } else if (action.equals("com.ixlerel.dev5820.app753271.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.ixlerel.dev5820.app753271.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.ixlerel.dev5820.app753271.extra.AUTOPLAY_INTENT");
            // The result of download is dropped; senders of this action learn the outcome from the
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev5820.app753271.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // Not sticky: if the process is killed, the system does not restart the service unless new
        // start commands are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name whether or not it changed; only a missing map, an
     * empty name or a save of that name already in flight stops it.
     */
    private void saveCacheFile(String file) {
        saveCache(file, cache);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, then the current map is saved if changed, then its
     * listeners are removed and the field cleared. Because the saver receiver is already gone,
     * this instance never sees the result of that last save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            // The map can stay reachable through the static registry, so its listeners are cleared
            // to keep it from calling into this destroyed service.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles results from AudioCacheSaver. Only results naming savingFile count; each clears
     * savingFile and then loads a file waiting in pendingFile, whatever the outcome. SAVED also
     * sends this service's own SAVED broadcast, while CANCELLED and ERROR are passed on as
     * cancelled and error broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app753271.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
                // Only the result for the save this instance started is handled; lastSaveTime
                // moves forward only on success, to the time that save started, so changes made
                // while it ran still count as unsaved.
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev5820.app753271.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";

                    // A file waiting on this save is loaded now; loadFile clears pendingFile
                    // itself when the names match, and it is cleared here again in case loadFile
                    // skipped the request.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app753271.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app753271.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // The error passed on is the generic one, without the file name.
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. Results flagged MERGE_AND_DELETE fold another file's
     * map into the current one; normal results apply only to the file still current or still in
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // In a merge the map registered under the other file's name takes in the
                    // current map's entries, becomes current and is registered under currentFile;
                    // the other file is then deleted, flagged not found and dropped from the
                    // registry. For example merging old into current file a leaves one map
                    // registered as a and no entry for old.
                    boolean merge = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        String cacheFile = file;
                        boolean success = false;
                        // A result for the current file itself, or one whose map is missing from
                        // the registry, changes nothing and sends no LOADED.
                        if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentFile)) {
                            AudioCacheMap temp = getCache(cacheFile);
                            if (temp != null) {
                                temp.evictionListener = deleteListener;
                                temp.statusListener = mapListener;
                                if (temp != cache && cache != null) {
                                    temp.mergeFrom(cache);
                                }
                                cache = temp;
                                // Registering under currentFile makes the next save write the
                                // merged map to the current file.
                                putCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File unusedFile = getFileStreamPath(cacheFile);
                                final String path = unusedFile.getAbsolutePath();
                                if (unusedFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Do nothing
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Flagging the name keeps mergeFile from loading it again, even if
                                // the delete fails.
                                markNotFound(AudioCacheService.this, cacheFile);
                                if (cacheFile != null && cacheFile.length() > 0 && caches != null) {
                                    caches.remove(cacheFile);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change makes the next saveCurrentCache write the merged
                            // map.
                            lastChangeTime = Calendar.getInstance().getTimeInMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // A normal load is accepted only while its file is still current; merge is
                        // set so entries recorded while the load ran are merged into the loaded
                        // map, unless the registered map already is the current one.
                        setCurrentFile(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = Calendar.getInstance().getTimeInMillis();
                        broadcastLoaded(file);
                        // loadingFile is cleared here, on the cancel and failure branches below,
                        // and when the service is created or destroyed; until then a repeat
                        // loadFile for the same file is dropped.
                        loadingFile = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
                // Cancellation is reported only for the normal load in flight.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so mergeFile stops asking for it;
                // a normal load that finds no file sends a generic error and leaves current
                // whatever map setCurrentFile put in place.
                if (merge) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.ixlerel.dev5820.app753271.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without flagging the file, so a later mergeFile tries
                // it again.
                if (!merge && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * whose tagged map was not current when they finished. SAVED sends DOWNLOADED and sends the
     * autoplay intent if asked; for a URL still pending, every outcome also removes it from
     * pendingDownloads and lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app753271.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.AUTOPLAY", false);
                    // The autoplay intent is sent before the download is announced; a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.ixlerel.dev5820.app753271.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // Only a URL still pending counts against activeDownloads; the downloader
                    // receiver may already have removed it and lowered the count while handling
                    // the same DOWNLOADED result.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two queued downloads give a count of 2; the first result lowers
                        // it to 1 and nothing more happens, the second to 0, which saves the map
                        // if changed and removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev5820.app753271.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error results from the updater send no broadcast; they only
                // settle the pending set and the count.
                String key = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app753271.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. A result is applied to the current map
     * when its AUDIO_CACHE_FILENAME tag equals currentFile or when the current map reports the URL
     * as available; completed downloads tagged with another file are also passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.AUDIO_CACHE_FILENAME");
            // A missing tag gives false, so such results rely on isAvailable alone; a download
            // queued before any file was chosen carries an empty tag and matches while currentFile
            // is still empty.
            boolean isSameFile = filename != null && filename.equals(currentFile);

            if ("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameFile || cache.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH");
                        // The entry is marked DOWNLOADING and tracked as pending even when this
                        // instance did not queue it; no showForeground call is made, so the count
                        // is not raised.
                        cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        /* Keep track of pending downloads. */
                        addPending(fromUri);
                        // Passed on as this service's own DOWNLOADING broadcast with the same URL
                        // and path.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ixlerel.dev5820.app753271.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A completed download flags the entry, marks it DOWNLOADED, sends autoplay if
            // requested, announces DOWNLOADED and settles the pending set and count.
            if ("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                boolean pending = true;
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameFile || cache.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH");
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.ixlerel.dev5820.app753271.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Whether the download counts is read before the URL is removed from the
                        // set below, since reading it afterwards would always find it gone; a
                        // result for the current file counts even if the URL was never in the set.
                        pending = isSameFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a map other than the current one the whole result is forwarded to
                    // AudioCacheUpdater, provided the tag, URL and path are all non-empty.
                    if (!isSameFile) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.ixlerel.dev5820.app753271.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras, including any autoplay request, are
                                // copied first, then the tag, KEY and PATH are set for the
                                // updater.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixlerel.dev5820.app753271.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ixlerel.dev5820.app753271.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixlerel.dev5820.app753271.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameFile || cache.isAvailable(fromUri)) {
                        // Progress changes only the notification; the map and its listeners are
                        // not told.
                        String toPath = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH");
                        // Update foreground notification.
                        final long progressBytes =
                                intent.getLongExtra("com.ixlerel.dev5820.app753271.extra.PROGRESS_BYTES", 0);
                        final long totalBytes =
                                intent.getLongExtra("com.ixlerel.dev5820.app753271.extra.TOTAL_BYTES", 0);
                        String name = "";
                        if (toPath != null) {
                            // The name shown is the part after the last slash, or after the last
                            // backslash when there is no slash; for example cache/audio/track.mp3
                            // shows track.mp3, and a path with neither separator is shown whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            name = index >= 0 ? toPath.substring(index + 1) : toPath;
                        }
                        // setProgress takes the maximum first and then the current value, so
                        // 500000 of 2000000 bytes draws a bar a quarter full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Notifying with the foreground notification's id replaces that
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameFile || cache.isAvailable(fromUri)) {
                        // The status becomes CANCELLED; a download that counts, being pending or
                        // for the current file, is then removed from the set and lowers the count.
                        cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        boolean pending = isSameFile || isPending(fromUri);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameFile || cache.isAvailable(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage =
                                intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on with the URL;
                        // otherwise only the generic error goes out.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean pending = isSameFile || isPending(fromUri);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}

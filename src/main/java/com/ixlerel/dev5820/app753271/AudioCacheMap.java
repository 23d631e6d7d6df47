/*
 * Keeps per-URL download state (file path, cached flag, status, progress) in a LinkedHashMap held
 * in access order. When a put pushes the size past the capacity, the least recently used entry is
 * evicted and its file deleted. Setters create entries on demand through obtain, while getters
 * hand back CacheItem.empty() for unknown keys and add nothing. writeTo and readFrom save and
 * restore a map, and mergeFrom folds one map into another.
 */
package com.ixlerel.dev5820.app753271;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by URL, least recently used first. Entries beyond the capacity are
 * dropped and their files deleted.
 */
final class AudioCacheMap {

    interface EvictionListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * With capacity 0, the same put that adds an entry also evicts it, so EMPTY never holds
     * anything and setters on it change only throwaway items.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of downloaded files; AudioCacheService points it into the app's cache folder. */
    static volatile String cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();

    volatile EvictionListener evictionListener;
    volatile CacheListener.CacheStatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // The third argument turns on access order, so get and put move a key to the end. With
        // capacity 2, putting a and b, reading a and then putting c evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion, including those in readFrom and mergeFrom, and
                // removes at most one entry per put.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void evict(String url, String path) {
        // A path that is unset or whose file is absent is skipped silently, so the listener hears
        // only about real delete attempts; success is false when the delete failed.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            boolean success = new File(path).delete();
            EvictionListener listener = evictionListener;
            if (listener != null) {
                listener.onDeleted(url, path, success);
            }
        }
    }

    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    void setProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setItemStatus(key, status);
    }

    /** Tells the status listener when the status changes. */
    void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            CacheListener.CacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    void setItemFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * Because of access order, even this read moves the key to the most recent end; isAvailable's
     * containsKey does not.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isAvailable(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        return getItem(key).flag;
    }

    String getFilePath(String key) {
        return getItem(key).filePath;
    }

    String getFileName(String key) {
        String path = getFilePath(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    String getCacheDirectory() {
        return cacheDirectory;
    }

    /** A file in the cache folder, named from the URL. */
    String getDownloadPath(String url) {
        // Prefixing the URL's hash code in hex keeps apart two URLs whose guessed file names are
        // the same, such as two different URLs that both end in track.mp3.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(cacheDirectory, name).getPath();
    }

    /** Takes in the other map's entries that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and inserted under this map's lock, so
        // the two locks are never held at the same time.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Keys already present keep their own item. New keys share the other map's
                // CacheItem objects and join at the most recent end, where a put past capacity can
                // evict.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The layout is the entry count, then for each entry from least to most recent: key, file
        // path, flag, status name and progress. readFrom reads the same fields in the same order,
        // so the stored order becomes the access order again.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.flag);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.filePath = in.readUTF();
                item.flag = in.readBoolean();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache item status", e);
        }
        return map;
    }
}

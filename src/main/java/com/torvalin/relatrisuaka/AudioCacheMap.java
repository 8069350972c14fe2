package com.torvalin.relatrisuaka;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key, at most capacity of them, the least recently used dropped first. Its
 * file form is Java serialization; the listeners are not part of it. The saver, loader and
 * updater use a map from their worker threads, so every method is synchronized.
 */
public class AudioCacheMap implements Serializable {

    interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean status);
    }

    // a shared empty map; a service never keeps it as its own
    static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);

    private final int capacity;
    // in access order, so the first key is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    transient CacheOperations.CacheStatusListener statusListener;
    transient CacheDeleteListener deleteListener;

    AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        // fetches the item for key, creating it when unknown
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            add(item);
        }
        return item;
    }

    private void add(CacheItem item) {
        items.put(item.key, item);
        if (items.size() > capacity) {
            // drop the least recently used item, and its file when it was downloaded
            final CacheItem eldest = items.remove(items.keySet().iterator().next());
            if (eldest.downloaded && new File(eldest.path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (deleteListener != null) deleteListener.onDeleteResult(eldest.key, eldest.path, result);
                    }
                }).execute(eldest.path);
            }
        }
    }

    synchronized void setState(String key, CacheItem.CacheItemState state) {
        item(key).state = state;
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    synchronized void updateState(String key, int length, CacheItem.CacheItemState state) {
        item(key).length = length;
        setState(key, state);
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized boolean isKnown(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.path : "");
    }

    synchronized String getKey(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.key : "");
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    synchronized void mergeFrom(AudioCacheMap other) {
        // adds the items of the other map that this map does not know
        CacheItem[] others;
        synchronized (other) {
            others = other.items.values().toArray(new CacheItem[0]);
        }
        for (CacheItem item : others) {
            if (!items.containsKey(item.key)) add(item);
        }
    }

    @SuppressWarnings("deprecation")
    String getDirectory() {
        // the cache folder on external storage
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    String createPath(String key) {
        // a path named after the key's last path segment that no file holds yet
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        stream.writeObject(this);
        stream.flush();
    }

    static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
        return (AudioCacheMap) new ObjectInputStream(in).readObject();
    }
}

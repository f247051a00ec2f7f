/*
 * Keeps per-URL download state and saves it whole with Java serialization into a private file of
 * the app, read back by tag. Entries are created on first write, and reads of absent keys fall
 * back to CacheItem.empty(). Only status changes are reported to a listener.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The download cache: track URL to CacheItem. The files of every map live in one directory, the
 * app's own folder on external storage. The receivers, the screens' sync tasks and the saver use
 * a map from different threads, so every access holds its lock.
 */
public class AudioCacheMap implements Serializable {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Transient, so listeners are never saved; a map read by load has both set to null until they
     * are set again.
     */
    transient StatusListener mapCallback;
    transient DeleteListener mapListener;
    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener mapListener) {
        this.mapListener = mapListener;
    }

    /** Reads the map saved under fileTag in the app's files directory. */
    static AudioCacheMap load(Context context, String fileTag) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileTag))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException e) {
            // Callers then see every read failure as an IOException.
            throw new IOException(e);
        }
    }

    void save(Context context, String fileTag) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileTag, Context.MODE_PRIVATE))) {
            // Only the write holds the lock, so entries cannot change while they are serialized;
            // opening the file stays outside the lock.
            synchronized (this) {
                out.writeObject(this);
            }
        }
    }

    /** The entry of key, created when missing. The caller holds the lock. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Creates a missing entry and reports the change through mapCallback. */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener is read once into a local and called after the lock is released, so it runs
        // without holding other threads off the map.
        StatusListener callback = mapCallback;
        if (callback != null)
            callback.onStatusChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    public synchronized void setFileName(String key, String name) {
        item(key).fileName = name;
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // An empty name counts as no file.
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    /** The file of key in the cache directory, or "" when none is recorded. */
    public synchronized String getPath(String key) {
        // The check and the lookup run under one hold of the lock, which is reentrant.
        return hasFile(key) ? new File(getDirectory(), items.get(key).fileName).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** The same name for the same URL, so a file downloaded before is found again. */
    public String createFileName(String url) {
        // A URL ending in song.mp3 gives the hex of its hashCode, an underscore, then song.mp3.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /** Copies the entries of source into this map; those of source win. */
    public void mergeFrom(AudioCacheMap source) {
        HashMap<String, CacheItem> entries;
        synchronized (source) {
            // Source is copied under its own lock and merged under this one, so the two locks are
            // never held together; the CacheItem objects are shared, not cloned.
            entries = new HashMap<>(source.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }
}

/*
 * Holds what the cache knows of one track: whether it is pinned, its stored file name, its
 * CacheState and a progress count. It is Serializable so a map of entries can be written to a
 * file.
 */
package com.evdenix.lagublackpinkoffline;

import java.io.Serializable;

/** One track's entry in an AudioCacheMap. */
public class CacheItem implements Serializable {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /** The file is downloaded and kept. */
    public boolean pinned;
    public String fileName;
    /**
     * A new entry starts as NONE, the state AudioListAdapter also shows for tracks with no entry.
     */
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

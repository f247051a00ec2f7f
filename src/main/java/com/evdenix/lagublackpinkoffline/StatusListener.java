/*
 * Callback that receives the new cache state of the entry stored under a key.
 */
package com.evdenix.lagublackpinkoffline;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}

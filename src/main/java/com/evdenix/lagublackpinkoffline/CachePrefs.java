/*
 * Both cache settings are fixed: these methods always return true.
 */
package com.evdenix.lagublackpinkoffline;

/** The cache switches: downloaded files are kept and queued tracks are downloaded. */
public class CachePrefs {

    public static boolean isKeepCached() {
        return true;
    }

    public static boolean isAutoDownload() {
        return true;
    }
}

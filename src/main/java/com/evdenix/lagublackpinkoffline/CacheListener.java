package com.evdenix.lagublackpinkoffline;

/** Marks a holder of the download cache. */
public interface CacheListener {
}

/*
 * Marks one downloaded track in a cache map and writes that map to its file, on the service's
 * worker thread. onCreate puts the service in the foreground before any request is handled.
 * onHandleIntent reads the tag, key and path from the request, finds or builds the map, updates
 * the key's entry and saves it. A local broadcast then reports SAVED or ERROR.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current: the map registered under the
 * tag, else the one saved in its file, else a new one. Marks the key downloaded, saves the file and
 * broadcasts SAVED or ERROR with the request's extras (KEY, PATH and the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileTag = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.KEY");
        String path = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileTag);
            // The order matters: a map AudioCacheService already holds wins over the file, so its
            // unsaved changes are kept. The file is read only when it exists, and a fresh map is
            // the last fallback.
            if (cache == null)
                cache = getFileStreamPath(fileTag).exists() ? AudioCacheMap.load(this, fileTag) : new AudioCacheMap(null);
            // Only the last path segment is stored; a path ending in "/song.mp3" is recorded as
            // "song.mp3".
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Any of the three writes above is lost if save throws, since the result then becomes
            // ERROR.
            cache.save(this, fileTag);
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so listeners get back the tag, KEY, PATH
        // and any other extras the sender added.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evdenix.lagublackpinkoffline.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}

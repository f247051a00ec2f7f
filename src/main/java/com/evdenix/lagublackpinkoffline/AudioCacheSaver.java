/*
 * Saves one cache map to its file on the service's worker thread. onCreate first puts the service
 * in the foreground. onHandleIntent then takes the map AudioCacheService holds under the tag in
 * the request, writes it and announces the outcome with a local broadcast.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file tag to that file in the app's
 * files directory, then broadcasts SAVED or ERROR with the tag.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileTag = intent.getStringExtra(AudioCacheService.EXTRA_FILE_NAME);
        String result = "SAVED";
        try {
            AudioCacheService.getCache(fileTag).save(this, fileTag);
        } catch (IOException e) {
            // Only an IOException from save is caught here, and the broadcast below still goes out
            // with ERROR.
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, and the tag is sent back so a listener can tell which
        // file the result belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evdenix.lagublackpinkoffline.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILE_NAME, fileTag));
    }
}

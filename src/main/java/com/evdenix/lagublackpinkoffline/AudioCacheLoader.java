/*
 * Loads saved cache maps on the IntentService worker thread, one request at a time. Each outcome
 * is reported by a local broadcast whose action ends in the result word, so a receiver can
 * register for just one outcome.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved under a file tag and registers it under that tag in AudioCacheService, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the tag and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileTag = intent.getStringExtra(AudioCacheService.EXTRA_FILE_NAME);
        // Stays LOADED only if reading and registering both finish without an exception.
        String result = "LOADED";
        try {
            AudioCacheService.putCache(fileTag, AudioCacheMap.load(this, fileTag));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILE_NAME, fileTag)
                        .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}

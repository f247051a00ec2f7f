/*
 * Handles each request on the IntentService's worker thread: onHandleIntent reads the track, its
 * asset folder and the sound type from the extras and calls setSound, which picks the source
 * stream, copies the bytes into the public folder for the type, inserts a media-store row flagged
 * for the type and sets its URI as the default. The reply goes out on the local broadcast manager,
 * so only this app's receivers get it.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared folder of a sound type, adds it to the media store as that type and
 * makes it the default sound of the type; then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.evdenix.lagublackpinkoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.evdenix.lagublackpinkoffline.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.evdenix.lagublackpinkoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.evdenix.lagublackpinkoffline.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.evdenix.lagublackpinkoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply starts as RINGTONE_SET and is switched to ERROR only when setSound throws an
        // IOException.
        Intent result = new Intent(ACTION_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT);
        try {
            setSound(item, folder, type);
        } catch (IOException e) {
            result.setAction(ACTION_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A downloaded remote track is copied from the shared cache, any other remote track from
        // its address, and a local track from the assets.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Asset paths are the folder plus the track's url, which for a local track is its file
        // name.
        String source = folder + "/" + item.url;
        InputStream in;
        // A cached copy wins over the network; when the cache is null or lacks the file, a
        // downloadable track is read from its address.
        if (item.isDownloadable() && cache != null && cache.hasFile(item.url)) {
            source = cache.getPath(item.url);
            in = new FileInputStream(source);
        } else if (item.isDownloadable()) {
            source = item.url;
            in = new URL(source).openStream();
        } else {
            in = getAssets().open(source);
        }

        // Any type other than notification or alarm is stored as a ringtone.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs creates the folder if needed; its result is not checked, so a folder that can't
        // be made shows up as an IOException from the FileOutputStream.
        dir.mkdirs();
        // The copy keeps the last path segment of the source, so a file of the same name in that
        // folder is overwritten.
        File file = new File(dir, new File(source).getName());
        // Naming in inside the try closes the source stream too, also when the copy fails.
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; )
                to.write(buffer, 0, n);
        }

        // The app targets SDK 28, whose media store takes a row naming its file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, item.title);
        // The MIME type is guessed from the file name's extension and may be null when the
        // extension is unknown.
        values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(flag, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}

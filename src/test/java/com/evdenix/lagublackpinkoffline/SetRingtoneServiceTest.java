/*
 * Runs SetRingtoneService, which copies a track into the public folder for the chosen sound type,
 * inserts it into the media store and makes it the default, against a media store provider that
 * records inserts and is registered under MediaStore's authority. setUp clears
 * LocalBroadcastManager's static instance before registering the receiver, so one test's receiver
 * never collects another test's answer. Each test expects exactly one answer, ACTION_RINGTONE_SET
 * or ACTION_ERROR.
 */
package com.evdenix.lagublackpinkoffline;

import static android.os.Looper.getMainLooper;
import static com.evdenix.lagublackpinkoffline.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The asset folder the service reads local tracks from; the first test builds the same path to
     * compare bytes.
     */
    private static final String FOLDER = "Audio513059/playlist_944119_810505_513059";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Gallery196927Test.LegacyMediaStore media;

    @Before
    public void setUp() {
        // Created under MediaStore.AUTHORITY, so the service's media inserts reach it; its files
        // and rows lists hold what was inserted, in order.
        media = Robolectric.buildContentProvider(Gallery196927Test.LegacyMediaStore.class).create(MediaStore.AUTHORITY).get();
        // With mInstance cleared, getInstance builds a fresh manager for this test's context,
        // dropping receivers from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the audio screens do and waits for its answer. */
    private Intent set(AudioItem item, int type) {
        // The intent carries the item, its asset folder and the RingtoneManager type, and
        // startCommand hands it to the service.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(EXTRA_AUDIO_ITEM, item).putExtra(EXTRA_AUDIO_FOLDER, FOLDER).putExtra(EXTRA_RINGTONE_TYPE, type))
                .create().startCommand(0, 1).get();
        // The service works on its own looper, read by reflection from mServiceLooper; idling it
        // runs the work, then idling the main looper delivers the broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws IOException {
        Intent answer = set(new AudioItem("track1.wav", "Chime", "", AudioItem.Kind.LOCAL), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(ACTION_RINGTONE_SET, answer.getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
        assertArrayEquals(app.getAssets().open(FOLDER + "/track1.wav").readAllBytes(), Files.readAllBytes(copy.toPath()));
        // The first inserted path is the copy, and its row is flagged as a notification and titled
        // from the item.
        assertEquals(copy.getAbsolutePath(), media.files.get(0));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals("Chime", media.rows.get(0).getAsString(MediaStore.Audio.Media.TITLE));
        // The first insert gets id 1, so the default notification sound points at that row's
        // content URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadedTrackIsTakenFromTheCache() throws IOException {
        // The map links the remote URL to song.mp3, and the test writes two bytes at the mapped
        // path, so the service copies them without any download.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName("http://127.0.0.1/song.mp3", "song.mp3");
        new File(cache.getDirectory()).mkdirs();
        Files.write(new File(cache.getPath("http://127.0.0.1/song.mp3")).toPath(), new byte[] {7, 8});
        // putCache installs the map under the name the service looks up, and the finally removes
        // it so later tests don't see it.
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            set(new AudioItem("http://127.0.0.1/song.mp3", "Song", "", AudioItem.Kind.REMOTE), RingtoneManager.TYPE_ALARM);
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
        // The alarm type puts the copy in the public alarms folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.mp3");
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(copy.toPath()));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void missingAssetEndsInError() {
        Intent answer = set(new AudioItem("missing.wav", "Gone", "", AudioItem.Kind.LOCAL), RingtoneManager.TYPE_RINGTONE);
        assertEquals(ACTION_ERROR, answer.getAction());
        // No media row is inserted when the asset can't be read.
        assertTrue(media.files.isEmpty());
    }
}

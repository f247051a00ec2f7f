/*
 * Drives AudioService under Robolectric by calling onStartCommand with action intents and reading
 * back what it broadcasts through LocalBroadcastManager. setUp registers the two asset tracks with
 * ShadowMediaPlayer so their durations are known, installs a receiver that records broadcasts into
 * heard and position, and only then creates the service. Each test builds the playlist from
 * resource arrays, hands it over or has the playlist manager load it, sends commands, and advances
 * the main looper with assertHeard. assertHeard clears heard after each check, so every check sees
 * only the broadcasts since the previous one.
 */
package com.evdenix.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService plays a screen's playlist and tells the screens through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * B and E are the prefixes shared by the service's broadcast actions and its extras; the
     * receiver strips B to get the bare action name.
     */
    private static final String B = "com.evdenix.lagublackpinkoffline.broadcast.";
    private static final String E = "com.evdenix.lagublackpinkoffline.extra.";
    private static final String SCREEN = "com.evdenix.lagublackpinkoffline.Audio513054";
    private static final String FOLDER = "Audio513054/playlist_944119_810505_513054/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Stays -1 until a POSITION_CHANGED broadcast arrives; each one overwrites it, so only the
     * latest position is kept.
     */
    private int position = -1;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // What a device would decode: the screen's two asset tracks, 3 s and 5 s long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        media("track1.wav", 3000);
        media("track2.wav", 5000);
        // The screens' filter.
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        for (String name : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(B + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String name = i.getAction().substring(B.length());
                if (name.equals("POSITION_CHANGED"))
                    position = i.getIntExtra(E + "SEEK_POSITION", -1);
                else
                    heard.add(name.equals("STATE_CHANGED") ? i.getStringExtra(E + "STATE")
                            : name.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(E + "NOW_PLAYING_TEXT") : name);
            }
        }, filter);
        // Only create() runs here; start commands reach the service through direct onStartCommand
        // calls in send.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private void media(String file, int duration) throws IOException {
        AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + file);
        // The second MediaInfo argument is a zero preparation delay, so Preparing and Playing both
        // arrive within the same assertHeard(0).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** The screen's playlist, as Audio513054 builds it: the two local tracks. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = SCREEN;
        // The builder takes the folder without its trailing slash, so the last character of FOLDER
        // is cut off.
        builder.folder = FOLDER.substring(0, FOLDER.length() - 1);
        return builder.withResources(context, R.array.Audio513054_track_files, R.array.Audio513054_track_titles,
                R.array.Audio513054_track_descriptions, R.array.Audio513054_track_types).build();
    }

    /**
     * Commands that take no index are sent with trackIndex -1; every command uses flags 0, start
     * id 1 and player type 0.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra(E + "TRACK_INDEX", trackIndex).putExtra(E + "PLAYER_TYPE", 0), 0, 1);
    }

    private void assertHeard(long millis, String... expected) {
        // Advances the paused main looper's clock by millis and runs the work that falls due, such
        // as position updates and completion callbacks; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        assertEquals(Arrays.asList(expected), heard);
        heard.clear();
    }

    @Test
    public void playsPausesStopsAndMovesThroughTheScreensPlaylist() {
        Playlist playlist = screenPlaylist();
        // As the play button does: hand over the playlist, then PLAY its current index (none yet).
        service.setPlaylist(playlist);
        // The new playlist has no current index yet, so startIndex tells the service to begin at
        // track 0.
        service.startIndex = 0;
        service.setAutoStart(false);
        send(service.getPlayAction(), playlist.currentIndex());
        assertHeard(0, "TRACK_CHANGED", "Track 1", "Preparing", "Playing");
        assertEquals(3000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SCREEN, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // One second in, the only new broadcast is a position update reporting 1000 ms.
        assertHeard(1000);
        assertEquals(1000, position);

        send(service.getPauseAction(), -1);
        assertHeard(0, "Paused");
        // Track 0 is already current, so PLAY only resumes it and sends no TRACK_CHANGED.
        send(service.getPlayAction(), 0);
        assertHeard(0, "Playing");
        // NEXT moves from index 0 to 1, which also changes the duration to 5000 and the
        // notification title.
        send(service.getNextAction(), -1);
        assertHeard(0, "TRACK_CHANGED", "Track 2", "Preparing", "Playing");
        assertEquals(5000, service.getDuration());
        assertEquals("Track 2", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        send(service.getPrevAction(), -1);
        assertHeard(0, "TRACK_CHANGED", "Track 1", "Preparing", "Playing");
        send(service.getStopAction(), -1);
        assertHeard(0, "Stopped");
        // STOP ends foreground mode, and afterwards the position reads -1.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackPlaysTheNextAndStopsAfterTheLast() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts at index 1, the 5 s Track 2.
        send(service.getPlayAction(), 1);
        assertHeard(0, "TRACK_CHANGED", "Track 2", "Preparing", "Playing");
        // With ALL_TRACKS set, the end of the last track after 5000 ms wraps around to index 0.
        assertHeard(5000, "TRACK_CHANGED", "Track 1", "Preparing", "Playing");

        // After repeat is turned off, Track 1 ends at 3000 ms and Track 2 follows. When the last
        // track ends 5000 ms later, playback stops and the index stays at 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertHeard(3000, "TRACK_CHANGED", "Track 2", "Preparing", "Playing");
        assertHeard(5000, "Stopped");
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void playOfAPlaylistItDoesNotHoldWaitsForItsManagerToLoadIt() throws IOException {
        // Audio513054's download-then-play intent, for its saved playlist.
        new Playlist.PlaylistFile(screenPlaylist()).save(context, "Audio513054_playlist.json");
        Intent load = Audio513054_PlaylistManager.createLoadIntent(context, "Audio513054_playlist.json");
        // The service holds no playlist with this id, so the intent carries the id, the manager's
        // action prefix and a PendingIntent that loads the saved file.
        service.onStartCommand(new Intent("com.evdenix.lagublackpinkoffline.audio.action.PLAY", null, context,
                AudioService.class).putExtra(E + "TRACK_INDEX", 1).putExtra(E + "PLAYLIST_ID", SCREEN)
                .putExtra(E + "PLAYLIST_MANAGER_PREFIX", Audio513054_PlaylistManager.getActionPrefix())
                .putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load, 0)), 0, 1);
        // Nothing is broadcast yet, because PLAY waits for the playlist.
        assertHeard(0);

        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // shows the load intent itself was started.
        assertTrue(load.filterEquals(fired));
        // Running the manager on that intent loads the saved playlist, and the pending PLAY of
        // index 1 then goes ahead.
        Robolectric.buildIntentService(Audio513054_PlaylistManager.class, fired).create().handleIntent();
        assertHeard(0, "TRACK_CHANGED", "Track 2", "Preparing", "Playing");
        assertEquals(SCREEN, service.getPlaylist().id);
    }
}

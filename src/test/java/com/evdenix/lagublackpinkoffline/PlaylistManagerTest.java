/*
 * Runs the generated playlist manager IntentServices end to end. A server on a free loopback port
 * serves one RSS feed, its base URL is written to default shared preferences, and run handles each
 * action intent synchronously and collects the manager's local broadcasts. The single test chains
 * EXPAND, LOAD, SAVE and two failing LOADs on one manager, so each step relies on the file and the
 * static current playlist the step before left. That static playlist is seeded before each EXPAND
 * and cleared before LOAD, so assertions only see what the service itself produced.
 */
package com.evdenix.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers expand, save and load a screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key shares this prefix; the suffixes used are FILENAME, the four resource-id
     * keys, SAVE_AFTER_EXPANDING, PLAYLIST_ID and STATUS.
     */
    private static final String E = "com.evdenix.lagublackpinkoffline.PlaylistManager.extra.";
    /**
     * The two items cover both ways a feed names its audio: Song A through an enclosure URL and
     * Song B through a link that itself ends in .mp3. Both names are relative, so the expected
     * URLs are the base plus the name.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Channel</title>"
            + "<item><title>Song A</title><link>song-a.html</link>"
            + "<enclosure url=\"song-a.mp3\" type=\"audio/mpeg\"/><description>First</description></item>"
            + "<item><title>Song B</title><link>song-b.mp3</link><description>Second</description></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every run call: run clears it first and returns this same list, so a caller must
     * read the result before the next run.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Created only inside the test, so the After hook depends on the test having reached that
     * point.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void expandSaveAndLoadThroughTheManagers() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feeds/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base ends in "/feeds/" so names resolved against it fall under the served context.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/";
        // Checks that Playlist treats this screen's track arrays as expandable before the EXPAND
        // below relies on it.
        assertTrue(Playlist.isExpandable(context, R.array.Audio513054_track_types, R.array.Audio513054_track_files));

        // EXPAND, as Audio513054 sends it, with its feed track read from the local server.
        String p = Audio513054_PlaylistManager.getActionPrefix();
        setFeedBaseUrl(base);
        // The seed supplies the folder and id that the expanded playlist keeps.
        Audio513054_PlaylistManager.setCurrentPlaylist(seed("Audio513054"));
        Intent expand = expandIntent(p, R.array.Audio513054_track_files, R.array.Audio513054_track_titles,
                R.array.Audio513054_track_descriptions, R.array.Audio513054_track_types);
        // With SAVE_AFTER_EXPANDING set, the manager broadcasts PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, in that order.
        List<Intent> got = run(p, Audio513054_PlaylistManager.class, expand);
        assertEquals(p + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("com.evdenix.lagublackpinkoffline.Audio513054", got.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(p + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        Playlist expanded = Audio513054_PlaylistManager.getCurrentPlaylist();
        // Local tracks keep the screen's folder; remote and live ones resolve against the base URL.
        assertEquals(6, expanded.size());
        assertEquals("Audio513054/playlist_944119_810505_513054", expanded.folder);
        assertEquals("track1.wav", expanded.urlAt(0));
        assertEquals(base + "song.mp3", expanded.urlAt(2));
        assertTrue(expanded.itemAt(3).kind.isLive());
        assertEquals("Song A", expanded.itemAt(4).title);
        assertEquals(base + "song-a.mp3", expanded.urlAt(4));
        assertEquals("First", expanded.itemAt(4).description);
        assertEquals(base + "song-b.mp3", expanded.urlAt(5));
        // The saved file's name comes from the FILENAME extra that intent adds.
        File file = context.getFileStreamPath("Audio513054_playlist.json");
        assertTrue(file.exists());

        // LOAD within the max age gives the same tracks back.
        Audio513054_PlaylistManager.setCurrentPlaylist(null);
        got = run(p, Audio513054_PlaylistManager.class, intent(p, "LOAD"));
        assertEquals(p + "broadcast.PLAYLIST_LOADED", got.get(0).getAction());
        assertTrue(Audio513054_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));

        // SAVE writes the current playlist.
        assertTrue(file.delete());
        got = run(p, Audio513054_PlaylistManager.class, intent(p, "SAVE"));
        assertEquals(p + "broadcast.PLAYLIST_SAVED", got.get(0).getAction());
        assertTrue(file.exists());

        // An older file is stale, a missing one not found.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertNotLoaded(p, "STALE");
        assertTrue(file.delete());
        assertNotLoaded(p, "NOT_FOUND");

        // A feed that can't be read is an expansion error.
        setFeedBaseUrl(base + "missing/");
        Audio513054_PlaylistManager.setCurrentPlaylist(seed("Audio513054"));
        got = run(p, Audio513054_PlaylistManager.class, expand);
        assertEquals(p + "broadcast.ERROR", got.get(0).getAction());
        assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(E + "STATUS"));

        // CANCEL before EXPAND runs leaves CANCELLED_EXPANDING.
        p = Audio504144_PlaylistManager.getActionPrefix();
        Audio504144_PlaylistManager.setCurrentPlaylist(seed("Audio504144"));
        IntentServiceController<Audio504144_PlaylistManager> controller = Robolectric.buildIntentService(
                Audio504144_PlaylistManager.class, expandIntent(p, R.array.Audio504144_track_files,
                R.array.Audio504144_track_titles, R.array.Audio504144_track_descriptions,
                R.array.Audio504144_track_types)).create();
        // CANCEL enters through onStartCommand on the created service before handleIntent runs the
        // EXPAND given at build time, and that EXPAND then ends with status CANCELLED_EXPANDING.
        controller.get().onStartCommand(new Intent(p + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio504144_PlaylistManager.getStatus(controller.get()));
    }

    /**
     * Always runs LOAD on the Audio513054 manager, so p must be that manager's prefix.
     */
    private void assertNotLoaded(String p, String status) {
        Intent got = run(p, Audio513054_PlaylistManager.class, intent(p, "LOAD")).get(0);
        assertEquals(p + "broadcast.PLAYLIST_NOT_LOADED", got.getAction());
        assertEquals(status, got.getStringExtra(E + "STATUS"));
    }

    private void setFeedBaseUrl(String url) {
        // commit writes synchronously, so the manager reads the new base in the very next run.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("feed_base_url", url).commit();
    }

    /** The playlist a screen hands its manager before EXPAND. */
    private Playlist seed(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The suffix is the screen name minus its first five characters: "Audio513054" gives
        // "513054".
        builder.folder = screen + "/playlist_944119_810505_" + screen.substring(5);
        builder.id = "com.evdenix.lagublackpinkoffline." + screen;
        return builder.build();
    }

    private Intent intent(String p, String action) {
        // Every intent names the same file, so all runs share Audio513054_playlist.json, the
        // Audio504144 case included.
        return new Intent(p + "action." + action).putExtra(E + "FILENAME", "Audio513054_playlist.json");
    }

    private Intent expandIntent(String p, int files, int titles, int descriptions, int types) {
        // SAVE_AFTER_EXPANDING makes EXPAND also save, which the PLAYLIST_SAVED broadcast and the
        // file check rely on.
        return intent(p, "EXPAND").putExtra(E + "FILES_RES_ID", files).putExtra(E + "TITLES_RES_ID", titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", descriptions).putExtra(E + "TRACK_TYPES_RES_ID", types)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one intent through a manager and gives the broadcasts it sent. */
    private List<Intent> run(String p, Class<? extends IntentService> manager, Intent intent) {
        received.clear();
        IntentFilter filter = new IntentFilter();
        // Every category on an incoming intent must be in the filter, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(p + "broadcast." + name);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent broadcast) {
                received.add(broadcast);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // handleIntent calls onHandleIntent on the test thread, so the whole action is done before
        // the next line.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so idling the looper is
        // what runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps this receiver from adding to the list during later runs.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return received;
    }
}

/*
 * Runs StreamInfoTask and RemoteMetadataTask against a local server, with the test itself as the
 * callback for both, so every report raises reports and keeps its argument. The server answers
 * with whatever page holds when the request arrives, and finish waits for the background work,
 * then idles the main looper so the result callback runs.
 */
package com.evdenix.lagublackpinkoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest implements StreamInfoTask.Callback, TrackLoadListener {

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it after the test thread sets it.
     */
    private volatile String page;
    private int reports;
    private TrackInfo info;
    private String html;
    private int code;
    private TrackMetadata metadata;

    @Before
    public void serveStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, yet the tests pass /;stream.mp3 and /stream, so the status
        // page the task reads is /7.html on the stream's host.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Override
    public void onLoaded(TrackInfo info) {
        reports++;
        this.info = info;
    }

    @Override
    public void onError(String html, int code) {
        reports++;
        this.html = html;
        this.code = code;
    }

    @Override
    public void onTrackLoaded(TrackMetadata metadata) {
        reports++;
        this.metadata = metadata;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background step ends; the result callback is posted to the main
        // looper, so the idle is what runs it.
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageGivesStatusListenersBitrateAndSong() throws Exception {
        // The fields map in order to current listeners 12, status 1, peak 40, max 100, unique 9
        // and bitrate 128, and everything after the sixth comma is the song, its own comma kept.
        page = "<html><head></head><body>12,1,40,100,9,128,BLACKPINK - Pink Venom, live</body></html>";
        finish(new StreamInfoTask(this).execute(url("/;stream.mp3")));
        assertEquals(1, reports);
        assertEquals(1, info.serverStatus);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("BLACKPINK - Pink Venom, live", info.getDescription());
    }

    @Test
    public void pageThatIsNotAStatusPageGivesItsCodeAndThePage() throws Exception {
        // A page without the status fields comes back through onError with code -3 and the page
        // body.
        page = "<html><body>Icecast status</body></html>";
        finish(new StreamInfoTask(this).execute(url("/stream")));
        assertEquals(-3, code);
        assertEquals(page, html);

        // A plain reply with no markup gives code -1 instead; onLoaded never ran in either case,
        // so info stays null.
        page = "ICY 200 OK";
        finish(new StreamInfoTask(this).execute(url("/stream")));
        assertEquals(2, reports);
        assertEquals(-1, code);
        assertEquals(page, html);
        assertNull(info);
    }

    @Test
    public void remoteFileGivesItsMetadata() throws Exception {
        String song = url("/songs/lovesick.mp3");
        // The shadow retriever answers from metadata registered for the same data source, so the
        // task reads artist, album and year without fetching the file.
        DataSource source = DataSource.toDataSource(song);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "BLACKPINK");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        finish(new RemoteMetadataTask(this).execute(song));
        assertEquals(1, reports);
        assertEquals("BLACKPINK", metadata.artist);
        assertEquals("The Album", metadata.album);
        assertEquals("2020", metadata.year);
    }
}

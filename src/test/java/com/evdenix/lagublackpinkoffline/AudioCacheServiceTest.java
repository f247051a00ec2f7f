/*
 * Exercises AudioCacheService end to end against a local HTTP server. It covers downloads,
 * cancels, overwrites, deletes, error pages, and the saving, loading and merging of cache maps
 * under file tags. The service asks for helper services such as FileDownloader and the cache
 * loader, saver and updater. The test starts each one itself in the order requested, runs its
 * IntentService worker to completion, then drains the main looper so local broadcasts arrive.
 * Every broadcast of interest is recorded in the broadcasts list.
 */
package com.evdenix.lagublackpinkoffline;

import static android.os.Looper.getMainLooper;
import static com.evdenix.lagublackpinkoffline.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The song is 1000 bytes longer than this, so the last progress report can be checked to have
     * passed it.
     */
    private static final int MIB2 = 2 * 1024 * 1024;
    /**
     * FileDownloader's progress and cancellation broadcasts, recorded alongside the service's own
     * actions.
     */
    private static final String PROGRESS = "com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.PROGRESS";
    private static final String CANCELLED = "com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.CANCELLED";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by the slow handler once it has sent its first half, telling a test that the
     * download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Released by a test to let the slow handler send its second half; until then the handler
     * waits at most 5 seconds.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Volatile because server threads read it while a test may replace it with new contents.
     */
    private volatile byte[] song = new byte[MIB2 + 1000];
    private HttpServer server;
    private ServiceController<AudioCacheService> acsc;

    @Before
    public void setUp() throws IOException {
        // The support library keeps one manager per process; a fresh one drops earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        emptyRegistry();
        IntentFilter filter = new IntentFilter(PROGRESS);
        filter.addAction(CANCELLED);
        for (String action : new String[] {ACTION_ERROR, ACTION_ALREADY_IN_CACHE, ACTION_DELETED, ACTION_DOWNLOADED})
            filter.addAction(action);
        // The filter carries the default category, so broadcasts sent with that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread when its looper is idled, which is why the helpers idle
                // that looper before reading the list.
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow handler block while other requests are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", song));
        // An HTML page served as text/html where audio is expected.
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html>Log in</html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 2 × MIB2 bytes, sends the first half, then waits so a test can act
            // mid-download.
            ex.sendResponseHeaders(200, 2 * MIB2);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[MIB2]);
                out.flush();
                requested.countDown();
                resume.await(5, TimeUnit.SECONDS);
                out.write(new byte[MIB2]);
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.start();
        // The service is created but not started; each test sends its own start command.
        acsc = Robolectric.buildService(AudioCacheService.class).create();
    }

    /** As in a new process: no map is registered under the tags used here. */
    private static void emptyRegistry() {
        for (String tag : new String[] {"audio_cache.dat", "Audio513054_cache.dat", "first.dat", "second.dat"})
            AudioCacheService.putCache(tag, null);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact length is sent, so the client receives a Content-Length.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Later broadcasts overwrite earlier matches, so the result is the most recent broadcast with
     * that action, or null if none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    /** Starts the next service the app asked for, as the host would. */
    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> startNext() throws ClassNotFoundException {
        // Takes the oldest service start the app asked for; if nothing was requested, the intent
        // is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // For an IntentService, this hands the intent to its worker thread, which starts handling
        // it on its own.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits until an IntentService's worker has handled every request, then delivers its broadcasts. */
    private static void finish(Service service) {
        // Reads IntentService's private worker looper by field name. The order matters, because
        // broadcasts posted by the worker reach the main looper only after the worker has run.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(getMainLooper()).idle();
    }

    private <T extends Service> T runNext() throws ClassNotFoundException {
        T service = this.<T>startNext().get();
        finish(service);
        return service;
    }

    private AudioCacheService download(Intent intent) throws ClassNotFoundException {
        // The download command goes to the already created service, which starts a FileDownloader
        // that runNext then runs to the end.
        acsc.withIntent(intent.setAction(ACTION_DOWNLOAD)).startCommand(0, 1);
        runNext();
        return acsc.get();
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about 5 seconds, idling the main looper every round
        // so results posted there arrive. On timeout it returns silently and leaves the check to
        // the caller's assert.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void downloadFillsTheCacheWithProgressAndAutoplays() throws Exception {
        String url = url("/song.mp3");
        // The last assert looks for this intent's action among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        acsc.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay)).startCommand(0, 1);
        AudioCacheService acs = acsc.get();
        // Starting a download puts the service in the foreground with the download notification
        // before any byte is fetched.
        assertFalse(shadowOf(acs).isForegroundStopped());
        assertEquals(R.id.audio_download_notification, shadowOf(acs).getLastForegroundNotificationId());

        // Runs the FileDownloader that the service started.
        runNext();
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(url).state);
        assertTrue(acs.getItem(url).pinned);
        File file = new File(acs.getPath(url));
        assertEquals(new File(acs.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        // Progress reports carry byte counts: the last one has passed 2 MiB, and its total is the
        // whole song, MIB2 + 1000.
        assertTrue(last(PROGRESS).getLongExtra("com.evdenix.lagublackpinkoffline.extra.PROGRESS_BYTES", 0) >= MIB2);
        assertEquals(song.length, last(PROGRESS).getLongExtra("com.evdenix.lagublackpinkoffline.extra.TOTAL_BYTES", 0));
        assertTrue(shadowOf(acs).isForegroundStopped());
        // The autoplay PendingIntent was fired, since its broadcast is the first one the app sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aDownloadedTrackIsKeptUnlessOverwritten() throws Exception {
        String url = url("/song.mp3");
        AudioCacheService acs = download(new Intent().putExtra(EXTRA_FROM_URI, url));
        // A second download of the same URL, without overwrite, is answered at once with
        // ALREADY_IN_CACHE and the existing path, before any helper service runs.
        acsc.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)).startCommand(0, 2);
        assertEquals(acs.getPath(url), last(ACTION_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertTrue(shadowOf(acs).isForegroundStopped());

        // New contents at the same URL, which the overwrite download below must write into the
        // file.
        song = "new take".getBytes();
        download(new Intent().putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_OVERWRITE, true));
        assertArrayEquals(song, Files.readAllBytes(new File(acs.getPath(url)).toPath()));
    }

    @Test
    public void cancelDuringADownloadEndsCancelledWithNoFile() throws Exception {
        // The slow path keeps the download open until resume is released.
        String url = url("/slow.mp3");
        acsc.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)).startCommand(0, 1);
        AudioCacheService acs = acsc.get();
        // Starts the FileDownloader, whose worker begins fetching on its own thread.
        ServiceController<FileDownloader> fd = startNext();
        // Waits until the first 2 MiB have been sent, so the cancel lands mid-download.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        acs.cancelDownload(url);
        // Delivers to the downloader the cancel request that the service started.
        fd.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets the server send the rest, so the worker is no longer blocked waiting for data.
        resume.countDown();
        finish(fd.get());
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(url).state);
        // The partly written file is removed, leaving the cache directory empty.
        assertEquals(0, new File(acs.cache.getDirectory()).list().length);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void aCancelWithoutExtrasStopsTheRunningDownloadOnceAndTheQueuedOneGoesOn() throws Exception {
        String slow = url("/slow.mp3"), next = url("/song.mp3");
        acsc.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, slow)).startCommand(0, 1);
        AudioCacheService acs = acsc.get();
        ServiceController<FileDownloader> fd = startNext();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Queues a second download while the first is still held in the slow handler.
        acsc.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, next)).startCommand(0, 2);
        // Hands the queued download to the running FileDownloader.
        fd.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // A bare cancel names no URL and applies to the download in progress.
        fd.withIntent(new Intent("com.evdenix.lagublackpinkoffline.FileDownloader.action.CANCEL")).startCommand(0, 3);
        resume.countDown();
        finish(fd.get());
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(slow).state);
        // Exactly one CANCELLED broadcast is sent: the cancel stops the slow download but not the
        // queued one.
        assertEquals(1, broadcasts.stream().filter(intent -> CANCELLED.equals(intent.getAction())).count());
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(next).state);
        // The cancel is not reported as an error.
        assertNull(last(ACTION_ERROR));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/song.mp3");
        AudioCacheService acs = download(new Intent().putExtra(EXTRA_FROM_URI, url));
        File file = new File(acs.getPath(url));
        acsc.withIntent(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url)).startCommand(0, 2);
        // The delete finishes through an AsyncTask, so the test polls until its broadcast arrives.
        await(() -> last(ACTION_DELETED) != null);
        assertEquals(file.getPath(), last(ACTION_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(acs.getItem(url).pinned);
        // Deleting unpins the entry and returns it to READY instead of removing it.
        assertEquals(CacheItem.CacheState.READY, acs.getItem(url).state);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsStillUpdatesTheMap() throws Exception {
        String url = url("/song.mp3");
        AudioCacheService acs = download(new Intent().putExtra(EXTRA_FROM_URI, url));
        // Keeps the map so it can still be checked after the service is destroyed.
        AudioCacheMap map = acs.cache;
        List<Runnable> deletes = new ArrayList<>();
        // Collects AsyncTask work instead of running it, so the delete can be held back until
        // after destroy.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        acsc.withIntent(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url)).startCommand(0, 2);
        acsc.destroy();
        // The delete runs only now, after the service is gone.
        deletes.forEach(Runnable::run);
        shadowOf(getMainLooper()).idle();
        assertNotNull(last(ACTION_DELETED));
        assertFalse(map.getItem(url).pinned);
        // The map the service used still records the delete.
        assertEquals(CacheItem.CacheState.READY, map.getItem(url).state);
    }

    @Test
    public void aWebPageOrAnHttpErrorWhereAudioIsExpectedEndsInError() throws Exception {
        // Covers an HTML page served where audio was expected, and a path with no context, which
        // the server answers with 404.
        for (String url : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            AudioCacheService acs = download(new Intent().putExtra(EXTRA_FROM_URI, url));
            assertEquals(CacheItem.CacheState.ERROR, acs.getItem(url).state);
            assertEquals(url, last(ACTION_ERROR).getStringExtra(EXTRA_FILE));
            assertNotNull(last(ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
            // In both cases no file is left at the entry's path.
            assertFalse(new File(acs.getPath(url)).exists());
            assertTrue(shadowOf(acs).isForegroundStopped());
        }
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInIt() throws Exception {
        String url = url("/song.mp3");
        AudioCacheService acs = acsc.get();
        // selectFile switches the service to the map under this tag and starts a loader for it.
        acs.selectFile("first.dat");
        runNext(); // AudioCacheLoader: no file yet
        acsc.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)).startCommand(0, 1);
        // The tag changes before the download runs, so the download finishes for a map that is no
        // longer current.
        acs.selectFile("second.dat");
        runNext(); // FileDownloader
        runNext(); // AudioCacheSaver of first.dat
        runNext(); // AudioCacheLoader: no file yet
        // The updater writes the finished download into first.dat's map, under its own foreground
        // notification.
        AudioCacheUpdater updater = runNext();
        assertEquals(R.id.audio_cache_updater_notification, shadowOf(updater).getLastForegroundNotificationId());
        // Loads first.dat back from disk: the download is pinned and DOWNLOADED there, while the
        // current map, second.dat, does not hold it.
        AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
        assertTrue(first.getItem(url).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(url).state);
        assertEquals(first.getPath(url), last(ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(acs.isCached(url));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        AudioCacheService acs = acsc.get();
        acs.selectFile("first.dat");
        runNext(); // AudioCacheLoader: no file yet
        // Makes the map differ from what is on disk, so an only-if-changed save has work to do.
        acs.setItemStatus("http://example.test/b.mp3", CacheItem.CacheState.QUEUED);
        // The real and shadow clocks both move forward, so changes made on either side of a tick
        // get distinct times.
        tick();
        // The same request is sent twice; the second must start a new saver because of a change
        // made after the first save had written the map.
        Intent saveIfChanged = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true);
        acsc.withIntent(saveIfChanged).startCommand(0, 1);
        AudioCacheSaver saver = this.<AudioCacheSaver>startNext().get();
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle(); // written, SAVED not yet delivered
        tick();
        // This change comes after the saver wrote the map, so it is not in the file.
        acs.setItemStatus("http://example.test/a.mp3", CacheItem.CacheState.QUEUED);
        tick();
        // Delivers the saver's finished broadcast only now.
        shadowOf(getMainLooper()).idle();
        acsc.withIntent(saveIfChanged).startCommand(0, 2);
        // The second request starts another saver, so the later change is not lost.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static void tick() throws InterruptedException {
        // Sleeps 5 ms of real time and advances the shadow clock by the same amount, so timestamps
        // taken from either clock move forward.
        Thread.sleep(5);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
    }

    @Test
    public void mapsAreSavedUnderTheirTagsThenLoadedAndMerged() throws Exception {
        // The shared tag and one screen's own tag.
        String shared = "audio_cache.dat", screen = "Audio513054_cache.dat";
        AudioCacheService acs = acsc.get();
        acs.selectFile(screen);
        runNext(); // AudioCacheLoader: no file yet
        acs.setItemStatus("http://example.test/a.mp3", CacheItem.CacheState.QUEUED);
        // Switching away from the screen's map starts its saver, then a loader for the shared map.
        acs.selectFile(shared);
        AudioCacheSaver saver = runNext();
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(saver).getLastForegroundNotificationId());
        runNext(); // AudioCacheLoader: no file yet
        // Pins b and marks it downloaded in the shared map; destroying the service then saves that
        // map.
        acs.setDownloaded("http://example.test/b.mp3", true);
        acs.setItemStatus("http://example.test/b.mp3", CacheItem.CacheState.DOWNLOADED);
        acsc.destroy();
        runNext(); // AudioCacheSaver
        assertTrue(app.getFileStreamPath(shared).exists());
        assertTrue(app.getFileStreamPath(screen).exists());

        // Clears the registry as a new process would, so the maps below come from their files.
        emptyRegistry();
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
        acs.selectFile(shared);
        runNext();
        assertTrue(acs.getItem("http://example.test/b.mp3").pinned);
        // Loading the shared map alone brings back b but not a, which is only in the screen's
        // file.
        assertFalse(acs.isCached("http://example.test/a.mp3"));
        // Merges the screen's map into the current one, and each entry keeps its state.
        acs.loadAndMerge(screen);
        runNext();
        assertEquals(CacheItem.CacheState.QUEUED, acs.getItem("http://example.test/a.mp3").state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem("http://example.test/b.mp3").state);
        // The merged map is the one registered under the shared tag.
        assertSame(acs.cache, AudioCacheService.getCache(shared));
        // The merged file is then deleted off the main thread, so the test polls for it.
        await(() -> !app.getFileStreamPath(screen).exists());
        assertFalse(app.getFileStreamPath(screen).exists());
    }
}

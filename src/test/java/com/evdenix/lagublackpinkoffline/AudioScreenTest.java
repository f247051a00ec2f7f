/*
 * Runs each of three audio screens, with its playlist manager, against a local HTTP server that
 * serves the song, the feed and the status page. Real AudioService and AudioCacheService instances
 * stand behind the screen's binds. runServices plays the host's part: it feeds started intents to
 * those two instances and runs every other started service to completion, idling the main looper
 * in between. Most tests start the screen, act through clicks, menus or a row's context menu, run
 * the services, then read views, toasts, dialogs or service state.
 */
package com.evdenix.lagublackpinkoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each audio screen's list, playback, shuffle and repeat, share, track info, ringtones, playlist
 * refresh and download cache, with the services it starts run as the host would run them.
 * Every screen's tracks: track1.wav, track2.wav (local), song.mp3 (remote), stream (live) and
 * feed.xml (feed), served here relative to the "feed_base_url" setting.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Each row gives the screen, its playlist manager and the tag prefix used for its asset
     * folder, cache file and saved playlist; the prefix also names the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio513054.class, Audio513054_PlaylistManager.class, "Audio513054"},
            {Audio504144.class, Audio504144_PlaylistManager.class, "Audio504144"},
            {Audio513059.class, Audio513059_PlaylistManager.class, "Audio513059"},
        });
    }

    private final Class<? extends Activity> screen;
    private final Class<?> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * 1000 zero bytes served as song.mp3; any downloaded or alarm file must match them.
     */
    private static final byte[] SONG = new byte[1000];
    /**
     * Bodies of /feed.xml and /7.html, read on server threads; a null body answers 404.
     */
    private volatile String feed, status;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreenTest(Class<? extends Activity> screen, Class<?> manager, String prefix) {
        this.screen = screen;
        this.manager = manager;
        this.prefix = prefix;
    }

    @Before
    public void setUp() throws Exception {
        // A new broadcast manager for each run, so no receivers survive from an earlier run.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // No cache map stays registered under the shared tag or the screen's tag.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache(prefix + "_cache.dat", null);
        ShadowPausedAsyncTask.overrideExecutor(app.getMainExecutor()); // tasks run when the main thread is free
        // Keys data sources opened from asset descriptors by their offset, so tags registered for
        // track1.wav match the descriptor the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every player reports 3000 ms with no preparation delay, which the screens show as 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // One handler serves every path: the feed, the status page and the song, with an empty
            // body for anything else.
            String text = path.equals("/feed.xml") ? feed : path.equals("/7.html") ? status : null;
            byte[] body = path.equals("/song.mp3") ? SONG : text != null ? text.getBytes("UTF-8") : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // An empty body, including a null feed or status, answers 404 with length -1, meaning
            // no body at all.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        feed = "<rss><channel><item><title>Feed song</title><enclosure url=\"feed-song.mp3\"/></item></channel></rss>";
        // Points the feed_base_url setting at the local server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("feed_base_url", base).commit();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen's bind to AudioService, recognised by its START action, receives the test's
        // own service binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evdenix.lagublackpinkoffline.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // Any other bind is the screen's bind of the cache service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the services the app started, as the host would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // Idles first, so work posted by the last action can start its services.
        idle();
        // Each pass idles the main looper, so services started while handling an intent join the
        // queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // The live AudioService and AudioCacheService handle their intents themselves, so the
            // state the tests read is the state the screen sees. Any other service is an
            // IntentService, built fresh and run to completion on this thread.
            String name = intent.getComponent().getClassName();
            // Robolectric lists binds with the started services.
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) // else a bind
                    cache.onStartCommand(intent, 0, 1);
            } else
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
        }
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the screen; its manager loads (or expands) the playlist. */
    private void start() throws Exception {
        // setup() runs create, start and resume, which start the playlist manager.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // peek leaves the intent in place for runServices to run.
        assertEquals(manager.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runServices();
    }

    private void restart() throws Exception {
        // Services started while the screen is torn down run before it comes back.
        controller.pause().stop().destroy();
        runServices();
        start();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measured and laid out at 480 × 4000, so every row is bound and attached and a child's
        // index equals its position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private View row(int position) {
        return list().getChildAt(position);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(text(row(i), R.id.row_title));
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void clickMenu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    /** A row's context menu. */
    private ListView menu(int position) {
        row(position).showContextMenu();
        idle();
        // The context menu appears as an AlertDialog whose list holds the menu items.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void choose(ListView entries, int title) {
        // Entries are matched by their visible title, and finding no match fails the test.
        for (int i = 0; i < entries.getCount(); i++)
            if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString().equals(entries.getContext().getString(title))) {
                entries.performItemClick(null, i, 0);
                idle();
                return;
            }
        fail("no entry " + entries.getContext().getString(title));
    }

    private void pick(int position, int title) {
        choose(menu(position), title);
    }

    private String sent() {
        // Share starts an ACTION_SEND activity directly, and its text is what was shared.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void homeOpensTheScreenWhichListsTheTracksAndUpReturnsHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finds this screen's position in the home list by its class name in the home screens
        // array.
        int entry = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screen.getName());
        home.getListView().performItemClick(null, entry, entry);
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        start();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Remote song", "Live radio", "Feed song"), titles());
        assertEquals("No track", text(R.id.track_title));
        // The home menu item acts as Up and returns to MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        start();
        // Row 1 is Track 2; the tap starts AudioService, and runServices hands it the intent.
        row(1).performClick();
        runServices();
        assertEquals("Track 2", text(R.id.track_title));
        // The provider's 3000 ms is shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(row(1).findViewById(R.id.row_play_state).isShown());
        // One second of main-looper time moves the position display to 0:01.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void nextPreviousStopAndSeekAct() throws Exception {
        start();
        row(0).performClick();
        runServices();
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user seek to 2000 ms reaches the service directly, and the label shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        clickMenu(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shows(R.id.play));
        // Stop resets the position shown to 0:00 and offers play again.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() throws Exception {
        start();
        // Each tap moves repeat one step: OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        clickMenu(R.id.repeat_mode_single);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        audio.setPlaylist(null); // as a new service would
        restart();
        // With the playlist cleared, the restored modes must come from what was saved.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // After the restart, the repeat indicator shows the single-track icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsListeningTo() throws Exception {
        start();
        row(0).performClick();
        runServices();
        clickMenu(R.id.share);
        // For a local track, the share text is the title alone.
        assertEquals("Listening to Track 1", sent());
        pick(2, R.string.audio_context_menu_share);
        // A remote track's share text adds its full URL after the title.
        assertEquals("Listening to Remote song " + base + "song.mp3", sent());
    }

    @Test
    public void trackInfoShowsALocalTracksTags() throws Exception {
        // The asset folder is the prefix, then playlist_944119_810505_, then the prefix without
        // its first five characters.
        AssetFileDescriptor fd = app.getAssets().openFd(prefix + "/playlist_944119_810505_" + prefix.substring(5) + "/track1.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        // The tags are registered under the same key the app's asset descriptor maps to.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "BLACKPINK");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        start();
        pick(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("BLACKPINK", text(info, R.id.artist_text));
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        // The description comes from the playlist entry, not from the file's tags.
        assertEquals("Placeholder track", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoGoesOnWhenTheScreenIsRecreatedWhileItsPlaylistLoads() throws Exception {
        start();
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the first fetch never ends
        // Asks for track info while the playlist fetch is held back.
        pick(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(app.getMainExecutor());
        controller.recreate(); // its manager has not loaded the playlist yet
        controller.get().showDialog(3); // the progress dialog, brought back as the system restores it
        runServices();
        // Once the recreated screen's playlist loads, the pending track info dialog appears for
        // Track 1.
        assertEquals("Track 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPageAndAFailedLookupAToast() throws Exception {
        start();
        // Six numbers come first, then the song; the bitrate is the sixth field, 128.
        status = "<html><body>12,1,40,100,9,128,Pink Venom</body></html>";
        pick(3, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title joins the stream's name and the current song with a blank line.
        assertEquals("Live radio\n\nPink Venom", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        info.dismiss();

        // A reply without body tags fails the lookup with code -1.
        status = "ICY 200 OK";
        pick(3, R.string.audio_context_menu_track_info);
        // The progress dialog is gone, and a toast explains the failure.
        assertNull(shadowOf(activity).getDialogById(3)); // the progress dialog
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStopBeforeTheServicesConnectUnbindsThem() {
        controller = Robolectric.buildActivity(screen).create().start().stop();
        // Every bind made during create or start has been undone by stop.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void setAsNotificationSoundStartsTheRingtoneServiceOrTellsWhyNot() throws Exception {
        start();
        // Both permissions are granted and storage is mounted, so setting a sound can go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(0, R.string.audio_context_menu_notification_sound);
        Intent intent = shadowOf(app).getNextStartedService();
        String e = "com.evdenix.lagublackpinkoffline.SetRingtoneService.";
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The intent names the track file, its asset folder and the sound type.
        assertEquals("track1.wav", ((AudioItem) intent.getParcelableExtra(e + "AUDIO_ITEM")).url);
        assertEquals(prefix + "/playlist_944119_810505_" + prefix.substring(5), intent.getStringExtra(e + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(e + "RINGTONE_TYPE", 0));

        // Row 3 is the live stream, which cannot be used as a notification sound.
        pick(3, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // The menu opens before the phone type changes, so only the choice itself sees a device
        // without telephony.
        ListView entries = menu(0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(entries, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // A media store provider is needed to register the saved alarm file.
        Robolectric.buildContentProvider(Gallery196927Test.LegacyMediaStore.class).create(MediaStore.AUTHORITY);
        pick(2, R.string.audio_context_menu_alarm_sound); // a remote track, not downloaded
        runServices();
        // The remote song was downloaded into the public Alarms folder under its file name.
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.mp3");
        assertArrayEquals(SONG, Files.readAllBytes(alarm.toPath()));
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        start();
        row(1).performClick();
        runServices();
        clickMenu(R.id.refresh); // the same tracks: the service stays on the playing one
        click(R.id.next);
        // Next from Track 2 reaches Remote song, so the refresh kept the current position.
        assertEquals("Remote song", text(R.id.track_title));

        // Adds an item whose file comes from a link element instead of an enclosure.
        feed = feed.replace("</channel>", "<item><title>New song</title><link>new-song.mp3</link></item></channel>");
        clickMenu(R.id.refresh);
        List<String> expanded = Arrays.asList("Track 1", "Track 2", "Remote song", "Live radio", "Feed song", "New song");
        assertEquals(expanded, titles());
        // The expanded playlist is saved under the screen's prefix.
        File saved = app.getFileStreamPath(prefix + "_playlist.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("New song"));

        feed = null; // the feed can't be read now
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // While refreshing, the menu item shows a spinner as its action view.
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView()); // the error stops the spinner
        // A failed refresh keeps the last good playlist.
        assertEquals(expanded, titles());
        restart();
        // The next start loads the saved playlist, which includes the new song.
        assertEquals(expanded, titles());
    }

    @Test
    public void downloadAndPlayDownloadsTheTrackPlaysItAndTheRowShowsItsState() throws Exception {
        start();
        pick(2, R.string.audio_context_menu_download_and_play);
        assertEquals("Queued", text(row(2), R.id.row_cache_state));
        runServices();
        String url = base + "song.mp3";
        assertEquals("Remote song", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        // The track plays from the downloaded file instead of streaming.
        assertFalse(audio.isStreaming());
        assertEquals("Downloaded", text(row(2), R.id.row_cache_state));
        File file = new File(cache.getPath(url));
        assertEquals(SONG.length, file.length());

        // Back on the screen while it plays, the cache sync finds the downloaded file by the
        // track's url, and the row still offers to delete it.
        controller.pause().stop().restart().start().resume();
        runServices();
        assertTrue(cache.getItem(url).pinned);
        assertEquals("Downloaded", text(row(2), R.id.row_cache_state));
        // Deleting the download through the row clears its cache-state text.
        pick(2, R.string.audio_context_menu_delete_download);
        runServices();
        assertFalse(file.exists());
        assertEquals("", text(row(2), R.id.row_cache_state));
    }
}

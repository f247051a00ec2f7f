/*
 * Plays a Playlist with one MediaPlayer at a time, driven by intent actions sent to onStartCommand
 * and by calls from bound screens. A play for a playlist it does not hold fires the manager's load
 * intent and waits for a PLAYLIST_LOADED broadcast. It then reads the playlist from the static
 * loadedPlaylist the manager set. Every state change goes through setState, which mirrors the
 * state onto the playlist, enters or leaves the foreground, runs the position ticker and
 * broadcasts. Completion and errors advance the playlist or stop the service.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: local tracks from the playlist's asset folder, the others by
 * URL. Its actions play, pause, stop and move between tracks; it tells the screens what it does
 * through local broadcasts, and while playing it is in the foreground with a notification that
 * opens the playlist's screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.evdenix.lagublackpinkoffline.audio.action.";
    private static final String EXTRA = "com.evdenix.lagublackpinkoffline.extra.";
    private static final String BROADCAST = "com.evdenix.lagublackpinkoffline.broadcast.";
    private static final String CHANNEL = "playback";

    /** The playlist a manager loaded last; a play waiting for a load plays from it. */
    private static volatile Playlist loadedPlaylist;

    /** The track setPlaylist plays when auto-start is on. */
    public int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem item;
    /** The current remote track plays from its URL, not from a downloaded file. */
    private boolean streaming;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcaster;
    /**
     * At most one load is pending; a newer play request replaces the receiver of an older one.
     */
    private BroadcastReceiver loadReceiver;
    /** Tells the screens the position while playing. */
    private final BlinkController positionTicker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
        }
    });

    /** A playlist manager has loaded a playlist (called on the manager's worker thread). */
    static void notifyPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A playlist manager has expanded this playlist (called on the manager's worker thread). */
    static void notifyPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26, and a notification posted there needs one.
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        // The player is released and the ticker stopped so nothing ticks or plays after the
        // service is gone.
        release();
        positionTicker.stop();
        if (loadReceiver != null)
            broadcaster.unregisterReceiver(loadReceiver);
        super.onDestroy();
    }

    /** START only starts the service; the others act on its playlist. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches nothing and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action) && isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (getStopAction().equals(action))
            stop();
        else if (getPrevAction().equals(action) && playlist != null && playlist.previous())
            play(playlist.currentIndex());
        else if (getNextAction().equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            play(playlist.currentIndex());
        // NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist; for a playlist PLAYLIST_ID that it does not hold, it first
     * fires PLAYLIST_LOAD_INTENT and waits for the manager's PLAYLIST_LOADED.
     */
    private void play(Intent intent) {
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // With no id, or the id of the playlist already held, it plays at once. With no playlist
        // held and no id, nothing happens.
        if (id == null || (playlist != null && id.equals(playlist.id))) {
            if (playlist != null)
                start(index);
            return;
        }
        if (loadReceiver != null)
            broadcaster.unregisterReceiver(loadReceiver);
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // The receiver is one-shot: it unregisters itself before starting the track.
                broadcaster.unregisterReceiver(this);
                loadReceiver = null;
                playlist = loadedPlaylist;
                start(index);
            }
        };
        // The manager's prefix plus "broadcast.PLAYLIST_LOADED" forms the action the manager is
        // expected to broadcast.
        IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX")
                + "broadcast.PLAYLIST_LOADED");
        // Broadcasts here carry CATEGORY_DEFAULT, and an intent matches a filter only if the
        // filter holds all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load intent is sent, so even a fast reply is
        // caught.
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /** Plays the track at index (-1: the current one, else the first), or resumes it when paused on it. */
    private void start(int index) {
        // -1 means the current track; a playlist with no current track yet, index -1, starts at 0.
        if (index == -1)
            index = Math.max(playlist.currentIndex(), 0);
        AudioItem next = playlist.itemAt(index);
        if (next == null)
            return;
        // Paused on the same track resumes where it left off; any other track is prepared from the
        // start.
        if (isPaused() && next.matches(item)) {
            player.start();
            setState(PlaybackState.Playing);
        } else
            play(index);
    }

    private void play(int index) {
        // The previous player is released first, so one player at most exists.
        release();
        playlist.setCurrentIndex(index);
        item = playlist.getCurrent();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The screens hear about the new track and its title before it is prepared, while the
        // state is still Preparing.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
        setState(PlaybackState.Preparing);
        try {
            if (item.isLocal()) {
                // Local tracks are read from the assets under the playlist's folder, as folder +
                // "/" + url.
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The player holds its own reference once setDataSource returns, so the descriptor
                // can be closed here.
                file.close();
            } else {
                // A downloaded track plays from the shared download cache.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // streaming is set when no cached file exists at the path, and then the track's
                // URL is used instead.
                String path = (cache != null && cache.hasFile(item.url)) ? cache.getPath(item.url) : "";
                streaming = !new File(path).exists();
                player.setDataSource(streaming ? item.url : path);
            }
            // Preparation is asynchronous: onPrepared starts playback and onError handles a
            // failure.
            player.prepareAsync();
        } catch (IOException e) {
            // A setup failure goes through the same path as a player error: stop, then an ERROR
            // broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes; stops at the end with repeat off. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance decides the next index from the repeat and shuffle modes and returns false when
        // there is none.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED))
            play(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, getTitle())));
        return true;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends a started service, and a bound service ends once it is also unbound.
        stopSelf();
    }

    private void release() {
        if (player != null)
            player.release();
        // Setting the field to null is what keeps getPosition and seekTo from touching a released
        // player, together with the Stopped state.
        player = null;
    }

    /** Playing puts the service in the foreground with its notification; the other states take it out. */
    private void setState(PlaybackState state) {
        this.state = state;
        // The playlist keeps a copy of the state so AudioListAdapter can draw the current row
        // without the service.
        if (playlist != null)
            playlist.playbackState = state;
        if (state == PlaybackState.Playing) {
            // Notification id 1 is reused, so repeated Playing states update one notification. Its
            // tap opens the activity whose class name is the playlist's id.
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getTitle())
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true), 0))
                    .build());
            positionTicker.start();
        } else {
            // Only Stopped removes the notification; Paused and Preparing leave the foreground but
            // keep it shown.
            stopForeground(state == PlaybackState.Stopped);
            positionTicker.stop();
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track is read over the network. */
    public boolean isStreaming() {
        // A local track never counts as streaming, even if the flag was left set by a remote one.
        return item != null && !item.isLocal() && streaming;
    }

    /** A track is ready in the player: playing or paused. */
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }

    /** The current track's title, "" when there is none. */
    public String getTitle() {
        return (item != null) ? item.title : "";
    }

    /** In ms, -1 when unknown. */
    public int getPosition() {
        // hasTrack guards the player calls, since the player is null or not yet prepared in the
        // other states.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack())
            player.seekTo(position);
    }

    /** The track last played, or null. */
    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds playlist; with auto-start on, plays its track startIndex. */
    public void setPlaylist(Playlist playlist) {
        // With auto-start on and a non-null playlist, startIndex plays at once; -1 there means the
        // current track, or else the first.
        this.playlist = playlist;
        if (autoStart && playlist != null)
            start(startIndex);
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}

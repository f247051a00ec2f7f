package com.evdenix.lagublackpinkoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist. */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** A playlist manager has loaded a playlist (called on the manager's worker thread). */
    static void notifyPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager has expanded this playlist (called on the manager's worker thread). */
    static void notifyPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}

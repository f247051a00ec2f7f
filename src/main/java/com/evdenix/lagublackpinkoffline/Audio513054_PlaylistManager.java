/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the current playlist from string-array resources, or saves it to a file,
 * choosing the job by the intent action. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static query methods can read it from any context. Results go
 * out as local broadcasts. The static currentPlaylist is the shared state: LOAD and EXPAND replace
 * it, and EXPAND and SAVE read it, so those two need a prior load or setCurrentPlaylist. A CANCEL
 * intent is handled on the main thread in onStartCommand and sets flags that the worker checks
 * after each long step.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio513054_PlaylistManager
extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and outlives it. It is replaced
     * only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file operation in progress, replaced for each load or save, so CANCEL and
     * onDestroy reach whichever one is running.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the persisted status; sendError and the not-loaded broadcast read its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio513054_PlaylistManager() {
        super("Audio513054_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, a too-old file or an I/O error. Only a fresh read sets
     * FRESH and notifies AudioService; a failure sets ERROR_LOADING, a cancel leaves status LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus loadStatus;
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile == null) {
            return null;
        }
        try {
            // The time is taken before load, so the age is measured from when the load started.
            long timeNow = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                if (this.playlistFile.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = timeNow - this.playlistFile.lastModified;
            // A maxAgeMillis of zero or less turns the age check off, which is what
            // createLoadIntent requests. Example with one day (86,400,000 ms): a file modified two
            // hours earlier has age 7,200,000 and is read, while a lastModified later than timeNow
            // gives a negative age and is reported STALE.
            if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                playlist = this.playlistFile.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
                return playlist;
            }
            this.setStatus(PlaylistStatus.STALE);
            return null;
        }
        catch (FileNotFoundException e) {
            loadStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(loadStatus);
        // Only an exception reaches here, and playlist is still null at that point.
        return playlist;
    }

    /**
     * Passes 0 as the maximum age, so the file is read however old it is; without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio513054_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio513054_PlaylistManager.class);
        intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it works whether or not the service is running, and gives
     * UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * With "action.LOAD" appended, this prefix forms the exact action string that onHandleIntent
     * compares against.
     */
    public static String getActionPrefix() {
        return "com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio513054_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING then SAVED, and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent savedIntent;
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            savedIntent = new Intent();
            savedIntent.setAction("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(savedIntent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(filename, null);
            return;
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The broadcast carries the current status name, so callers must call setStatus before this;
     * every caller here does.
     */
    private void sendError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio513054_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers tell whether a worker job is under way, based on the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio513054_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio513054_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, because every result path sends
        // through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file load or save in progress is marked cancelled unless the status is SAVING, in
        // which case it is left to run.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isActive())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The status is set to LOADING before the filename is checked, so isLoadingOrExpanding
        // reports true for the whole read.
        String action = intent.getAction();
        if ("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // This check runs after loadPlaylist and takes priority over the status it set. Any of
            // the three signals turns the result into CANCELLED_LOADING.
            if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.sendError(filename, null);
                return;
            }
            // By this point the status is NOT_FOUND, STALE or ERROR_LOADING, and the broadcast
            // sends it so receivers can tell which.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
            // already get the new playlist.
            Audio513054_PlaylistManager.currentPlaylist = playlist;
            loadedIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(loadedIntent);
            return;
        }
        // Expansion builds a new playlist from four parallel string arrays, named by resource IDs
        // in the extras, and takes the rest from the current playlist.
        if ("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist parentPlaylist = Audio513054_PlaylistManager.currentPlaylist;
            if (parentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendError(null, null);
                return;
            }
            String parentID = parentPlaylist.id;
            int filesResID = intent.getIntExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResID = intent.getIntExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResID = intent.getIntExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResID = intent.getIntExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
            // Saving is requested only when the flag is true and the filename is not empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendError(null, parentPlaylist.id);
                return;
            } else {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder starts from the parent's id and name; its baseUrl, source,
                    // cacheDir, owner and folder are then copied from the parent.
                    this.expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.name);
                    if (this.expander != null) {
                        // getStringArray throws Resources.NotFoundException for an ID that does
                        // not exist, including the default 0, so callers must supply all four IDs.
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);
                        Playlist.PlaylistBuilder builder = this.expander;
                        builder.baseUrl = parentPlaylist.baseUrl;
                        builder.source = parentPlaylist.source;
                        builder.cacheDir = parentPlaylist.cacheDir;
                        builder.owner = parentPlaylist.owner;
                        builder.folder = parentPlaylist.folder;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // addTracks and build may be cut short by a CANCEL arriving meanwhile; that case is
            // reported as cancelled, not as an error.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendError(null, parentID);
                return;
            }
            // AudioService is told first, then currentPlaylist is replaced and the broadcast sent.
            // An optional save follows, which moves the status on to SAVING and then SAVED or
            // ERROR_SAVING.
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio513054_PlaylistManager.currentPlaylist = playlist;
                expandedIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(expandedIntent);
                if (save) {
                    this.savePlaylist(playlist, filename);
                }
                return;
            }
            // Reached when there are no resources or build returned null.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.sendError(null, parentID);
            return;
        }
        // Saves whatever currentPlaylist holds now. If nothing has been loaded or expanded,
        // savePlaylist receives null and reports ERROR_SAVING.
        if ("com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
            this.savePlaylist(Audio513054_PlaylistManager.getCurrentPlaylist(), filename);
        }
        // CANCEL is handled in onStartCommand
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can act while the worker is
     * busy. super still queues the CANCEL intent, and onHandleIntent then does nothing with it
     * because no branch matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.evdenix.lagublackpinkoffline.Audio513054.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the file operation and the
            // builder again if they are still active.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

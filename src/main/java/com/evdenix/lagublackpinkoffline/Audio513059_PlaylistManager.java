/*
 * A background service that loads, expands and saves a single shared playlist, one request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent routes each request by
 * its action string to loadPlaylist, the expansion steps or savePlaylist. Each step records its
 * progress through setStatus, which also persists it in shared preferences so the static helpers
 * can answer from any context. The static currentPlaylist is the hand-off point: a load or
 * expansion replaces it, and expansion and save read it. A cancel request is handled in
 * onStartCommand, on the calling thread, so it can interrupt work that is already queued or
 * running.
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

/**
 * Requests run one after another on the IntentService worker thread. onStartCommand, onCreate and
 * onDestroy run on the main thread, which is why the fields they share with the worker are
 * volatile.
 */
public class Audio513059_PlaylistManager extends IntentService {

    // a reference to the Playlist the Service is Managing
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last persisted by setStatus. It is read on the main thread in onDestroy,
     * and broadcastError copies it into its error intents.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save, so it always refers to the most recent file operation.
     * onStartCommand and onDestroy flip its state to CANCELLED to interrupt it.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    /**
     * Set only while an EXPAND request runs, so that a cancel request can reach the builder.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared. Any LOAD or EXPAND that this same instance
     * handles afterwards reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, before any request is handled, so every send in the worker has a
     * manager to use.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio513059_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio513059_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request for the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio513059_PlaylistManager.class);
        intent.setAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.LOAD");
        intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME",
                filename);
        // A maximum age of 0 makes loadPlaylist accept the stored file however old it is. A LOAD
        // intent without this extra falls back to one day instead.
        intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a Playlist.  This method assumes it is running in a
     * background thread.
     *
     * @param maxAge maximum age of the stored playlist in milliseconds; 0 or less accepts any age
     * @return the loaded Playlist, or null if it is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The current time is taken before the file is loaded, so the age check measures the file
        // against the moment the load began.
        long timeStamp;
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                timeStamp = System.currentTimeMillis();
                // The reader can end in one of three ways: it finishes, it is cancelled by
                // onStartCommand, or it fails. Only a finished, uncancelled read goes on to the
                // age check.
                playlistStorage.load(this, filename);
                // If the reader was cancelled, no status is set here and the status stays LOADING;
                // if it failed without an exception, the status is ERROR_LOADING. Null is returned
                // and the caller decides what to broadcast.
                if (playlistStorage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    // Example: timeStamp 10000, lastModified 4000 and maxAge 5000 give a
                    // difference of 6000, which exceeds maxAge, so the status becomes STALE. A
                    // negative difference, meaning a file dated in the future, is also stale
                    // unless maxAge is 0 or less.
                    long difference = timeStamp - playlistStorage.lastModified;
                    if ((maxAge <= 0) ||
                            ((difference >= 0) && (difference <= maxAge))) {
                        playlist = playlistStorage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the PLAYLIST_LOADED
                        // broadcast goes out, because onHandleIntent sends that broadcast only
                        // after this method returns.
                        AudioService.notifyPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error, so
                // receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the Status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String enumName = preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of
                // one of the enum constants.
                status = PlaylistStatus.valueOf(enumName);
            }
        }
        return status;
    }

    /**
     * This prefix is shared by the action and broadcast names this service uses.
     */
    public static String getActionPrefix() {
        return "com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to a file.  This method assumes it
     * is running in a background thread.
     *
     * @param filename The name of the file which will hold
     *                 the Playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename is rejected before any file is
        // touched. The rejection is broadcast as an ERROR carrying the status ERROR_SAVING.
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new writer is created for each save. It replaces any earlier reader, so onDestroy now
        // sees the save and not the older load.
        playlistStorage = new Playlist.PlaylistFile(playlist);
        if (playlistStorage != null) {
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send a Broadcast
                Intent intent = new Intent();
                intent.setAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME",
                        filename);
                // PLAYLIST_SAVED carries only the filename. Receivers can take the saved playlist
                // from getCurrentPlaylist when the save came from a SAVE request.
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so a broadcastError that follows this call reports the new
        // status.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously. By the time the next step runs, readStatus called
                // from any context sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the Status at the End of an Error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure or cancellation produced this ERROR
        // broadcast.
        intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status rather than the field, so they work without a
        // reference to a running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled when the service is destroyed. A save is left alone
        // whenever the status is SAVING, so the write is not cut short.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistStorage != null) &&
                (playlistStorage.isLoading() ||
                        playlistStorage.isSaving())) {
            // Stop the PlaylistStorage unless it is saving
            playlistStorage.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // An expansion that is still running or active is cancelled as well.
        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() ||
                playlistExpander.isActive())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle a load, expand or save request in the background.
     *
     * @param intent Intent containing the task to be performed
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD moves through these steps: mark LOADING, validate the filename, load the file,
            // then send exactly one of three broadcasts: ERROR on cancellation, PLAYLIST_LOADED,
            // or PLAYLIST_NOT_LOADED.
            if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
                final long maxAge =
                        intent.getLongExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING straight away, without
                // calling loadPlaylist.
                if ((filename == null) ||
                        ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load and takes precedence. A playlist that was
                // read successfully is still discarded if a cancel arrived meanwhile.
                if ((cancelled) ||
                        ((playlistStorage != null) && (playlistStorage.isCancelled())) ||
                        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Send a Broadcast
                        Intent myIntent = new Intent();
                        myIntent.setAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before receivers
                        // are told its id.
                        currentPlaylist = playlist;
                        myIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME",
                                filename);
                        myIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(myIntent);
                    }
                    return;
                }
                // Playlist Not Loaded, Broadcast A Message
                Intent myIntent = new Intent();
                // PLAYLIST_NOT_LOADED carries the status that loadPlaylist left behind, for
                // example STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                // loaded.
                myIntent.setAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                myIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.STATUS",
                        status.name());
                myIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(myIntent);
            }
            else if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist. Without one, the request
                // falls through to the ERROR_EXPANDING broadcast that has no id.
                final Playlist compressedPlaylist =
                        currentPlaylist;
                String filename;
                if (compressedPlaylist != null) {
                    final String compressedPlaylistId =
                            compressedPlaylist.id;
                    // The four extras are resource ids of string arrays. Their default of 0 is
                    // passed unchanged to getStringArray.
                    final int fileVarsId =
                            intent.getIntExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleVarsId =
                            intent.getIntExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descVarsId =
                            intent.getIntExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeVarsId =
                            intent.getIntExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename =
                            intent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename. An empty filename turns saving
                    // off. A null filename with the flag set still reaches savePlaylist, which
                    // reports ERROR_SAVING.
                    final boolean save =
                            !("".equals(filename)) && (intent.getBooleanExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                        return;
                    } else if (compressedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the compressed playlist's id and name. The
                            // metadata below is copied across before the tracks from the four
                            // arrays are added.
                            playlistExpander = new Playlist.PlaylistBuilder(compressedPlaylist.id, compressedPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] fileVars =
                                        res.getStringArray(fileVarsId);
                                final String[] titleVars =
                                        res.getStringArray(titleVarsId);
                                final String[] descVars =
                                        res.getStringArray(descVarsId);
                                final String[] typeVars =
                                        res.getStringArray(typeVarsId);
                                playlistExpander.description = compressedPlaylist.description;
                                playlistExpander.imageUrl = compressedPlaylist.imageUrl;
                                playlistExpander.author = compressedPlaylist.author;
                                playlistExpander.category = compressedPlaylist.category;
                                playlistExpander.folder = compressedPlaylist.folder;
                                playlistExpander.baseUrl = compressedPlaylist.baseUrl;
                                expandedPlaylist = playlistExpander.addTracks(fileVars, titleVars, descVars, typeVars).build();
                            }
                        }
                    }
                    // The builder's own cancelled state is checked before its result is used, so a
                    // cancel that arrives during addTracks or build wins over a finished playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces the
                        // current one, and then PLAYLIST_EXPANDED is broadcast with its id.
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Send a Broadcast
                            Intent myIntent = new Intent();
                            myIntent.setAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            myIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(myIntent);
                        }
                        // Save if Requested
                        if (save) {
                            // The save happens after the broadcast, so receivers learn of the
                            // expansion even if the save later fails.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    // ERROR EXPANDING, Broadcast A Message
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, compressedPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets its own status again, or sets ERROR_SAVING if there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the calling thread, because the worker may be busy with the
        // very request it has to interrupt. The intent is still passed to super and queued, and
        // onHandleIntent then ignores it.
        if ((intent != null) &&
                ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the running operations a second time.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

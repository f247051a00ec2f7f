/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * latest result in a static field that other components share. Each LOAD, EXPAND or SAVE intent
 * sets a status, which is also committed to private SharedPreferences so the static getStatus
 * helpers can check progress from any context. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or a generic error that carries the status name. EXPAND works on the
 * playlist left by an earlier LOAD or setCurrentPlaylist and can chain a save. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the running file store and builder and
 * stops the service.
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

public class Audio504144_PlaylistManager extends IntentService {

	/**
	 * Being static, this is shared by all instances and outlives the service while the process
	 * lives. LOAD, EXPAND and setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

    /**
     * This is written on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status;
	/**
	 * Replaced by each load or save. onStartCommand and onDestroy mark it cancelled from the main
	 * thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
	 * Creates a PlaylistManager IntentService.
	 */
	public Audio504144_PlaylistManager() {
		super("Audio504144_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

    static public String getActionPrefix() {
        return "com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.";
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN if none was ever written. valueOf
     * throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
     * age.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.LOAD", null,
                context, Audio504144_PlaylistManager.class);
        intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to exist before onHandleIntent
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// IntentService can deliver a null intent; nothing is done then.
		if (workIntent==null) return;

		final String action = workIntent.getAction();
 		if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is set before the filename is checked, so a missing name moves the status
			// from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
			// Without the extra, a file older than one day counts as stale.
			long maxAgeMillis = workIntent.getLongExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Try to load the playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the result, so a playlist that was already read is
            // still thrown away after a CANCEL.
            if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is updated before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;

                    intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
                    intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(intent);
                }
                return;
			} else {
				Intent intent = new Intent();
				intent.setAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// The status left by loadPlaylist tells receivers why loading failed, for example
				// STALE, NOT_FOUND or ERROR_LOADING.
				intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.STATUS", status.name());
				intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(intent);
				return;
			}
		}

		else if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist. Without one
			// it ends in ERROR_EXPANDING with neither a filename nor an id.
			Playlist plist = Audio504144_PlaylistManager.getCurrentPlaylist();
			if (plist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = plist.id;
			// Each of the four ids defaults to 0 and must name a string-array resource for
			// getStringArray below to succeed.
			int setUrlsResId = workIntent.getIntExtra(
					"com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			int setTitlesResId = workIntent.getIntExtra(
					"com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int setDescriptionsResId = workIntent.getIntExtra(
					"com.evdenix.lagublackpinkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int setTrackTypesResId = workIntent.getIntExtra(
					"com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = workIntent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
			boolean doSaveAfterExpanding = false;

			// An empty filename turns off the chained save. A null one does not, and savePlaylist
			// then rejects it with ERROR_SAVING.
			if (!"".equals(saveFilename))
				doSaveAfterExpanding =
					workIntent.getBooleanExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
                return;
            } else {
				// Try to expand the current playlist
				Resources resources = this.getResources();
				if (resources != null) {
					// The new playlist gets its id, name and metadata from the current one, and
					// its tracks from the four resource arrays passed to addTracks.
					expander = new Playlist.PlaylistBuilder(plist.id, plist.name);
					if (expander != null) {
						String[] setUrls = resources.getStringArray(setUrlsResId);
						String[] setTitles = resources.getStringArray(setTitlesResId);
						String[] setDescriptions = resources.getStringArray(setDescriptionsResId);
						String[] setTrackTypes = resources.getStringArray(setTrackTypesResId);

						expander.description = plist.description;
						expander.imageUrl = plist.imageUrl;
						expander.author = plist.author;
						expander.link = plist.link;
						expander.folder = plist.folder;
						expander.baseUrl = plist.baseUrl;

						newPlaylist = expander
								.addTracks(setUrls, setTitles, setDescriptions, setTrackTypes)
								.build();
					}
				}
			}
			// A cancel that lands during build is reported as CANCELLED_EXPANDING even when build
			// returned a playlist.
			if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast goes out and before the static
				// field is replaced.
				AudioService.notifyPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent intent = new Intent();
					intent.setAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;

					intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

					broadcastManager.sendBroadcast(intent);
				}
				// The save runs on this same worker thread after the EXPANDED broadcast and moves
				// the status through SAVING to SAVED or ERROR_SAVING.
				if (doSaveAfterExpanding)
					savePlaylist(newPlaylist, saveFilename);
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}

		else if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistFilename = workIntent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current. A null playlist or a null or empty filename ends
			// in ERROR_SAVING.
			savePlaylist(Audio504144_PlaylistManager.getCurrentPlaylist(), playlistFilename);
			return;
        }

        else if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.CANCEL".equals(action)) {
            // Not actually used in this method, see onStartCommand.
        }
	}

	@Override
	public void onDestroy() {
        // A load or save still running is marked cancelled, except while the status is SAVING, so
        // a save in progress is not touched here.
        if (status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.isLoading() || fileStore.isSaving()))
            fileStore.state = Playlist.PlaylistFile.State.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isActive()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file loads, is fresh enough and is read. Otherwise it
     * returns null and the status says why, except after a cancel, where the caller sets it.
     * Example: a max age of one day (86,400,000 ms) and a file modified 90,000,000 ms before the
     * start gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        long fileAge = 0;
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                long startMillis = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled read returns null and leaves the status to the caller; a failed one
                // sets ERROR_LOADING.
                if (fileStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileStore.isCancelled() || fileStore.isFailed()) return null;

                // The age is measured from before the load began. A negative age, meaning a
                // modification time in the future, also counts as stale when a max age is set.
                fileAge = startMillis - fileStore.lastModified;
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = fileStore.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException eio) {
                eio.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing fileStore lets CANCEL reach the save, while onDestroy leaves it alone because
        // the status is SAVING.
        fileStore = new Playlist.PlaylistFile(playlist);
        if (fileStore != null) {
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add data about the file we saved so other components don't have to poll this IntentService
                intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(intent);
            } catch (IOException eio) {
                eio.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

        return;
    }

    /**
     * commit writes synchronously on the worker thread, so a static getStatus call from another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is always included and is never null, because the constructor starts it at UNKNOWN.
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This runs on the main thread even while onHandleIntent is busy on the worker, so CANCEL
     * takes effect without waiting in the queue. The CANCEL intent still goes to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.fileStore != null)
                    this.fileStore.state = Playlist.PlaylistFile.State.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // Stopping leads to onDestroy, which checks the file store and builder again.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

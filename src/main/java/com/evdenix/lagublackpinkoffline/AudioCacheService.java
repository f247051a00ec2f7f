/*
 * Keeps one in-memory map of cached audio items for a "current" cache file and coordinates four
 * worker services (loader, saver, file downloader, updater) through in-process local broadcasts.
 * Requests arrive either as start intents in onStartCommand or as direct calls through the bound
 * binder. The service starts a worker with an intent, and one of the four inner receivers handles
 * the worker's result broadcast, updates shared state and re-broadcasts the service's own ACTION_*
 * events. The static cacheRegistry passes maps between steps by file tag. changedAt, savedAt and
 * savingStartedAt decide whether a save is due, and pendingDownloads with activeDownloads decide
 * when the foreground notification is dropped. onCreate must register the receivers before any
 * worker result can be handled, and downloads are tagged with currentFileName, so selectFile
 * normally runs before download.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as both a started and a bound service. onStartCommand handles command intents, onBind
 * hands out a ServiceBinder wrapping this instance, and all worker results come back to the inner
 * receivers on the main thread.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Static, so maps registered here outlive any single service instance and stay reachable by
     * tag from other code in the process. Stays null until the first putCache with a non-empty
     * tag. A ConcurrentHashMap rejects null keys and values, which is why putCache turns a null
     * map into a remove instead of a put.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Tag of the cache file the current map belongs to. It stays empty until the first selectFile
     * or LOADED, and while it is empty, saves that fall back to it do nothing because startSaving
     * ignores empty tags.
     */
    private String currentFileName = "";
    /**
     * A tag whose load is held back until the running save ends. Each saver result clears it after
     * calling loadCache with it, and loadCache and the LOADED handler also clear it when they
     * handle that tag.
     */
    private String nextFileName = "";
    /**
     * changedAt is stamped by every item status change and by every finished load or merge.
     * savedAt only moves when a save is confirmed. For example, changedAt 5000 with savedAt 4000
     * means an unsaved change exists.
     */
    private long changedAt;
    private long savedAt;
    /** When the running save started; a confirmed save is as new as its start. */
    private long savingStartedAt;
    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so only
     * receivers in this process see them.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Used to create the channel and to post progress updates under the same id that
     * startForeground uses, so updates replace the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight. It is created lazily by addPending and set back to null
     * whenever the last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads started by download(). Each counted DOWNLOADED, CANCELLED or ERROR
     * lowers it, and reaching zero (clamped so it never stays negative) saves if needed and leaves
     * the foreground.
     */
    private int activeDownloads;

    /**
     * Ignores a null or empty tag. It creates the registry on first use, registers a non-null map
     * under the tag (replacing any earlier one) and removes the entry when the map is null.
     */
    public static void putCache(String fileTag, AudioCacheMap cache) {
        if (fileTag == null || fileTag.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;
        if (cache != null)
            cacheRegistry.put(fileTag, cache);
        else
            cacheRegistry.remove(fileTag);
    }

    /**
     * Returns null for an empty tag, before the registry exists, or when nothing is registered
     * under the tag. setCurrent and the LOADED handler treat null as "not loaded yet".
     */
    public static AudioCacheMap getCache(String fileTag) {
        if (fileTag == null || fileTag.length() <= 0)
            return null;
        if (cacheRegistry == null)
            return null;

        return cacheRegistry.get(fileTag);
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save. Called when the last counted download finishes and from onDestroy.
     */
    private void saveIfChanged() {
        if (!isChangedSinceSave())
            return;
        startSaving(currentFileName, cache);
    }

    /**
     * Stores a "notfound_" + tag flag in the private "AudioCacheService" preferences. apply()
     * writes it asynchronously, but later reads in this process already see it.
     * getCachedFileNotFound reads the flag, and loadAndMerge then skips that tag. Nothing in this
     * class clears the flag.
     */
    private static void markNotFound(Context context, String fileTag) {
        if (fileTag == null || fileTag.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + fileTag, true);
        editor.apply();
    }

    public AudioCacheService() {
        super();
    }

    /**
     * Rejects an empty tag or a null map. It also returns when the same tag is already being
     * saved, so repeated requests start one save. A request for a different tag starts a second
     * saver and overwrites savingFileName, and from then on the saver receiver ignores results for
     * the earlier tag.
     */
    private void startSaving(String fileTag, AudioCacheMap cache) {
        if (fileTag == null || fileTag.length() <= 0 || cache == null)
            return;
        if (fileTag.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so the saver can find it under the tag
        // carried in EXTRA_FILE_NAME.
        AudioCacheService.putCache(fileTag, cache);
        intent.putExtra(EXTRA_FILE_NAME, fileTag);
        savingFileName = fileTag;
        // Taken before the saver starts. A status change during the save then gets a later
        // changedAt than the savedAt that the SAVED handler copies from here.
        savingStartedAt = System.currentTimeMillis();
        // On Android O and later, a service started this way must call startForeground soon after
        // starting, so the saver can run while the app is in the background.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes ident the current cache file. With no map registered for it, a fresh map (with
     * copyFromOld, the current map) is registered and a load from file is started. The loader's
     * LOADED broadcast then calls back here and finds the registered map. With copyFromOld set, the
     * entries of the previous in-memory map are merged into the found map before it replaces it.
     */
    private void setCurrent(String ident, boolean copyFromOld) {
        AudioCacheMap cache = getCache(ident);
        if (cache == null) {
            // On the first selection the entries gathered so far stay, and the load merges them.
            if (!copyFromOld || this.cache == null)
                this.cache = new AudioCacheMap(mapListener);
            // Reattached so status changes in this map stamp changedAt and are broadcast. A map
            // created here has no callback until this line.
            this.cache.mapCallback = mapCallback;
            // Registered before the load starts, so the LOADED handler's setCurrent call finds a
            // map under ident through getCache and takes the else branch.
            AudioCacheService.putCache(ident, this.cache);
            loadCache(ident);
        } else {
            // Maps in the static registry can come from an earlier service instance whose
            // onDestroy cleared these listeners, so both are set again before the map becomes
            // current.
            cache.mapListener = mapListener;
            cache.mapCallback = mapCallback;
            if (copyFromOld) {
                if (this.cache != null && cache != this.cache)
                    cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // Set last, and the LOADED handler compares the tag against it. The loader's result
        // arrives later through a posted broadcast, so it is always compared with the new name.
        currentFileName = ident;
    }

    /**
     * A strict comparison, so a change stamped in the same millisecond as the save start counts as
     * saved. For example, changedAt 1000 with savedAt 1000 gives false.
     */
    private boolean isChangedSinceSave() {
        if (changedAt > savedAt)
            return true;
        else
            return false;
    }

    /**
     * Builds one builder lazily and reuses it, so content text and progress set by one call stay
     * until the next call overwrites them. download() resets the text to empty. The "audio_cache"
     * id matches the channel created in onCreate, and setOnlyAlertOnce keeps repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever the tag. A SAVE_CACHE intent naming another tag
     * therefore writes the current map under that tag.
     */
    private void saveCache(String fileTag) {
        startSaving(fileTag, cache);
    }

    /**
     * Every map this service creates or adopts gets this listener. It turns a map's own
     * file-deletion result into a DELETED broadcast on success or an ERROR broadcast with a
     * formatted message on failure.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener (declared above) is already set when
     * this map is built. mapCallback is declared below and is still null here, which is why
     * onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Each status change in the current map stamps changedAt, so the next saveIfChanged writes the
     * map. It broadcasts STATUS_CHANGE with the enum name and the key, then forwards the change to
     * listener when one is set.
     */
    private StatusListener mapCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Because the set cannot hold duplicates, adding a key that is already pending changes
     * nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind and carries this instance to the client.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager has to be ready before any receiver is registered below or any
        // broadcast is sent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. On older versions the channel id given
        // to the builder is ignored, and no channel is created. The channel is low importance,
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one of its own, so status
        // changes never land in the shared EMPTY map.
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(mapListener);
        }
        this.cache.mapCallback = mapCallback;

        // Each receiver is created and registered at most once per instance. onDestroy unregisters
        // it and sets it back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starting with an empty name means no save counts as running, so the first
                // startSaving for any tag goes ahead.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Each command runs synchronously on the main thread. Returning START_NOT_STICKY means the
     * system will not recreate the service with a null intent after killing it. An action matching
     * none of the branches is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do besides keeping the service started
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
            // A missing or empty tag falls back to the current file. If both are empty,
            // startSaving receives an empty tag and returns without saving.
            if ((fileTag == null || fileTag.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileTag = currentFileName;
            // The default false makes the save unconditional. With true, the save only runs when
            // isChangedSinceSave reports a change newer than the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged) {
                if (isChangedSinceSave())
                    saveCache(fileTag);
            } else
                saveCache(fileTag);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
            // Uses the same fallback as SAVE_CACHE. loadCache then skips a tag that is already
            // loading.
            if ((fileTag == null || fileTag.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileTag = currentFileName;
            loadCache(fileTag);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Read as a PendingIntent and passed on unchanged, so it can be fired when the
            // downloaded file is ready.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped. Success or failure shows up only as the DELETED or
            // ERROR broadcast.
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late worker result reaches this instance while
        // it is being torn down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cache is set to null, because saveIfChanged passes the cache field to
        // startSaving. The map stays in the static registry for the saver.
        saveIfChanged();
        // Clears both listeners. Both point back into this instance, and the map can live on in
        // the static registry after the service is gone.
        if (this.cache != null) {
            this.cache.mapCallback = null;
            this.cache.mapListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

    /**
     * ident must be non-null. Selecting the current file does nothing. With no current file yet,
     * the map gathered so far is kept and merged into the loaded one. Otherwise the old map is
     * registered and saved under the old tag, then a fresh map is used. For example, with current
     * "a" and a selection of "b", the saver starts for "a", getCache("b") is null, a new map is
     * created and the loader starts for "b".
     */
    public final void selectFile(String ident) {
        if (ident.length() <= 0)
            return;
        if (this.cache != null) {
            if (ident.equals(this.currentFileName))
                return;
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                setCurrent(ident, true);
                return;
            }
            putCache(currentFileName, this.cache);
            saveCache(this.currentFileName);
        }
        setCurrent(ident, false);
    }

    /**
     * Tag of the save whose result is expected, or empty when none. The saver receiver drops
     * results carrying any other tag.
     */
    private String savingFileName;
    /**
     * Tag of the load whose result is expected, or empty when none. loadCache uses it to skip
     * repeats, and the CANCELLED, FILE_NOT_FOUND and ERROR handlers drop results carrying any
     * other tag.
     */
    private String loadingFileName;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;

    /**
     * Accepts a null key and returns false for it, so download() can call this before its own null
     * check.
     */
    boolean isDownloading(String key) {
        return (this.pendingDownloads != null) && (key != null) && this.pendingDownloads.contains(key);
    }

    /**
     * Requests for a key already in pendingDownloads return true without starting a second
     * download. Each started download holds the service in the foreground with the shared progress
     * notification, and activeDownloads counts them until DOWNLOADED, CANCELLED or ERROR arrives.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a running download reports success without touching the counter
        // or the notification.
        if (isDownloading(url))
            return true;
        AudioCacheMap cache = this.cache;
        if (cache == null || url == null || url.length() <= 0)
            return false;
        // With overwrite off, an entry whose file still exists on disk is reported as
        // ALREADY_IN_CACHE and marked READY. An entry whose file has vanished falls through and is
        // downloaded again.
        if (!overwrite && (cache.hasFile(url))) {
            String path = cache.getPath(url);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(url, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, url);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }
        // Checked after the existing-file case, so files already on disk are still reported when
        // keeping files is turned off. Only new downloads are refused.
        if (!CachePrefs.isKeepCached())
            return false;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted before startForeground, so the matching result broadcast finds a non-zero count
        // to lower.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        File cacheDir = new File(cache.getDirectory());
        // The result is ignored. It is false when the directory already exists, which is the usual
        // case.
        cacheDir.mkdirs();
        String name = cache.createFileName(url);
        // The new name is stored before getPath is read on the next lines, so the destination path
        // uses it.
        cache.setFileName(url, name);
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, url);
        i.putExtra(EXTRA_TO_PATH, cache.getPath(url));
        i.putExtra("com.evdenix.lagublackpinkoffline.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current file. When results arrive after a selectFile, the
        // receivers use this tag to tell downloads for the current map from those for another
        // file.
        i.putExtra("com.evdenix.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        i.putExtra("com.evdenix.lagublackpinkoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        i.putExtra(EXTRA_OVERWRITE, overwrite);
        // The downloader is told that text/html responses are not acceptable for an audio file.
        ArrayList<String> excludeMimeTypes = new ArrayList<>();
        excludeMimeTypes.add("text/html");
        i.putStringArrayListExtra("com.evdenix.lagublackpinkoffline.extra.UNACCEPTABLE_MIME_TYPES", excludeMimeTypes);
        startService(i);
        // Marked pending only after the downloader has been started, so a second request for this
        // URL then returns early at the top.
        addPending(url);
        return true;
    }

    /**
     * Plain queueing: an existing file is not overwritten, no autoplay is done and no intent is
     * fired when the file is ready.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only items still QUEUED or DOWNLOADING can be cancelled. The service sends a CANCEL request
     * to the downloader and changes no state itself. Status, pending set and counter change when
     * the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String key) {
        AudioCacheMap cache = this.cache;
        if (cache == null || key == null || key.length() <= 0)
            return;
        CacheItem.CacheState status = cache.getStatus(key);
        if ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING))
            return;
        Intent intent = new Intent("com.evdenix.lagublackpinkoffline.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra("com.evdenix.lagublackpinkoffline.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.evdenix.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Like the accessors below, it falls back to a neutral value when no map exists (after
     * onDestroy): false, "", CacheItem.empty(), or no action.
     */
    public final boolean hasCachedFile(String key) {
        if (this.cache == null)
            return false;
        return this.cache.hasFile(key);
    }

    public final String getPath(String key) {
        if (this.cache == null)
            return "";
        return this.cache.getPath(key);
    }

    public final boolean isCached(String key) {
        if (this.cache == null)
            return false;
        return this.cache.contains(key);
    }

    public final CacheItem getItem(String key) {
        if (this.cache == null)
            return CacheItem.empty();
        return this.cache.getItem(key);
    }

    public final void setProgress(String key, int progress) {
        if (this.cache == null)
            return;
        this.cache.setProgress(key, progress);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (this.cache == null)
            return;
        this.cache.setDownloaded(key, downloaded);
    }

    /**
     * Returns false when there is no map or key, keeping files is off, or the map has no file for
     * the key. Returns true when nothing needs deleting or when a deletion has started. An empty
     * path counts as done without changing the item. A path whose file is already gone is reset to
     * not downloaded and READY immediately, with no broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        AudioCacheMap cache = this.cache;
        if (cache == null || key == null || key.length() <= 0)
            return false;
        if (!CachePrefs.isKeepCached())
            return false;
        if (!cache.hasFile(key))
            return false;

        String path = cache.getPath(key);
        if (path == null || path.length() <= 0)
            return true;
        File file = new File(path);

        if (!file.exists()) {
            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);
            return true;
        }

        // The callback captures this method's local map, path and key, so it updates the map that
        // was current when the delete began, even if selectFile has switched maps since.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onComplete(boolean result) {
                if (result) {
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastDeleted(key, path);
                } else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        });
        // The file is deleted off the calling thread. The result comes back to onComplete, and
        // only then do the item and the DELETED or ERROR broadcast follow.
        task.execute(path);

        return true;
    }

    /**
     * Skips an empty tag and a tag that is already loading. The LOADED, CANCELLED, FILE_NOT_FOUND
     * and ERROR handlers clear loadingFileName. Loading the held-back nextFileName here also
     * clears it.
     */
    void loadCache(String fileTag) {
        if (fileTag == null || fileTag.length() <= 0)
            return;
        if (fileTag.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILE_NAME, fileTag);
        loadingFileName = fileTag;
        startService(intent);
        if (fileTag.equals(nextFileName))
            nextFileName = "";
    }

    /**
     * fileTag must be non-null. Tags flagged as not found and the current tag are skipped. These
     * loads do not set loadingFileName, so several merges can run at once. The LOADED handler with
     * EXTRA_MERGE_AND_DELETE then folds the result into the current map.
     */
    public final void loadAndMerge(String fileTag) {
        if (fileTag.length() <= 0)
            return;
        if (getCachedFileNotFound(fileTag))
            return;
        if (fileTag.equals(currentFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILE_NAME, fileTag);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * False for an empty tag or when the flag was never written. Only markNotFound sets it to
     * true.
     */
    private boolean getCachedFileNotFound(String fileTag) {
        if (fileTag == null || fileTag.length() <= 0)
            return false;

        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return false;

        return prefs.getBoolean("notfound_" + fileTag, false);
    }

    /**
     * Carries no message and an empty EXTRA_FILE, unlike broadcastErrorMessage. Receivers of
     * ACTION_ERROR get either shape.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load by its file tag in EXTRA_FILE_NAME, not by item key.
     */
    void broadcastCancelled(String fileTag) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileTag);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fileTag, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fileTag);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These broadcasts carry CATEGORY_DEFAULT. An intent filter only matches an intent whose
     * categories it all lists, so receivers of these actions must add that category.
     */
    void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with the merged tag after a merge as well as after a normal load, so listeners cannot
     * tell the two apart from this broadcast alone.
     */
    void broadcastLoaded(String fileTag) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileTag);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Goes through the map, so the change also reaches mapCallback, stamps changedAt and
     * broadcasts STATUS_CHANGE.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (this.cache == null)
            return;
        this.cache.setStatus(key, status);
    }

    /**
     * Handles the saver's results. Each branch drops a result for any tag other than
     * savingFileName. Every accepted branch ends the same way: it clears savingFileName and, if a
     * load was held back in nextFileName, starts it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheService parent = AudioCacheService.this;

            String action = intent.getAction();
            if ("com.evdenix.lagublackpinkoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
                if (fileTag == null || !fileTag.equals(parent.savingFileName))
                    return;
                // savedAt is stamped only on confirmation, so a failed or cancelled save leaves
                // the map counted as changed. It takes the save's start, so a change made while
                // the save ran still counts as unsaved.
                parent.savedAt = parent.savingStartedAt;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILE_NAME, fileTag);
                parent.broadcastManager.sendBroadcast(broadcastIntent);
                // Cleared so the next startSaving for this tag is not blocked as a save already
                // running.
                parent.savingFileName = "";
                if (parent.nextFileName != null && parent.nextFileName.length() > 0) {
                    // loadCache already empties nextFileName when the tag matches it. The next
                    // line also covers the case where loadCache skipped because that tag was
                    // already loading.
                    parent.loadCache(nextFileName);
                    parent.nextFileName = "";
                }
            } else if ("com.evdenix.lagublackpinkoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
                if (fileTag == null || !fileTag.equals(parent.savingFileName))
                    return;
                parent.broadcastCancelled(fileTag);
                parent.savingFileName = "";
                if (parent.nextFileName != null && parent.nextFileName.length() > 0) {
                    parent.loadCache(nextFileName);
                    parent.nextFileName = "";
                }
            } else if ("com.evdenix.lagublackpinkoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
                if (fileTag == null || !fileTag.equals(parent.savingFileName))
                    return;
                parent.broadcastError();
                parent.savingFileName = "";
                if (parent.nextFileName != null && parent.nextFileName.length() > 0) {
                    parent.loadCache(nextFileName);
                    parent.nextFileName = "";
                }
            }
        }
    }

    /**
     * Handles the loader's results. A normal load becomes the current map only if its tag is still
     * current. A merge load (EXTRA_MERGE_AND_DELETE) folds another file's map into the current one
     * and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheService parent = AudioCacheService.this;

            String action = intent.getAction();
            if ("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
                if (fileTag == null || fileTag.length() <= 0)
                    return;
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    // merge the loaded cache into the current one, then drop its file
                    if (!fileTag.equals(parent.currentFileName)) {
                        // The merge needs a map registered under the merged tag. Without one, the
                        // result is dropped and the file is not deleted.
                        AudioCacheMap cache = getCache(fileTag);
                        if (cache != null) {
                            cache.mapListener = mapListener;
                            cache.mapCallback = mapCallback;
                            // The current entries are merged into the loaded map, which then
                            // replaces the current map and is registered under the current tag. It
                            // is not kept under the merged tag.
                            if (cache != parent.cache && parent.cache != null)
                                cache.mergeFrom(parent.cache);
                            parent.cache = cache;

                            AudioCacheService.putCache(parent.currentFileName, parent.cache);

                            // getFileStreamPath resolves the tag to a file in the app's private
                            // files directory. The deletion result is ignored.
                            File f = getFileStreamPath(fileTag);
                            String path = f.getAbsolutePath();

                            if (f.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean result) {
                                    }
                                });
                                task.execute(path);
                            }

                            // The flag and the removed registry entry make later loadAndMerge
                            // calls skip this tag, since its data now lives in the current map.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileTag);
                            if (cacheRegistry != null)
                                cacheRegistry.remove(fileTag);

                            // Stamped so the merged map counts as unsaved and is written by the
                            // next saveIfChanged.
                            parent.changedAt = System.currentTimeMillis();
                            broadcastLoaded(fileTag);
                        }
                    }
                    return;
                }

                // A load for a tag that is no longer current is dropped. loadingFileName is
                // cleared only when it still names this tag, so a newer load's marker survives.
                if (!fileTag.equals(parent.currentFileName)) {
                    if (fileTag.equals(parent.loadingFileName))
                        parent.loadingFileName = "";
                    return;
                }
                // Finds the map registered for this tag and merges the previous current map into
                // it when they are different objects. When the loader filled the very map that
                // setCurrent registered, nothing is merged.
                setCurrent(fileTag, true);
                if (fileTag.equals(parent.nextFileName))
                    parent.nextFileName = "";

                parent.changedAt = System.currentTimeMillis();
                broadcastLoaded(fileTag);
                parent.loadingFileName = "";
            } else if ("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
                if (fileTag == null || !fileTag.equals(parent.loadingFileName))
                    return;
                parent.broadcastCancelled(fileTag);
                parent.loadingFileName = "";
            } else if ("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileTag);
                    return;
                }
                if (fileTag == null || !fileTag.equals(parent.loadingFileName))
                    return;
                parent.broadcastError();
                parent.loadingFileName = "";
            } else if ("com.evdenix.lagublackpinkoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileTag = intent.getStringExtra(EXTRA_FILE_NAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge sets no flag, so a later loadAndMerge for the same tag tries
                // again.
                if (merge)
                    return;
                if (fileTag == null || !fileTag.equals(parent.loadingFileName))
                    return;
                parent.broadcastError();
                parent.loadingFileName = "";
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished for another cache file.
     * FileDownloaderReceiver forwards those downloads to the updater as SET_DOWNLOADED requests.
     * Only downloads still pending are counted off. Others just get the DOWNLOADED broadcast (on
     * SAVED) or are ignored (CANCELLED, ERROR).
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheService parent = AudioCacheService.this;

            String action = intent.getAction();
            if ("com.evdenix.lagublackpinkoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    // PendingIntent.send throws CanceledException when the intent was cancelled by
                    // its creator. That is ignored here, and the download is still reported.
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }
                if (!isDownloading(key)) {
                    broadcastDownloaded(key, path);
                    return;
                }
                if (parent.pendingDownloads != null) {
                    parent.pendingDownloads.remove(key);
                    if (parent.pendingDownloads.isEmpty())
                        parent.pendingDownloads = null;
                }
                broadcastDownloaded(key, path);
                parent.activeDownloads--;
                // The count can reach zero or below while downloads untracked by download()
                // finish, so it is reset to zero. The map is saved if changed before the
                // foreground notification is removed.
                if (parent.activeDownloads <= 0) {
                    parent.activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.evdenix.lagublackpinkoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (!isDownloading(key))
                    return;
                if (parent.pendingDownloads != null) {
                    parent.pendingDownloads.remove(key);
                    if (parent.pendingDownloads.isEmpty())
                        parent.pendingDownloads = null;
                }
                parent.activeDownloads--;
                if (parent.activeDownloads <= 0) {
                    parent.activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.evdenix.lagublackpinkoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (!isDownloading(key))
                    return;
                if (parent.pendingDownloads != null) {
                    parent.pendingDownloads.remove(key);
                    if (parent.pendingDownloads.isEmpty())
                        parent.pendingDownloads = null;
                }
                parent.activeDownloads--;
                if (parent.activeDownloads <= 0) {
                    parent.activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles the file downloader's results. isCurrent means the download was tagged with the
     * current file. Other downloads are still applied when the current map holds their URL. The
     * branches are separate ifs, but each action string matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheService parent = AudioCacheService.this;
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (audioCacheFileName != null && audioCacheFileName.equals(parent.currentFileName));

            if ("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url == null || url.length() <= 0)
                    return;
                // An event for another cache file whose URL the current map does not hold is
                // dropped here, so no status is set for it.
                if (!isCurrent && !parent.cache.contains(url))
                    return;
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                parent.cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                // Marking the URL pending here means its later result is counted off even when the
                // download was not started through download().
                parent.addPending(url);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, url);
                broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                parent.broadcastManager.sendBroadcast(broadcastIntent);
            }

            if ("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url == null || url.length() <= 0)
                    return;
                boolean wasPending = false;
                // A download tagged with another file whose URL the current map also holds goes
                // through both this block and the updater block below. For example, a URL shared
                // by files "a" and "b" finishing after a switch to "b" is marked in the current
                // map and also sent to the updater for "a".
                if (isCurrent || parent.cache.contains(url)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    parent.cache.setDownloaded(url, true);
                    parent.cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // A current-file download counts against activeDownloads even when its URL is
                    // no longer in the pending set.
                    wasPending = isCurrent || isDownloading(url);
                    if (parent.pendingDownloads != null) {
                        parent.pendingDownloads.remove(url);
                        if (parent.pendingDownloads.isEmpty())
                            parent.pendingDownloads = null;
                    }
                    broadcastDownloaded(url, path);
                    if (wasPending) {
                        parent.activeDownloads--;
                        if (parent.activeDownloads <= 0) {
                            parent.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // a download for another cache file is recorded in that file
                if (!isCurrent) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (audioCacheFileName == null
                            || audioCacheFileName.isEmpty()
                            || url == null
                            || url.isEmpty()
                            || path == null
                            || path.isEmpty())
                        return;
                    Intent i = new Intent("com.evdenix.lagublackpinkoffline.AudioCacheUpdater.action.SET_DOWNLOADED"
                            , null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        i.putExtras(intent.getExtras());
                    i.putExtra("com.evdenix.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                    i.putExtra("com.evdenix.lagublackpinkoffline.extra.KEY", url);
                    i.putExtra("com.evdenix.lagublackpinkoffline.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                }
            }

            // Only updates the shared notification and changes no item state. The status stays
            // DOWNLOADING until DOWNLOADED, CANCELLED or ERROR arrives.
            if ("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url == null || url.length() <= 0)
                    return;
                if (!isCurrent && !parent.cache.contains(url))
                    return;
                long progressBytes = intent.getLongExtra("com.evdenix.lagublackpinkoffline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.evdenix.lagublackpinkoffline.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                String filename = "";
                if (path != null) {
                    // Shows only the file name and falls back to a backslash separator. For
                    // example, "/data/files/cache/song.mp3" shows "song.mp3", and a path with no
                    // separator is shown whole.
                    int sep = path.lastIndexOf('/');
                    if (sep < 0)
                        sep = path.lastIndexOf('\\');
                    if (sep >= 0)
                        filename = path.substring(sep + 1);
                    else
                        filename = path;
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Posted under the same id as startForeground, so it replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0 || (!isCurrent && !parent.cache.contains(key)))
                    return;
                // The status is set to CANCELLED for any URL the current map holds. The pending
                // set and counter change only for current-file downloads or URLs still pending.
                parent.cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                if (!isCurrent && !isDownloading(key))
                    return;
                if (parent.pendingDownloads != null) {
                    parent.pendingDownloads.remove(key);
                    if (parent.pendingDownloads.isEmpty())
                        parent.pendingDownloads = null;
                }
                parent.activeDownloads--;
                if (parent.activeDownloads <= 0) {
                    parent.activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }

            if ("com.evdenix.lagublackpinkoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url == null || url.length() <= 0 || (!isCurrent && !parent.cache.contains(url)))
                    return;
                // The item is marked ERROR first, then a message broadcast is sent when the
                // downloader supplied one, and a bare error broadcast otherwise.
                parent.cache.setStatus(url, CacheItem.CacheState.ERROR);
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null && error.length() > 0) {
                    Intent i = new Intent();
                    i.setAction(ACTION_ERROR);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_ERROR_MESSAGE, error);
                    i.putExtra(EXTRA_FILE, url);
                    parent.broadcastManager.sendBroadcast(i);
                } else
                    parent.broadcastError();
                // Like CANCELLED, a download tagged with another file and no longer pending is not
                // counted off.
                if (!isCurrent && !isDownloading(url))
                    return;
                if (parent.pendingDownloads != null) {
                    parent.pendingDownloads.remove(url);
                    if (parent.pendingDownloads.isEmpty())
                        parent.pendingDownloads = null;
                }
                parent.activeDownloads--;
                if (parent.activeDownloads <= 0) {
                    parent.activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    private static final String PACKAGE_NAME = "com.evdenix.lagublackpinkoffline";
    /**
     * Command actions that onStartCommand handles. SET_ITEM is accepted but does nothing.
     */
    public static final String ACTION_START = PACKAGE_NAME + ".AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = PACKAGE_NAME + ".AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = PACKAGE_NAME + ".AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";

    /**
     * Broadcast actions this service sends through the local broadcast manager.
     */
    public static final String ACTION_SAVED = PACKAGE_NAME + ".AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = PACKAGE_NAME + ".AudioCache.broadcast.LOADED";
    public static final String ACTION_DOWNLOADED = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_ALREADY_IN_CACHE = PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = PACKAGE_NAME + ".AudioCache.broadcast.DELETED";
    public static final String ACTION_STATUS_CHANGE = PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_CANCELLED = PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = PACKAGE_NAME + ".AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared by the commands, by this service's broadcasts and by the intents sent to
     * the worker services.
     */
    public static final String EXTRA_FILE_NAME = PACKAGE_NAME + ".extra.FILENAME";
    public static final String EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + ".extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";
    public static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
    public static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

}

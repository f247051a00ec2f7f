/*
 * Shows one playlist of audio tracks in a RecyclerView with a play/pause/seek control bar.
 * Playback runs in an AudioService and downloads in an AudioCacheService, both bound in onStart
 * and released in onStop; they report back through local broadcasts handled by the four inner
 * receivers. The playlist is either built directly from resource arrays or, when expandable,
 * loaded and expanded by Audio504144_PlaylistManager, whose broadcasts replace the playlist field
 * and pass it to the service through syncServicePlaylist. Shuffle and repeat modes live in shared
 * preferences and are reapplied to every new playlist. Once both services are connected,
 * CacheSyncTask reconciles each track's cache record in the background.
 */
package com.evdenix.lagublackpinkoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces route control-bar button clicks to onClick, row taps to
 * onItemClick and row context menus to onCreateItemMenu. All screen state sits in fields shared by
 * the receivers, the service connections, the background sync task and the dialog callbacks, and
 * all of these except the sync task's doInBackground run on the main thread.
 */
public class Audio504144 extends AndromoActivity implements View.OnClickListener,
        ItemClickListener, AudioListAdapter.ItemMenuListener {
    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DELETED and LOADED broadcasts.
     * The intent is never read, so any of the three makes every row rebind, not just the row that
     * changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the tracks' download states.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is attached only by refreshAdapter. For an expandable playlist that
            // waits for the manager's broadcast, so a cache broadcast can arrive while the adapter
            // is still null.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the control bar: playback state, seek position,
     * now-playing text and error messages. The filter is built in onStart and also lists
     * TRACK_CHANGED, which falls through here without any effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts sent while the service plays a different playlist are dropped, so the bar
            // keeps the idle look that updateControls gives it in that case.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evdenix.lagublackpinkoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.STATE");
                intent.getIntExtra("com.evdenix.lagublackpinkoffline.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
                // constant name, so the service's state broadcast has to carry a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop nulls seekBar and only updateControls looks it up again, so the
                        // Stopped case finds it itself before resetting the bar to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();

                        // statusText holds whatever setTrackTitle last displayed. After a stop the
                        // title is blanked, unless it already reads the no-track string, which is
                        // kept.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // The title is taken from the service before any audio plays, and the
                    // play/pause pair switches to pause at once so the user sees the request was
                    // taken.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateControls re-reads duration and position from the service and posts
                        // progressRunnable, which then ticks the bar once a second.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // While paused, the current-time label blinks through blinkTask; the
                        // Stopped, Preparing and Playing branches all end the blink through
                        // stopBlink.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change, every row rebinds so the list's playing/paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evdenix.lagublackpinkoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied to the bar as given. It shares units with the bar's
                    // max, which updateControls sets from getDuration, and TimeFormat.format turns
                    // it into the label text.
                    int position = intent.getIntExtra("com.evdenix.lagublackpinkoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.evdenix.lagublackpinkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.NOW_PLAYING_TEXT");
                // This local shadows the statusText field. The field is reached below as
                // Audio504144.this.statusText and is overwritten when setTrackTitle runs at the
                // end of this branch.
                String statusText;
                if (text == null || text.length() == 0) {
                    // A missing or empty now-playing text shows the no-track string instead of a
                    // blank title.
                    statusText = getString(R.string.no_track);
                } else {
                    statusText = text;

                    // Once the service has stopped, clear the text unless "no track" is shown.
                    AudioService service = audioService;
                    if (service != null) {
                        AudioService.PlaybackState state = service.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (Audio504144.this.statusText != null &&
                                    ! Audio504144.this.statusText.equals(getString(R.string.no_track)))
                                statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.evdenix.lagublackpinkoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evdenix.lagublackpinkoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.ERROR_MESSAGE");
                // A null error message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the audio
     * service's playback state, off the main thread. The activity field has to be set before
     * execute, and startCacheSync does that. doInBackground returns Boolean true when it changed
     * any record, and onPostExecute then rebinds the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync right after construction. The background thread reads the playlist
         * and both services through it.
         */
        Audio504144 activity;

        /**
         * Returns false without touching anything until the playlist exists and the cache service
         * is bound. One branch runs with the audio service and one without; only the first sets
         * playback markers.
         */
        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // With keep-cached off, no file ever counts as present below. Every pinned record
                // is then set not downloaded, and every unpinned DOWNLOADED record falls back to
                // NONE.
                boolean fullCacheEnabled = CachePrefs.isKeepCached();
                // With auto-download on, records still in QUEUED state are handed back to
                // queueDownload during the loop.
                boolean downloadQueueEnabled = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean serviceIsThisPlaylist;
                    AudioItem currentTrack;

                    // Rows are marked from the service only when it plays this same playlist.
                    // Otherwise serviceIsThisPlaylist stays false and the marking at the end of
                    // the loop is skipped.
                    if (activity.playlist.isSameAs(activity.audioService.getPlaylist())) {
                        // Rows are marked from the service only when it plays this playlist.
                        // Otherwise currentTrack is AudioItem.empty(), and the match computed from
                        // it is ignored because serviceIsThisPlaylist is false.
                        serviceIsThisPlaylist = true;
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        serviceIsThisPlaylist = false;
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // onStop cancels the task with cancel(true). The check before each item
                        // ends the loop at the next item and returns whatever was changed so far.
                        if (isCancelled()) {
                            return changed;
                        }

                        AudioItem item = activity.playlist.itemAt(i);
                        // Playlist slots holding null are skipped without touching any record.
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.url;
                        boolean currentTrackAtIndex = item.matches(currentTrack);

                        // Only tracks that already have a cache record get the file checks. A
                        // track without one can still be marked by the playback step at the end of
                        // the loop.
                        if (activity.audioCacheService.isCached(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A pinned record stays downloaded only when keep-cached is on, the
                            // record has a non-empty file name and the file at getPath exists;
                            // otherwise setDownloaded(false) is called. For example, with
                            // keep-cached off, every pinned record is demoted on each pass and
                            // changed becomes true.
                            if (cacheItem.pinned) {
                                boolean invalid = true;
                                if (fullCacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getPath(fromUri));
                                    if (file.exists()) {
                                        invalid = false;
                                    }
                                }
                                if (invalid) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                // An unpinned record in DOWNLOADED state is checked the same way.
                                // If the file is present it is set downloaded again, and if not it
                                // drops to NONE. Either way changed is true, so a playlist with
                                // any such track always rebinds after a sync.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (fullCacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getPath(fromUri));
                                        if (file.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (valid) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            if (downloadQueueEnabled && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                // Only downloadable tracks that are not live streams are
                                // re-queued; a live stream's queued record is left as it is.
                                if (item.isDownloadable() && ! item.kind.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                    cacheItem.state == CacheItem.CacheState.STREAMING) {
                                if (! serviceIsThisPlaylist || ! currentTrackAtIndex) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track then gets STREAMING or PLAYING while
                        // playing, or PAUSED while paused. A stopped service leaves the record as
                        // it is, and this step runs even for a track with no record yet.
                        if (serviceIsThisPlaylist && currentTrackAtIndex) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run and playback markers
                    // are left untouched. startCacheSync only starts the task once both services
                    // are bound, so this branch applies when the audio service reference is null
                    // despite that.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            return changed;
                        }

                        AudioItem item = activity.playlist.itemAt(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.url;
                        if (activity.audioCacheService.isCached(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                boolean valid = false;
                                if (fullCacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getPath(fromUri));
                                    if (file.exists()) {
                                        valid = true;
                                    }
                                }
                                if (! valid) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (fullCacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getPath(fromUri));
                                        if (file.exists()) {
                                            valid = true;
                                        }
                                    }
                                    if (valid) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled pass
         * never rebinds the list even if it changed records.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground only ever returns a boolean, so this cast and the unboxing in the
            // test below never see null.
            Boolean valueChanged = (Boolean) result;

            if (! isCancelled()) {
                if (valueChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stays -1 until onCreate fills it from AppNames.getDefaultSource. It picks the name used in
     * the fallback share text when no track text exists.
     */
    int listeningSource = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Handles the playlist manager service's replies to LOAD, EXPAND and SAVE. The playlist itself
     * is not in the intent; it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the bound
                // service holds no playlist, or holds the one this screen showed before. Computed
                // after the swap, isSameAs would compare against the new list instead.
                boolean restartPlayback = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // The saved preference modes are read first and written onto the loaded list, so
                // the stored shuffle and repeat choice overrides whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio504144_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio504144.this.playlist = playlist;

                    Audio504144.this.playlist.repeatMode = repeatMode;
                    Audio504144.this.playlist.shuffleMode = shuffleMode;

                    // The service gets the new list and its current index before refreshAdapter
                    // binds the rows, so the rows draw with the service's current track.
                    syncServicePlaylist(Audio504144.this.playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves straight away. The expand request already asks
                    // the manager to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // syncServicePlaylist returns early when the service holds a different
                    // playlist. restartPlayback is false in that case, so the service keeps the
                    // playlist it is playing.
                    if (restartPlayback) {
                        audioService.setPlaylist(Audio504144.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A service already paused on this playlist makes the current time blink at
                    // once, matching what the Paused broadcast does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built afresh through expandPlaylist,
                // whose reply arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but it neither saves nor calls
                // updateControls. The spinner is hidden even when the manager has no playlist.
                boolean restartPlayback = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio504144_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio504144.this.playlist = playlist;

                    Audio504144.this.playlist.repeatMode = repeatMode;
                    Audio504144.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio504144.this.playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlayback) {
                        audioService.setPlaylist(Audio504144.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.evdenix.lagublackpinkoffline.PlaylistManager.extra.STATUS");
                // The status arrives under the shared PlaylistManager extra key.
                // PlaylistStatus.valueOf throws on any name that is not a constant.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expanding error ends the refresh spinner; loading and saving
                        // errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart so that the set-ringtone service's result and error broadcasts reach
     * this screen. Neither branch changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evdenix.lagublackpinkoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evdenix.lagublackpinkoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. Renaming one drops
     * whatever was saved under the old key when the screen is recreated.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * Dialog ids for showDialog. Showing TRACK_INFO_PROGRESS starts a metadata fetch in
     * onPrepareDialog, and showTrackInfo then removes it and shows TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS = 3;
    /**
     * permissionRequestCode and pendingTrackIndex hold a ringtone request across the asynchronous
     * permission and settings flows. -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The three sound codes serve as context-menu group ids, runtime permission request codes and
     * the type argument of setSoundWithPermission. WRITE_PERMISSION_CODE is only used as the
     * result code of the system write-settings screen.
     */
    private static final int RINGTONE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_CODE = 3;
    private static final int WRITE_PERMISSION_CODE = 50;
    private static boolean defaultFlag = true;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so that mode-change messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors. activeColor tints the transport buttons, the
     * time labels and any mode icon that is on; inactiveColor tints the shuffle and repeat icons
     * when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound follows the audio connection's callbacks. serviceBinding marks a bind that was
     * requested in onStart or playTrackAt and may not have connected yet; onStart checks it to
     * avoid binding twice, and onStop unbinds on it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu entries and their handlers. All start true and nothing
     * in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Last text handed to setTrackTitle, kept across recreation. Callers compare it with the
     * no-track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private boolean blinkVisible = false;

    /**
     * Created on the main thread when the activity is constructed, so posted runnables run on the
     * UI thread. Track-info results reach the dialogs through it, and prepareTrackInfo clears it.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Each receiver is non-null only between onStart and onStop. The null checks there stop a
     * receiver from being registered twice.
     */
    private Audio504144.AudioServiceReceiver audioReceiver;
    private Audio504144.SetRingtoneReceiver ringtoneReceiver;
    private Audio504144.PlaylistManagerReceiver playlistReceiver;
    private Audio504144.AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    /**
     * On connect, refreshes the controls, reconciles the service's playlist with the local one,
     * runs any pending auto-play, updates the mode icons and tries to start the cache sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through service.get(). The cast assumes the bound
            // class is AudioService, which is what onStart binds.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService
                    .PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Use the saved playlist from the media player.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's list without
                // auto-start, so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one. The screen, the adapter and the service then share one current
                    // index and playback state.
                    boolean inProgress = playlist.isSameAs(servicePlaylist);

                    if (inProgress) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra.
                // refreshAdapter consumes it too, so whichever of the two first has both a
                // playlist and a service plays the track and resets it to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update control button states.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // The sync only starts if the cache service has connected as well. Otherwise the cache
            // connection's own call starts it later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };


    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // The shared cache file name is selected before this screen's own cache file is loaded
            // and merged. The sync is started only after both calls, so it sees the merged
            // records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio504144_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackController = null;
        }
    };

    /**
     * The list that is shown and handed to the service. It is null until built or loaded, replaced
     * wholesale by the manager's broadcasts, and swapped for the service's instance when the
     * service already plays the same playlist.
     */
    private Playlist playlist;

    /** Brings the rows' cache states in line once both services are bound. */
    private void startCacheSync() {
        // Both service connections call this, so whichever connects second starts the pass.
        // syncTask is not cleared when the task finishes, so only one pass runs per start; onStop
        // nulls it so the next onStart can run another.
        if (serviceBound && cacheBound && syncTask == null) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, they are saved and restored
     * across recreation, and onPrepareDialog copies them into the dialog's views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The track whose info is being fetched. It is non-null while the progress dialog's task runs,
     * and it is saved so that a recreated screen starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Cancelled from the progress dialog's cancel listener, showTrackInfoPanel and onDestroy.
     */
    MetadataLoadTask pendingTask;
    /**
     * isNewBadHtml compares it with a live stream's url; when they are equal, the stream-info
     * fetch is skipped and empty info is shown. Being volatile, a write from any thread is seen at
     * once by the main thread.
     */
    volatile String lastBadHtml;
    private Audio504144.CacheSyncTask syncTask;

    private CacheListener playbackController;
    /**
     * Each tick from BlinkController flips the current-time view between visible and invisible.
     * blinkVisible starts false, so the first tick hides the time. A Paused state starts the
     * blink, and stopBlink ends it and forces the view visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop and updateControls starts it again. A position of -1
     * shows 0:00 on the label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * normalColor 0xffffffff means the color comes from the theme: the toolbar theme's contrast
     * color becomes activeColor, or activeColor keeps its old value if no toolbar theme is found.
     * Any other value is used as is. inactiveColor is then the theme's secondary color against
     * activeColor, or activeColor itself without a toolbar theme. onCreate passes the 0xffffffff
     * value and onToolbarSwatchReady passes the body text color.
     */
    private void applyThemeColors(int normalColor) {
        if (normalColor == 0xffffffff) {
            int toolbarThemeId = ThemeUtils.findToolbarTheme(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, toolbarThemeId));
                activeColor = normalColor;
            }
        } else {
            activeColor = normalColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.findToolbarTheme(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeResource(this, toolbarThemeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders the list. Going back to SEQUENTIAL just changes
            // the mode and leaves the current order to the Playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is shuffled on its own only when there is no local list or it holds
        // different tracks. A service list sharing the local list's tracks is not shuffled a
        // second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (! servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key back, so the choice outlives the screen. commit
                // writes synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only taps on the icon produce a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
     * active, and ALL_TRACKS the plain icon tinted active. Without the icon view, nothing happens.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        Resources resources;
        Drawable icon;
        int color;
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    resources = getResources();
                    icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(icon);
                    color = inactiveColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    resources = getResources();
                    icon = resources.getDrawable(R.drawable
                        .ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(icon);
                    color = activeColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    resources = getResources();
                    icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(icon);
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

                    color = activeColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    resources = getResources();
                    icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(icon);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service receives the mode through setRepeatMode, while the local list only has its
        // field set. getRepeatMode later reads the saved preference rather than either of them.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setCurrentTime(String timeString) {
        // The view is looked up lazily, so calls made before the control bar exists are silently
        // dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    private void setTrackTitle(String titleString) {
        // The text is recorded in statusText even when the view cannot be found, so it is still
        // saved in onSaveInstanceState and compared later. onStop and playTrackAt null
        // trackTitleView, so the next call looks the view up again.
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null url that differs from lastBadHtml. It never updates lastBadHtml
        // itself.
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * Saved across recreation. It decides whether onCreate loads the playlist through the manager
     * or builds it directly, whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * A track index from the launching intent, or -1 for none. It is reset after the first
     * auto-play attempt.
     */
    private int autoPlayTrack = -1;

    private boolean retainingConfig;

    protected RecyclerView recyclerView;


    protected LinearLayoutManager layoutManager;

    /**
     * Records that the spinner should show while the refresh menu item does not exist yet.
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled. It is saved so a
     * recreated screen can reload and repaint the dialog.
     */
    boolean showingTrackInfo;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private boolean isPlayingThisPlaylist() {
        // False while the service is not bound or no playlist exists yet, so every control that
        // depends on it stays idle.
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android M there is no write-settings permission, so the result is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE hides the ringtone
        // entry and blocks setting a ringtone.
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(telManager == null)
            return true;

        return (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The locals shadow the showingTrackInfo field. Both default to false and are set only from a
     * saved bundle, so a fresh launch loads the playlist with the one-day age limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504144_activity_title);

        View view = findViewById(R.id.music_controls);
        // The control bar is a ViewStub inflated with music_controls. setInflatedId(NO_ID) leaves
        // the inflated view's own id in place, and onToolbarSwatchReady later looks the bar up by
        // R.id.music_controls.
        ViewStub stub = (ViewStub) view;
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control views route clicks to onClick, which tells them apart by view id.
        // Missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id
                .prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id
                .next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout has to provide R.id.recycler: recyclerView is used here and in many handlers
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningSource == -1) {
            listeningSource = AppNames.getDefaultSource(this);
        }

        // A recreated screen restores the dialog contents, the pending info fetch, the title text
        // and the refresh flags before deciding how to get the playlist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default, means no track was requested. Otherwise the service connection or
            // refreshAdapter plays this index once both exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, for example because the screen was
        // recreated meanwhile, no new request is sent; the manager's broadcast will deliver the
        // playlist.
        if (! Audio504144_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504144_track_types,
                    R.array.Audio504144_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets the refresh action. Reloads skip a file younger than
                // a day, unless track info is open or pending.
                needRefreshAction = true;

                // Reload at once while track info is shown or pending, otherwise only if older than a day.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // Its folder is the asset folder that onPrepareDialog opens local tracks from.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio504144/playlist_944119_810505_504144";
                builder = builder.withResources(this, R.array.Audio504144_track_files,
                        R.array.Audio504144_track_titles, R.array.Audio504144_track_descriptions,
                        R.array.Audio504144_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // expandPlaylist gives the same class-name id, so lists built by either path carry
                // one id.
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh launch recomputes these flags. A recreated one keeps the values
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504144_track_types,
                        R.array.Audio504144_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio504144_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adViewLayout, AdTypes.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts from the theme-derived colors. onToolbarSwatchReady may replace them later.
        applyThemeColors(0xffffffff);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO_ITEM, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog at save time, so a recreated dialog can
        // reopen at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS, refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void stopBlink() {
        // Does nothing until setCurrentTime has located the time view.
        if (blinkTask != null) {
            if (timeCurrentView != null) {
                blinkTask.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist's playback state and current track each
        // time the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Comes back from the system write-settings screen. If writing is now allowed, the stored
        // type and row resume through setSoundWithPermission, which may still ask for storage
        // permission; otherwise the pending request is dropped.
        if (requestCode == WRITE_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        View dialogView;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The info dialog's view is inflated once and kept in trackInfoView.
                // onPrepareDialog refills it each time the dialog is shown.
                dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = dialogView;
                return new AlertDialog.Builder(this).setCancelable(true).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so that a later recreation
                        // does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface
                        .OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner also cancels the running fetch. removeDialog
                        // discards the dialog, so the next request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;

        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Refilled only while showingTrackInfo is set. Each section is shown only when its
                // string is non-empty and is hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    String text;

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // heading.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                                    .scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; before layout,
                                // scrollTo would be clamped to the content's current size. It
                                // restores the saved offset only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // The fetch starts whenever this dialog is prepared, including after recreation with a
            // restored pendingItem. Live streams, local assets and remote files each use their own
            // task.
            case TRACK_INFO_PROGRESS:
                if (pendingItem != null) {
                    if (pendingItem.kind.isLive()) {
                        // A live stream whose url equals lastBadHtml skips the network fetch and
                        // shows the item with empty stream info at once.
                        if (isNewBadHtml(pendingItem.url)) {
                            StreamInfoTask.Callback streamListener = new Audio504144_StreamInfoCallback(this, pendingItem);

                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(pendingItem.url);
                        } else {
                            showTrackInfo(pendingItem, TrackInfo.empty());
                        }
                    } else {
                        AudioItem item = pendingItem;

                        TrackLoadListener metadataListener = new Audio504144_TrackLoadListener(this, item);

                        if (item.isLocal()) {
                            LocalFileMetadataTask localTask = new LocalFileMetadataTask(metadataListener);
                            pendingTask = localTask;
                            try {
                                String uri = item.url;
                                // A screen recreated with the dialog up may still be loading its
                                // playlist; its tracks are in the screen's own folder.
                                String playlistPath = playlist != null ? playlist.folder : "Audio504144/playlist_944119_810505_504144";
                                String path;
                                // The path is the playlist folder plus the track url. For example,
                                // folder F and url u give F/u; with an empty folder the url is
                                // used alone.
                                if (playlistPath != null && !"".equals(playlistPath)) {
                                    path = playlistPath + "/" + uri;
                                } else {
                                    path = uri;
                                }

                                localTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still shows the dialog, through a
                                // posted runnable that displays the item without tags.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio504144_TrackInfoWithoutTags(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                            pendingTask = remoteTask;
                            remoteTask.execute(item.url);
                        }
                    }
                } else {
                    // Reached when the dialog is prepared with no pending item. A failure runnable
                    // is posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio504144_TrackInfoFailure(this));
                    }
                }

                break;
        }
    }

    /**
     * Called by the fetch callbacks with the stream info, or with TrackInfo.empty(). The pending
     * fields are cleared right away, and the dialog work is posted to the main thread.
     */
    void showTrackInfo(AudioItem item, TrackInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;

        final TrackInfo finalInfo = shoutcastInfo;
        final AudioItem finalItem = item;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS);

                    String shoutcastString;
                    // Compared by reference with TrackInfo.empty(), so only that exact
                    // instance counts as no stream info.
                    if (finalInfo != null && finalInfo != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String titleString;
                        // A non-empty stream description goes under the title after a blank line.
                        // For example, title T and description D give T, two line separators, then
                        // D.
                        if (finalInfo.getDescription().length() > 0) {
                            titleString = finalItem.title + separator + separator + finalInfo.getDescription();
                        } else {
                            titleString = finalItem.title;
                        }
                        trackInfoTitle = titleString;

                        // A non-zero serverStatus picks the online string and zero picks the
                        // offline one. Listener counts and bitrate follow, one per line.
                        int statusId = (finalInfo.serverStatus != 0 ?  R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        shoutcastString = getString(statusId) + separator;
                        shoutcastString += getString(R.string.metadata_current_listeners,
                                finalInfo.currentListeners, finalInfo.uniqueListeners) + separator;
                        shoutcastString += getString(R.string.metadata_peak_listeners,
                                finalInfo.peakListeners) + separator;
                        shoutcastString += getString(R.string.metadata_max_listeners,
                                finalInfo.maxListeners) + separator;
                        shoutcastString += getString(R.string.metadata_bitrate,
                                finalInfo.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                        shoutcastString = "";
                    }
                    trackInfoShoutcast = shoutcastString;

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // The description comes from the playlist item.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = finalItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(finalItem.url);
                }
            });
        }
    }

    /** Drops the fallback and failure runnables still waiting in the handler. */
    void prepareTrackInfo() {
        // A null token makes removeCallbacksAndMessages drop every runnable and message on this
        // handler, not only the track-info ones.
        handler.removeCallbacksAndMessages(null);
    }

    /** Cancels and clears the pending metadata task. */
    void showTrackInfoPanel() {
        if (pendingTask != null)
            pendingTask.cancel(true);
        pendingTask = null;
        pendingItem = null;
    }

    /** The dialog shows the trackInfo strings from the top; onPrepareDialog puts them in its views. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start binds both services and registers the receivers. The last step shows the idle
        // or playing controls for whatever is already known.
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent intent;

            intent = new Intent("com.evdenix.lagublackpinkoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type travel in the binding intent.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The five audio actions match the branches of AudioServiceReceiver. The default
            // category is added to each filter here, and the three other filters below get it too.
            IntentFilter audioFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evdenix.lagublackpinkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evdenix.lagublackpinkoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evdenix.lagublackpinkoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evdenix.lagublackpinkoffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio504144.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evdenix.lagublackpinkoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio504144.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio504144.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Audio504144.AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // The service is usually not connected yet, so this first shows the idle state.
        // onServiceConnected calls it again once the service is bound.
        updateControls();
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is still saving or expanding.
        if (playlistExpandable) {
            if (! Audio504144_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            // Cancelling stops a pass that is still running from rebinding a stopped screen.
            // Nulling the field lets the next onStart run a new pass.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || serviceBinding) {
            // Both unbinds use the same flags, so a bind still in progress is released too.
            // serviceBinding is cleared afterwards for the next onStart.
            unbindService(audioConnection);
            serviceBound = false;
        }
        if (cacheBound || serviceBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        serviceBinding = false;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again on the next start, because setTrackTitle and
        // updateControls find them lazily.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a recreated menu does not bring back a spinner for work
        // this screen is no longer showing.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch still running, so its callback does not fire against a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // 0xffffffff means there is no swatch. Only a real swatch colors the control bar, while
        // the body text color always goes to applyThemeColors.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    private int toolbarColor;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon. The refresh item is kept only
        // for expandable playlists, and a spinner requested before the menu existed is applied
        // now.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                int itemId;

                // The checked entries come from the saved preferences, not from the playlist, so
                // they match what getShuffleMode and getRepeatMode return.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem modeMenuItem = modeSubMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeMenuItem = modeSubMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumeEvent = false;

        int itemId = menuItem.getItemId();
        switch (itemId) {
            // Saves the list position first, then expands the playlist again; the reply arrives in
            // PlaylistManagerReceiver.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                consumeEvent = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists. The shuffle entries always
                // act but leave consumeEvent false, so those items are also passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumeEvent = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumeEvent = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumeEvent = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumeEvent = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumeEvent = true;
                break;

            case R.id.share:
                String statusText = "";
                // The shared text combines the service's title in the listening_to format with the
                // url for remote items. A blank or no-track title leaves only the url.
                if (audioService != null && audioService.hasTrack()) {
                    statusText = audioService.getTitle();
                    if (statusText == null || statusText.length() == 0 || statusText.equals(getString(R.string.no_track)))
                        statusText = "";
                    else
                        statusText = getString(R.string.listening_to, statusText);

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += item.url;
                        }
                    }
                } else if (playlist != null) {
                    // Without a service track, the local list's current item is described. No
                    // current item gives an empty text.
                    if (playlist.currentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrent();
                        statusText = buildNowPlayingText(currentItem);
                    } else {
                        statusText = "";
                    }
                }

                String shareText = statusText;
                // An empty text falls back to listening_to with the app name taken from
                // listeningSource.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, listeningSource));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(MIME_TYPE_TEXT);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumeEvent = true;
                break;

            default:
                break;
        }

        if (! consumeEvent) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The item id is the row position, set in onCreateItemMenu, and the group id picks the
        // action. An id of -1 is passed straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case RINGTONE_PERMISSION_CODE:
                if (ringtoneEnabled) {
                    // Writing system settings is checked first. setSoundWithPermission then also
                    // needs storage permission, so choosing a sound can cross two permission flows
                    // before setAsSound runs.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_PERMISSION_CODE, itemId);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_CODE, itemId);
                    }
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_SOUND_PERMISSION_CODE, itemId);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_CODE, itemId);
                    }
                }
                break;

            case ALARM_SOUND_PERMISSION_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_SOUND_PERMISSION_CODE, itemId);
                    } else {
                        requestWriteSettings(ALARM_SOUND_PERMISSION_CODE, itemId);
                    }
                }
                break;

            // Shares one row's details. A missing item or playlist shows an error toast instead of
            // opening the chooser.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(itemId);
                        if (item != null) {
                            String statusText = buildNowPlayingText(item);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, AppNames.getName(this, listeningSource));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(MIME_TYPE_TEXT);
                            intent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null) {
                        // The progress dialog's onPrepareDialog reads pendingItem and starts the
                        // fetch, so the field has to be set before showDialog.
                        pendingItem = item;
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    // Downloads the track, then lets the cache service fire a PLAY PendingIntent
                    // for this row. The intent carries the index, playlist id, manager prefix,
                    // title and a PendingIntent that reloads the playlist file.
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null && item.isDownloadable() && ! item.kind.isLive()) {
                        // Each PendingIntent gets a fresh request code. With flags 0, an existing
                        // PendingIntent for an equal intent would otherwise be reused with its old
                        // extras.
                        int requestCode = RequestCodes.next();

                        // playlistCopy refers to the same object as playlist.
                        Playlist playlistCopy = playlist;
                        String text = item.title;

                        Intent playIntent = new Intent("com.evdenix.lagublackpinkoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null)
                            playIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYLIST_ID", playlistCopy.id);
                        playIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504144_PlaylistManager.getActionPrefix());
                        if (text != null && ! text.isEmpty()) {
                            playIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.TITLE", text);
                        }

                        Intent loadIntent = Audio504144_PlaylistManager.buildLoadIntent(
                                this, FILENAME);
                        playIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.evdenix.lagublackpinkoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI",
                                        item.url);
                                serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    // Queues a download without auto-play, for downloadable tracks that are not
                    // live streams only.
                    if (item != null && item.isDownloadable() && ! item.kind.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.url);
                        } else {
                            Intent serviceIntent = new Intent("com.evdenix.lagublackpinkoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", item.url);
                            serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it the selection is
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the chosen row through the same path as a tap.
                playTrackAt(itemId);

                break;

            case 16:
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track. startIndex and auto-start are reset first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Rewinds a row. For the current track the service seeks to 0 and the stored
                    // progress is zeroed; for other rows only the cache service's stored progress
                    // is zeroed. The rows then rebind so the progress display updates.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when it is not bound.
                            audioCacheService.deleteCachedFile(item.url);
                        } else {
                            Intent serviceIntent = new Intent("com.evdenix.lagublackpinkoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", item.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504144_activity_title);
    }

    private int lastRotation = -1;

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible; refreshAdapter
            // scrolls back to it. These go to the activity's own preferences, not the PREFS_NAME
            // file used for the modes.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The playlist and service fallbacks apply only when getPrefs returns null. Otherwise the
        // stored name decides, or SEQUENTIAL when nothing is stored. valueOf throws if the stored
        // name is no longer a constant.
        Playlist.ShuffleMode controllerMode = null;
        if (prefs != null) {
            String defaultPlaylistModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistModeName = prefs.getString("PLAYLIST_MODE", defaultPlaylistModeName);
            controllerMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        Playlist.ShuffleMode fallbackMode;
        if (controllerMode == null) {
            if (playlist != null) {
                fallbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                fallbackMode = audioService.getShuffleMode();
            } else {
                fallbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            fallbackMode = controllerMode;
        }
        return fallbackMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Same rule as getShuffleMode: the stored REPEAT_MODE name, defaulting to OFF, decides
        // unless getPrefs returns null.
        Playlist.RepeatMode controllerMode = null;
        if (prefs != null) {
            String defaultPlaylistModeName = Playlist.RepeatMode.OFF.name();
            String playlistModeName = prefs.getString("REPEAT_MODE", defaultPlaylistModeName);
            controllerMode = Playlist.RepeatMode.valueOf(playlistModeName);
        }

        Playlist.RepeatMode fallbackMode;
        if (controllerMode == null) {
            if (playlist != null) {
                fallbackMode = playlist.repeatMode;
            } else if (audioService != null) {
                fallbackMode = audioService.getRepeatMode();
            } else {
                fallbackMode = Playlist.RepeatMode.OFF;
            }
        } else {
            fallbackMode = controllerMode;
        }
        return fallbackMode;
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected reads
        // back. An invalid position adds nothing, and a null item gets a generic header and no
        // track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, the same check
            // that setAsSound repeats.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_PERMISSION_CODE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_PERMISSION_CODE, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_SOUND_PERMISSION_CODE, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setSoundWithPermission(int type, int itemId) {
        // The sound type and row are stored first, because the storage permission result arrives
        // later in onRequestPermissionsResult, which uses the type as its request code. With
        // permission already granted, the sound is set at once and the pending pair is cleared.
        permissionRequestCode = type;
        pendingTrackIndex = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                DialogInterface.OnClickListener clickListener = new DialogInterface
                        .OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time. A cancel between showing the
                                // dialog and the click would have reset it to -1.
                                ActivityCompat.requestPermissions(Audio504144.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String requestMsg = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestMsg, clickListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission
                        .WRITE_EXTERNAL_STORAGE
                }, permissionRequestCode);
            }
        } else {
            // The type selects the RingtoneManager category. Any other type sets nothing, but the
            // pending pair is still cleared.
            switch (type) {
                case RINGTONE_PERMISSION_CODE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSION_CODE:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_PERMISSION_CODE:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int itemId) {
        // Opens the system screen where the user allows this package to write settings.
        // onActivityResult picks up the stored type and row under WRITE_PERMISSION_CODE.
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemId;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evdenix.lagublackpinkoffline"));
                        startActivityForResult(intent, WRITE_PERMISSION_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String requestMsg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestMsg, clickListener, cancelListener);
    }

    private void showConfirmDialog(String requestMsg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument. A
        // back press or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(requestMsg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE: {
                // An empty grantResults array, as when the request is interrupted, sets nothing.
                // The pending pair is cleared afterwards in every case, including requests passed
                // to the superclass.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // External storage has to be mounted. Then the row has to be valid and not a live stream,
        // and a ringtone also needs a phone radio. Only then does SetRingtoneService receive the
        // item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    audioItem = playlist.itemAt(index);

                if (audioItem != null) {
                    boolean streaming = audioItem.kind.isLive();
                    if (streaming) {
                        String soundTypeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.evdenix.lagublackpinkoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.evdenix.lagublackpinkoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.evdenix.lagublackpinkoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            String noExternalStorageString = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, noExternalStorageString, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                // Callers only pass the three RingtoneManager types handled above, so the
                // exception marks a misuse.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameId);
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.EXPAND",null, getApplicationContext(), Audio504144_PlaylistManager.class);

        // The manager is given an empty playlist with this screen's folder, modes and id. The
        // intent carries the four resource array ids, the file name and SAVE_AFTER_EXPANDING;
        // PlaylistManagerReceiver handles the reply.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio504144/playlist_944119_810505_504144";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio504144_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504144_track_files);
        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504144_track_titles);
        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504144_track_descriptions);
        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504144_track_types);

        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", FILENAME);
        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner shows now, or is remembered in refreshSpinning if the menu is not built yet.
        showRefreshSpinner();
    }

    private void loadPlaylist(long maxAgeMsecs) {
        Intent serviceIntent = new Intent("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.LOAD", null, this, Audio504144_PlaylistManager.class);
        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", FILENAME);
        // The manager uses this age limit for the saved file. onCreate passes 0 when track info is
        // open or pending and one day otherwise; the reply comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.evdenix.lagublackpinkoffline.Audio504144.PlaylistManager.action.SAVE", null, this, Audio504144_PlaylistManager.class);
        serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", FILENAME);

        // The playlist goes to the manager through its static slot rather than the intent, so it
        // is set before the SAVE request is sent.
        Audio504144_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Playlist.clearExpansion runs whenever the service holds a playlist, before any
            // comparison.
            if (servicePlaylist != null) {
                Playlist.clearExpansion();
                // If the service's list equals the local one, the index step is skipped. Otherwise
                // it is replaced only when it is the same playlist (isSameAs); a different
                // playlist returns here and the service is left alone.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if its item is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by url. An index of -1 leaves the new list's index
                    // unchanged.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows and controls keep
                // showing a paused or playing track after a reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private MenuItem refreshItem;


    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Only expandable playlists refresh on restart, depending on the status the manager
            // last recorded.
            AdHelper.reset();

            // EXPANDED re-expands the playlist. SAVED reloads the file when it is older than
            // a day. Other statuses change nothing.
            PlaylistStatus playlistStatus = Audio504144_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and menu listener; later
        // calls only swap the playlist in. Afterwards the list scrolls to the row saved by
        // savePlaybackState.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio504144));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean inProgress = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist has inProgress
                // true, so its paused track is kept.
                if (audioService.isStopped() || (audioService.isPaused() && ! inProgress)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean inProgress = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! inProgress)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adViewLayout, AdTypes.Placement.CONTENT);
    }

    private void showRefreshSpinner() {
        // Without the menu item, the request is stored in refreshSpinning for onCreateOptionsMenu.
        // With the item, the spinner view is applied and the flag cleared.
        if(refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if(refreshItem != null)
            refreshItem.setActionView(null);
        refreshSpinning = false;
    }

    private void updateControls() {
        // The bar is looked up on every call. When the service is unbound or on another playlist,
        // the controls reset to zero with the no-track title and all rows rebind.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || ! isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the track duration, and seek positions from broadcasts and
                    // progressRunnable are in the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no view yet, no text, or the
                    // no-track text. A now-playing text or an error message already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    String timeString;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeString = TimeFormat.format(totalTime);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);

                    // Starts the once-a-second refresh. progressRunnable keeps it going only while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count. The service seeks only while it is on this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        Resources resources;
        Drawable icon;
        int color;
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    resources = getResources();
                    icon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(icon);
                    color = inactiveColor;
                    break;

                // SHUFFLE keeps whatever drawable the button has and only tints it active. The
                // other modes set the shuffle icon and tint it inactive.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    resources = getResources();
                    icon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(icon);
                    color = inactiveColor;

                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean playing) {
        boolean playingFlag;
        int visibility;

        // The pause button shows only when playing is true and the service is on this playlist;
        // every other case shows the play button.
        playingFlag = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingFlag) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingFlag) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the local list to the service and starts the local current index, or
                // 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evdenix.lagublackpinkoffline.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, prev and next go to the service. Otherwise
                // they only move the local current index and rebind the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap switches it to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new
                // mode and showing a toast for it.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The local index moves even when the adapter has no item for the position. Playback
            // starts only when the adapter returns an item and the service is known.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The service gets the local list without auto-start, so only the PLAY intent with
                // the index starts the track.
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evdenix.lagublackpinkoffline.extra.TRACK_INDEX", position);
                startService(intent);

                // Nulled so the next setTrackTitle looks the view up again and shows the new
                // track's title.
                trackTitleView = null;
                // If the connection dropped while audioService is still held, the service is bound
                // again with the same PLAY intent. Otherwise the controls refresh straight away.
                if (! serviceBound) {
                    serviceBinding = true;

                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void showToast(String message) {  // helper method to avoid duplicate toasts
        if (message != null && message.length() > 0) {
            // One Toast is created on first use. Later messages replace its text and show it again
            // rather than stacking new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Builds "title (artist, album, year)" for sharing, with the track link if it may be shared.
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses, separated by commas in the order artist, album, year,
                // skipping empty parts. For example, title T with artist A and year Y gives "T (A,
                // Y)", and title T with only album B gives "T (B)". Without any detail the title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (! hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item's url is appended after a space. An item with no title uses the
                // url alone, and one with neither gives an empty text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Every result, including an empty text, is passed through the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * The playlist file the manager loads, saves and expands into; buildLoadIntent uses it for the
     * download-then-play reload as well.
     */
    private static final String FILENAME = "Audio504144_playlist.json";
    /**
     * Name of the preferences file that getPrefs opens for the shuffle and repeat modes.
     */
    private static final String PREFS_NAME =
            "com.evdenix.lagublackpinkoffline.AudioActivity";
}

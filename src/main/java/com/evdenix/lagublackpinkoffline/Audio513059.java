/*
 * Runs the player screen for one playlist. onCreate either builds the playlist from resource
 * arrays or asks Audio513059_PlaylistManager to load or expand it, and the results come back
 * through PlaylistManagerReceiver. onStart binds the audio and cache services and registers four
 * local receivers, and onStop undoes all of it. Buttons and menus send start intents to the
 * service, and its broadcasts drive the seek bar, buttons, title and list rows. Track info is
 * fetched when the progress dialog is prepared, and callbacks fill the trackInfo fields before the
 * info dialog opens.
 */
package com.evdenix.lagublackpinkoffline;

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
import android.graphics.PorterDuff;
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
 * Audio player screen for one playlist. It binds to the audio and cache services, mirrors their
 * state in the controls and the list, and starts ringtone, share and download actions from the
 * context menu.
 */
public class Audio513059 extends AndromoActivity
        implements View.OnClickListener, ItemClickListener, AudioListAdapter.ItemMenuListener
{
	private static boolean enabled = true;

	/**
	 * ParentHelper keeps no fields, so one static instance serves every instance of this screen.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	/**
	 * Ids for the two managed dialogs. showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog all branch on them, so the values must stay distinct.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS = 3;

	/**
	 * These codes return unchanged through onRequestPermissionsResult and onActivityResult. The
	 * three sound codes must stay distinct from each other and from WRITE_PERMISSION_CODE.
	 */
	private static final int RINGTONE_PERMISSION_CODE = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_CODE = 2;
	private static final int ALARM_SOUND_PERMISSION_CODE = 3;
	private static final int WRITE_PERMISSION_CODE = 50;

	/**
	 * Vertical scroll of the info dialog's text. It is saved with the instance state and applied
	 * in onPrepareDialog, and new info resets it to 0.
	 */
	int
			trackInfoScrollY;
	/**
	 * Text for the track-info dialog. fillTrackInfo and the load callbacks write these strings,
	 * onPrepareDialog shows a section only when its string is non-empty, and all of them are saved
	 * and restored across recreation.
	 */
	String
			trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * The item whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, and showTrackInfo, showTrackInfoPanel, a cancel or onDestroy clears it.
	 */
	AudioItem
			pendingTrackItem;
	/**
	 * The running metadata fetch. It is kept so the progress dialog's cancel listener,
	 * showTrackInfoPanel and onDestroy can cancel it.
	 */
	MetadataLoadTask
			trackInfoTask;
	/**
	 * Written by the stream-info error callback and read by hasNewBadHtml. volatile makes the
	 * latest write visible whichever thread reads it.
	 */
	volatile String
			lastBadHtml;

	/**
	 * playlistExpandable means the list comes from the playlist manager rather than straight from
	 * the resource arrays. pendingAutoPlay asks for track 0 once the service is connected.
	 * configRetained is true between a configuration retain and the next onPause.
	 */
	private boolean
			playlistExpandable,
			pendingAutoPlay,
			configRetained;

	/**
	 * Both are set once in onCreate. The receivers and playTrack call recyclerView.getAdapter()
	 * without a null check on the view itself.
	 */
	protected RecyclerView
			recyclerView;
	protected LinearLayoutManager
			layoutManager;

	/**
	 * The last toolbar colour passed to onToolbarSwatchReady, which is also painted behind the
	 * controls bar.
	 */
	private int
			toolbarColor;
	/**
	 * The refresh action while the menu shows it. It is null before the menu is created, and also
	 * when the refresh entry has been removed.
	 */
	private MenuItem
			refreshMenuItem;
	/**
	 * startProgressWhenReady holds back the refresh spinner until the menu exists.
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item. Both are saved
	 * across recreation.
	 */
	private boolean
			startProgressWhenReady,
			needRefreshAction;

	/**
	 * True while the info dialog is meant to be up. The dialog's OK and cancel clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean
			showingTrackInfo;

	/**
	 * This screen's list. It can be replaced by the service's own object or by the list the
	 * manager delivers, so code compares lists with isSameAs rather than by reference.
	 */
	private Playlist
			playlist;

	/**
	 * View references are cached after the first lookup. onStop drops trackTitleView and seekBar,
	 * and playTrack drops trackTitleView, so both are found again on next use.
	 */
	private ImageButton
			playButton,
			pauseButton;
	private TextView
			currentTimeView,
			totalTimeView,
			trackTitleView;
	private SeekBar
			seekBar;

	private CacheListener
			cacheCallbacks;
	/**
	 * Taken from the binder when the cache connection comes up. CacheSyncTask and the download
	 * actions call it directly when it is present and otherwise send intents to the cache service.
	 */
	private AudioCacheService
			audioCacheService;
	private boolean
			cacheServiceBound;

	/**
	 * Set on connection and cleared only in onDestroy. It can outlive the binding, so playback
	 * actions also check isServiceOnThisPlaylist before assuming the service is on this list.
	 */
	private AudioService
			audioService;

	/**
	 * -1 means no listening source has been chosen. onCreate replaces it with the default.
	 */
	int
			listeningSource = -1;

	/**
	 * The text last put in the title line. Several paths compare it with the no_track string
	 * before they decide whether to overwrite it.
	 */
	private String
			statusText;

	/**
	 * -1 in either field means no sound action is waiting for a permission.
	 */
	private int
			pendingRequestCode = -1,
			pendingTrackIndex = -1;

	/**
	 * The visibility the next blink tick applies. Each tick applies it and then flips it.
	 */
	private boolean
			timeBlinkOn = false;

	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlayerType
			playerType = PlayerType.STREAM;

	/**
	 * The single toast that showToast creates lazily and reuses.
	 */
	private Toast
			toast = null;

	/**
	 * accentColor tints play, pause, skip, title and times. iconColor tints the shuffle and repeat
	 * indicators when they are off. applyThemeColors recomputes both from the toolbar theme.
	 */
	private int
			accentColor = -536870913,
			iconColor = -536870913;

	/**
	 * serviceBindRequested stops a second bind from being issued before the connection callback
	 * arrives. The four menu flags and shareActionEnabled decide which context-menu and toolbar
	 * entries are added.
	 */
	private boolean
			serviceBound = false,
			serviceBindRequested = false,
			ringtoneMenuEnabled = true,
			notificationMenuEnabled = true,
			alarmMenuEnabled = true,
			shareMenuEnabled = true,
			shareActionEnabled = true;

	/**
	 * The handler is created with the activity, so posted runnables run on the thread that created
	 * it.
	 */
	private final Handler
			handler = new Handler();

	/**
	 * Each receiver is non-null only between onStart and onStop, and its null check prevents a
	 * double registration.
	 */
	private SetRingtoneReceiver
			setRingtoneReceiver;
	private PlaylistManagerReceiver
			playlistManagerReceiver;
	private AudioServiceReceiver
			audioServiceReceiver;
	private AudioCacheServiceReceiver
			audioCacheServiceReceiver;
	private LocalBroadcastManager
			localBroadcastManager;
	/**
	 * Stays non-null from the first sync until onStop cancels it, so each start runs the sync at
	 * most once, even after the task has finished.
	 */
	private CacheSyncTask
			cacheSyncTask;

	/**
	 * Inflated content of the info dialog. It is created in onCreateDialog and reused by
	 * onPrepareDialog and onSaveInstanceState to reach the child views.
	 */
	private View
			trackInfoView;

	/**
	 * -1 means unknown rotation and no auto-play track.
	 */
	private int
			displayRotation = -1,
			autoPlayTrack = -1;

	/* Blinks the current time while playback is paused. */
	private BlinkController
			timeBlinker = new BlinkController(new Runnable()
			{
				@Override
				public void run()
				{
					// Each tick flips the time view between visible and invisible.
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility((timeBlinkOn ? View.VISIBLE : View.INVISIBLE));
						timeBlinkOn = ! timeBlinkOn;
					}
				}
			});

	/* Updates the seek bar and current time once a second while playing. */
	private Runnable
			progressRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// With no service or no cached seek bar the loop simply ends.
					// updatePlayerControls posts it again when playback resumes.
					if (audioService != null)
					{
						if (seekBar != null)
						{
							int currentPosition = audioService.getPosition();
							// -1 means the service has no position. The time then reads 0:00.
							if (currentPosition != -1)
							{
								seekBar.setProgress(currentPosition);
								setCurrentTimeText(TimeFormat.format(currentPosition));
							}
							else
							{
								// A ProgressBar clamps the progress to its range, so -1 shows as
								// an empty bar.
								seekBar.setProgress(currentPosition);
								setCurrentTimeText("0:00");
							}

							// The runnable reposts itself once a second only while playing. A
							// pause or stop ends the loop.
							if (audioService.isPlaying())
								seekBar.postDelayed(Audio513059.this.progressRunnable, 1000L);
						}
					}
				}
			};

	/**
	 * Sets the main content view for this activity
	 */
	@Override
	protected void setContentView()
	{
		// The base onCreate calls this before any view lookup, so every id used later in onCreate
		// comes from audio_main.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns true if there is a parent activity reachable from this one,
	 * checked against the "material" theme.
	 *
	 * @return true if parent is reachable, false otherwise
	 */
	@Override
	protected boolean isParentReachable()
	{
		// ParentHelper ignores the theme name. The result depends only on whether a class from the
		// parent name array loads.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns the string array containing class names of all parent activities
	 * of this activity.
	 *
	 * @return the string array containing class names of all parent activities
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// This returns the same resource array as the base, so Up targets whichever listed class
		// loads first.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio513059_activity_title);
	}

	/**
	 * Returns the activity type string used for analytics.
	 *
	 * @return a string identifying the activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Turns a RingtoneManager type into the display name used in the toasts from
	 * setRingtoneForItem.
	 */
	private String getSoundTypeName(int type)
	{
		int stringId = -1;

		switch (type)
		{
			// The values are the RingtoneManager type constants. Any other value throws.
			case RingtoneManager.TYPE_RINGTONE: { stringId = R.string.ringtone; break; }
			case RingtoneManager.TYPE_NOTIFICATION: { stringId = R.string.notification_sound; break; }
			case RingtoneManager.TYPE_ALARM: { stringId = R.string.alarm_sound; break; }

			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * Builds the share text for one item and always wraps it in the listening_to format. A null
	 * item, or one with neither title nor URL, gives that format with an empty string.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			// With title "T", artist "A" and year "Y" this gives "T (A, Y)". With album "B" only,
			// it gives "T (B)". An item without a title uses its URL alone.
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;

				boolean haveArtist = (artistName != null) && (artistName.length() > 0),
						haveAlbum = (albumName != null) && (albumName.length() > 0),
						haveYear = (year != null) && (year.length() > 0);

				// Artist, album and year are joined with ", " in that order, and a missing part
				// leaves no gap. With album "B" and year "Y" only, the result is "T (B, Y)".
				nowPlaying = item.title;
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlaying = nowPlaying + " (";

					if (haveArtist)
					{
						nowPlaying = nowPlaying + artistName;
						if (haveAlbum)
							nowPlaying = nowPlaying + ", " + albumName;
						if (haveYear)
							nowPlaying = nowPlaying + ", " + year;
					}
					else
					{
						if (haveAlbum)
						{
							nowPlaying = nowPlaying + albumName;
							if (haveYear)
								nowPlaying = nowPlaying + ", " + year;
						}
						else if (haveYear)
						{
							nowPlaying = nowPlaying + year;
						}
					}

					nowPlaying = nowPlaying + ")";
				}

				// Remote items are shared together with their URL, appended after a space.
				if (item.isRemote())
				{
					/* Remote items are shared together with their URL. */
					if (nowPlaying.length() > 0)
						nowPlaying = nowPlaying + " ";

					nowPlaying = nowPlaying + item.url;
				}
			}
			else if ((item.url != null) && (item.url.length() > 0))
			{
				// A titleless item is described by its URL alone, whether it is remote or not.
				nowPlaying = item.url;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Called when an item in the list has been clicked
	 *
	 * @param position the index of the item that was clicked
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions do not start playback.
		if (position < 0)
			return;

		// Playback goes through playTrack, which also binds the service on first use.
		playTrack(position);
	}

	/**
	 * Starts the given index on the service. The service gets this playlist, the index travels in
	 * the play intent, and the controls are refreshed either by the connection callback or
	 * directly. Without a bound service, or without a row at that index, only the playlist's
	 * current index changes.
	 */
	private void playTrack(int trackIndex)
	{
		// The index is set on the activity's playlist before it is handed to the service.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The adapter item only confirms that the index has a row. Nothing is sent if it does not.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem selected = (adapter != null ? adapter.getItem(trackIndex) : null);
		if ((selected != null) && (audioService != null))
		{
			// The service takes this screen's playlist object every time, so playing a row moves
			// the service off any other screen's list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			/* This shouldn't be set to true because we're going to start
			 * playing the track at the current index immediately, and we
			 * don't want the service to start whatever the new current
			 * track is.
			 */
			audioService.setAutoStart(false);

			// The action comes from the service instance and the intent targets its runtime class,
			// so the request reaches the same service this screen is bound to.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			// The service starts this index directly, which is why auto-start is off above.
			intent.putExtra("com.evdenix.lagublackpinkoffline.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// The title view is looked up again on the next title change.
			trackTitleView = null;

			if (! serviceBound)
			{
				serviceBindRequested = true;
				// The bind uses the play intent itself. When it connects, onServiceConnected calls
				// updatePlayerControls.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				/* If the service is already bound to this activity,
				 * then the ServiceConnection won't call
				 * updatePlayerControls() for us, so we need to call it
				 * ourselves.
				 */
				updatePlayerControls();
			}
		}
	}

	/**
	 * Fills the context menu for an item in the list
	 *
	 * @param menu the ContextMenu
	 * @param position the index of the item
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int position)
	{
		// Entries are added only for valid indexes. The group id picks the action, and the item id
		// carries the position.
		if (playlist != null && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.itemAt(position);
			if (item != null)
            {
				// A null item still gets the action entries under a generic header, but no
				// track-info entry.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
			else
            {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// The ringtone entry is offered only on devices with telephony.
			if (ringtoneMenuEnabled && isCellularPhone())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Any cache broadcast redraws the whole list. The intent's extras are not read.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows show the tracks' download states.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Turns the audio service's local broadcasts into control updates. onStart registers it for
	 * the five actions tested below.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a playlist other than this one are ignored entirely.
			if (! isServiceOnThisPlaylist())
				return;

			if ("com.evdenix.lagublackpinkoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.STATE");
				intent.getIntExtra("com.evdenix.lagublackpinkoffline.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing shows the pause button and resets the time, so the previous
					// track's position does not stay on screen while the next one loads.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getTitle());

						updatePlayPauseButtons(true);

						stopTimeBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped:
					{
						// The seek bar may not be cached at this point, so it is looked up before
						// being reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopTimeBlinking();

						// The title is cleared on stop unless it already shows the no-track text.
						if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					}

					case Playing:
					{
						// Playing goes through updatePlayerControls, which also reads the duration
						// and starts the once-a-second progress loop.
						updatePlayerControls();

						updatePlayPauseButtons(true);

						stopTimeBlinking();
						break;
					}

					case Paused:
					{
						// Paused leaves the seek bar where it is and makes the current time blink.
						updatePlayPauseButtons(false);

						if (timeBlinker != null)
							timeBlinker.start();
						break;
					}

					default:
						break;
				}

				// The list is redrawn after every state change, so row play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.evdenix.lagublackpinkoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is used both as seek progress and as time text, so it must use
					// the same unit as getDuration, which updatePlayerControls sets as the bar's
					// maximum.
					int seekPosition = intent.getIntExtra("com.evdenix.lagublackpinkoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.evdenix.lagublackpinkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. Otherwise the text is blanked while
				// stopped, unless the status shows no-track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else
				{
					/* If we're stopped and the status text is something other
					 * than no track, then don't show anything in the main
					 * text.
					 */
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && (! statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.evdenix.lagublackpinkoffline.broadcast.TRACK_CHANGED".equals(action))
			{
				/* Does nothing for now. */
			}
			else if ("com.evdenix.lagublackpinkoffline.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.evdenix.lagublackpinkoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// A null message leaves the title unchanged.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * False whenever the service or the playlist is missing. Otherwise Playlist.isSameAs decides
	 * by comparing with the service's current list.
	 */
	private boolean isServiceOnThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Called once a bind from onStart or playTrack completes. It adopts or hands over the
	 * playlist, replays an auto-play request and tries the cache sync.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands back the service through a reference that may be empty. The null
			// checks below cover that case.
			audioService = (AudioService)(((ServiceBinder)service).service.get());
			// serviceBound is set before updatePlayerControls, so a later playTrack refreshes the
			// controls directly instead of binding again.
			serviceBound = true;

			updatePlayerControls();

			// A service that connects while already paused on this playlist resumes the blinking
			// time at once.
			if ((audioService != null) && isServiceOnThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (timeBlinker != null)
						timeBlinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
			    Playlist servicePlaylist = audioService.getPlaylist();
			    // A service with no playlist or an empty one gets this playlist. Auto-start is
			    // off, so handing it over does not begin playback.
			    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
			        /* The service doesn't have a playlist, but this activity does.
					 * Assign this activity's playlist to the service.
					 */
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
				    /* The service is playing the same playlist as this activity,
					 * so use the service's playlist object.
					 */
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					// The adapter has to follow the swap, or the rows would keep reading states
					// from the replaced list object.
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An explicit track from the launching intent takes precedence over the generic
				// auto-play of track 0. Both are cleared, so they fire once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators read the saved preferences, not the service, so they show the user's
			// last choice.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// This is one of two places that try the cache sync. Whichever connection arrives
			// second is the one that starts it.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. The service reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared cache file, merges this screen's own file into it,
	 * then tries the sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)(((ServiceBinder)service).service.get());
			cacheServiceBound = true;

			// The shared cache file is selected first, then this screen's own cache file is merged
			// into it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio513059_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Losing the cache service also drops the cache callbacks.
			cacheServiceBound = false;
			cacheCallbacks = null;
		}
	};

	/* Once both services are bound, the row states are brought in line with the cache. */
	private void startCacheSync()
	{
		// Both connections must be up, because the sync reads from the audio service and writes to
		// the cache service.
		if (serviceBound && cacheServiceBound && (cacheSyncTask == null))
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Reads the saved repeat mode from the shared player preferences, with OFF as the default when
	 * nothing has been stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored name is not a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		// valueOf never returns null, so this fallback runs only when no preferences object is
		// available.
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the service and to this playlist, repaints the indicator, saves the name
	 * and shows the message if there is one. Menu callers pass null and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is on disk before the toast is shown.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Reads the PLAYLIST_MODE key the same way getRepeatMode reads its key, with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name is not a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		// As with the repeat mode, this fallback is reached only when no preferences object is
		// available.
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Sets the mode on this playlist and on the service's list, shuffling when the new mode is
	 * SHUFFLE. Returning to SEQUENTIAL only changes the field, and no reordering happens here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service already shares this playlist, or one with the same tracks, it
				// is not shuffled a second time. The order produced a few lines above is kept, and
				// the list and the service show the same sequence.
				boolean haveSamePlaylist = (playlist != null ? servicePlaylist.hasSameTracks(playlist) : false);
				if (! haveSamePlaylist)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// The value is written synchronously, so the next getShuffleMode, for example in
				// onPrepareOptionsMenu, already sees it.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Shows a message in a single reused toast
	 *
	 * @param message the message to be shown
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// A single Toast is reused and only its text replaced, so quick repeated taps do not
			// queue one toast after another.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each pause records the first visible row along with the playlist's state and index.
		// configRetained is cleared, so it is true only during a configuration change in progress.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched first, because the receivers registered in onStart and removed in onStop all go
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio513059_activity_title);

		// The controls stub is inflated with no id override. If inflation yields nothing, the stub
		// is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are looked up after the stub is inflated, because they belong to the
		// music_controls layout.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells the list that adapter changes do not resize the view itself.
		// notifyDataSetChanged is called often from the receivers.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default listening source is used only while the field still holds -1.
		if (listeningSource == -1)
			listeningSource = AppNames.getDefaultSource(this);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// A showing or pending track-info dialog forces a fresh load, with a max age of 0.
			// Otherwise a saved playlist up to a day old is accepted.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown at once, so the title line is not blank while the services
			// reconnect.
			statusText = savedInstanceState.getString("StatusText");

			/* Now that the saved state has been restored, if we have a
			 * status value, show that.
			 */
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing AutoPlayTrack extra gives -1, which means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// No load is started while the playlist manager is busy. If it is expanding, only the
		// refresh animation is resumed.
		boolean isBusy = Audio513059_PlaylistManager.isLoadingOrExpanding(this);
		if (! isBusy)
		{
			// Whether the playlist is expandable depends on the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio513059_track_types, R.array.Audio513059_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				refreshPlaylist((! showingTrackInfo) && (! restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A non-expandable list is built synchronously from four parallel resource arrays,
				// and the adapter is attached before any service connects.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// This folder string must match the one in expandPlaylist. It is also the prefix
				// for asset paths and the folder passed to the ringtone service.
				playlistBuilder.folder = "Audio513059/playlist_944119_810505_513059";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio513059_track_files,
						R.array.Audio513059_track_titles,
						R.array.Audio513059_track_descriptions,
						R.array.Audio513059_track_types);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				// The modes come from preferences, so a rebuilt list keeps the user's last shuffle
				// and repeat choice.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The class name is used as the playlist id, the same value that expandPlaylist
				// sets.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// refreshAdapter also restores the saved scroll position and handles auto-play if
				// the service is already bound.
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here. On a restore the saved flag
			// is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio513059_track_types,
						R.array.Audio513059_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio513059_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // make sure we only change volume of music

		// The content banner is loaded here, and onDelayedAdLoad loads it again after the base's
		// post.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdTypes.Placement.CONTENT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 applies the toolbar theme colors until a swatch arrives through onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * Chooses the repeat icon for the mode. OFF is tinted with iconColor, and ONE_TRACK and
	 * ALL_TRACKS are tinted with accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					// The primary-colour filter set here is replaced by the accent filter after
					// the switch, so ALL_TRACKS ends up accent-tinted.
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					// Unknown modes return here, so the shared filter below is skipped.
					return;
				}
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Tints the shuffle button with accentColor while shuffling and iconColor otherwise. The icon
	 * drawable is reset only for SEQUENTIAL and for unknown modes.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				}

				case SHUFFLE:
				{
					// Shuffle on keeps the current drawable and only changes its tint.
					color = accentColor;
					break;
				}

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPlayerPrefs()
	{
		// This shared file holds the repeat and shuffle modes. The list position and track are
		// kept in the activity's own preferences instead (getPreferences).
		return getSharedPreferences("com.evdenix.lagublackpinkoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The buttons show "playing" only when the service is on this activity's playlist. While
		// another playlist plays, the play button stays visible here.
		isPlaying = (isPlaying && isServiceOnThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The time view is found lazily, so calls made before the controls exist are ignored.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * Visibility is restored after stopping, because the last tick may have left the time
	 * invisible.
	 */
	private void stopTimeBlinking()
	{
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String statusText)
	{
		// The text is stored even when no view exists yet, so it is saved and restored with the
		// instance state.
		this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	/**
	 * Second stage of setting a sound. If storage permission is already held, the sound is set at
	 * once. Otherwise the user is asked, and onRequestPermissionsResult finishes the job with the
	 * stored track.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		// The pending code and track are kept so the dialog and the permission result callbacks
		// know what to finish. They are cleared right away once the permission is already held.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;

		int status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status == PackageManager.PERMISSION_GRANTED)
		{
			// Request codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE (1), TYPE_NOTIFICATION
			// (2) and TYPE_ALARM (4). Code 3 therefore becomes type 4. The context menu group ids
			// use the same 1, 2 and 3.
			switch (requestCode)
			{
				case RINGTONE_PERMISSION_CODE:
				{
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case NOTIFICATION_SOUND_PERMISSION_CODE:
				{
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case ALARM_SOUND_PERMISSION_CODE:
				{
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
		else
		{
			/* the user may want an explanation if it was previously denied */
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the system says a rationale is due, the explanation dialog comes first, and
				// its OK button sends the actual request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The pending code doubles as the permission request code,
										// so onRequestPermissionsResult can tell the three sound
										// types apart.
										ActivityCompat.requestPermissions(Audio513059.this,
												new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// With no rationale the request goes out straight away. The original code is used,
				// so the result callback can pick the sound type.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	/**
	 * Helper to generate an AlertDialog for permission requests
	 *
	 * @param message the message to be shown in the dialog
	 * @param clickListener the listener for positive and negative button clicks
	 * @param cancelListener the listener for cancellation
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
	    // One listener serves both buttons and tells them apart by the which argument. A
	    // back-press cancel goes to the separate cancel listener.
	    new AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, clickListener)
	            .setNegativeButton(android.R.string.cancel, clickListener)
	            .setOnCancelListener(cancelListener)
	            .create()
	            .show();
	}

	/**
	 * Starts the process of setting the selected track as a ringtone.
	 *
	 * @param itemIndex the index within the playlist of the affected track
	 * @param type the type of the ringtone; one of
	 *             {@link RingtoneManager#TYPE_RINGTONE},
	 *             {@link RingtoneManager#TYPE_NOTIFICATION}, or
	 *             {@link RingtoneManager#TYPE_ALARM}
	 */
	private void setRingtoneForItem(int itemIndex, int type)
	{
		// Checks the storage state, the playlist, the item and the item's kind in that order, and
		// shows a long toast for the first check that fails. When all pass, the work goes to
		// SetRingtoneService.
		final String state = Environment.getExternalStorageState();

		// The ringtone service needs mounted external storage. Otherwise only a message is shown.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem selected = (playlist.isValidIndex(itemIndex) ? playlist.itemAt(itemIndex) : null);
				if (selected != null)
				{
					// Live streams cannot become sounds. Ringtones also require telephony, while
					// notification and alarm sounds do not.
					if (selected.kind.isLive())
                    {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
					else if ((! isCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
					else
                    {
                        // The service reports back through the RINGTONE_SET and ERROR broadcasts
                        // that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evdenix.lagublackpinkoffline.SetRingtoneService.AUDIO_ITEM", selected);
                        // The folder is passed so the service can find the track file.
                        intent.putExtra("com.evdenix.lagublackpinkoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evdenix.lagublackpinkoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
				}
				else
                {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
			}
			else
            {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called after the user has granted or denied the storage permission.
	 *
	 * @param requestCode the request code
	 * @param permissions the list of permissions affected
	 * @param grantResults the result of each permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The index is read before the pending fields are reset at the end, which happens whatever
		// the result.
		int position = this.pendingTrackIndex;

		switch (requestCode)
		{
			case RINGTONE_PERMISSION_CODE:
			{
				// An empty result array means the request was interrupted, and it is treated as a
				// denial.
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_SOUND_PERMISSION_CODE:
			{
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_SOUND_PERMISSION_CODE:
			{
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				// Codes other than the three sound codes go to the platform, but the pending
				// fields are still reset below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Indicate whether the telephony is supported by the installed device.
	 *
	 * @return true if ringtones can be assigned, false otherwise
	 *
	 * @see TelephonyManager
	 */
	private boolean isCellularPhone()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone option is kept rather than
        // hidden when the manager cannot be obtained.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

	/**
	 * Entry point for stream-info results. The task and pending item are cleared at once, and the
	 * dialog work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		// The dialogs are changed on the handler's thread, the thread that created the activity,
		// whatever thread the load result arrives on.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown. The scroll
					// is reset so new info opens at the top.
					Audio513059.this.removeDialog(TRACK_INFO_PROGRESS);

					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Audio513059.this.showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.url);
				}
			});
		}
	}

	/* The track-info steps that the track-info callbacks and runnables call. */
	void prepareTrackInfo()
	{
		// Drops the pending fallback and failure runnables.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Cancels the running fetch with interruption and forgets the pending item, so the progress
	 * dialog's cancel listener and onDestroy find nothing left to cancel.
	 */
	void showTrackInfoPanel()
	{
		if (trackInfoTask != null)
			trackInfoTask.cancel(true);
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfoViews()
	{
		// New info opens at the top. onPrepareDialog(2) shows the strings.
		trackInfoScrollY = 0;
	}

	/**
	 * Builds the dialog text for a stream. Any description is joined to the title, and the server
	 * status lines go into trackInfoShoutcast.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		String status;

		// This compares references with the shared empty instance, so only that exact object is
		// treated as "no info".
		if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
		{
			String line = System.getProperty("line.separator");
			String description = trackInfo.getDescription();

			// A description from the track info is added below the title, after one blank line.
			if (description.length() > 0)
				trackInfoTitle = item.title + line + line + description;
			else
				trackInfoTitle = item.title;

			// Any non-zero server status counts as online.
			int stringId =
					(trackInfo.serverStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);

			// Five lines are joined with the platform line separator: status, current and unique
			// listeners, peak, maximum and bitrate. With currentListeners 12 and uniqueListeners
			// 9, the second line's two placeholders receive 12 and 9.
			status = getString(stringId) + line +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + line +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + line +
					getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + line +
					getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			status = "";
		}

		// Artist, album and year are always cleared here, so onPrepareDialog hides their sections.
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Checks whether the given HTML differs from the last bad HTML seen.
	 *
	 * @param html the HTML to check
	 *
	 * @return true if the html is new; false otherwise
	 */
	private boolean hasNewBadHtml(String html)
	{
		// A null value counts as not new. Any other value counts as new unless it equals
		// lastBadHtml.
		return ! (html == null || html.equals(lastBadHtml));
	}

	/* Brings the cache state of the playlist items in line with the cached files and the player. */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The host has to be set before execute(). doInBackground reads its fields without a null
		 * check and off the main thread.
		 */
		Audio513059 host;

		/**
		 * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, and nothing
		 * needs to be undone here.
		 */
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object data)
		{
			// doInBackground always returns the boxed changed flag, so this cast holds.
			Boolean changed = (Boolean)data;

			// Cancelled runs, as from onStop, never touch the list. A run with no changes does not
			// redraw it either.
			if (! isCancelled() && (changed) && (host.recyclerView != null))
			{
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object[] data)
		{
			boolean changed = false;

			if ((host.playlist != null) && (host.audioCacheService != null))
			{
				// Both preferences are read once per run, so a change made during the run takes
				// effect on the next sync.
				boolean keepCached = CachePrefs.isKeepCached();
				boolean autoDownload = CachePrefs.isAutoDownload();

				if (host.audioService != null)
				{
					// Worked out once per run. A track change during the loop is seen only by the
					// next sync.
					boolean serviceIsThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
					// When the service is on another playlist the empty item is used. In that case
					// the PLAYING/STREAMING reset below applies to every cached item, whatever
					// matches() returns.
					AudioItem curItem = (serviceIsThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty());

					int srcSize = host.playlist.size();
					// Checking for cancellation on each item lets onStop end a long list early.
					for (int i = 0; (i < srcSize) && (! isCancelled()); i++)
					{
						AudioItem item = host.playlist.itemAt(i);
						if (item == null)
							continue;

						String url = item.url;
						boolean isCurrentTrack = item.matches(curItem);

						if (host.audioCacheService.isCached(url))
						{
							CacheItem cacheItem = host.audioCacheService.getItem(url);

							// Pinned items are only ever marked not downloaded here. A pinned item
							// whose file is present and kept is left as it is.
							if (cacheItem.pinned)
							{
								// A pinned item counts as available only while keep-cached is on
								// and a file exists at the cache service's path for its URL.
								boolean available = (keepCached && host.hasCachedFile(url));
								if (! available)
								{
									host.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
							}
							else
							{
								// An unpinned item that claims to be downloaded is either
								// confirmed or reset to NONE. Both paths count as a change.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// For example, with keep-cached off, an unpinned DOWNLOADED
									// item goes back to NONE even if its file is still on disk.
									boolean available = (keepCached && host.hasCachedFile(url));
									if (available)
										host.audioCacheService.setDownloaded(url, true);
									else
										host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}

							// The state is read from the CacheItem fetched above, before the
							// setDownloaded/setItemStatus calls in this iteration.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are pushed to the downloader only when auto-download is
							// on and the item is a downloadable, non-live file.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if ((item.isDownloadable()) && (! item.kind.isLive()))
									host.audioCacheService.queueDownload(item.url);
							}
							else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									((! serviceIsThisPlaylist) || (! isCurrentTrack)))
							{
								// A row left marked PLAYING or STREAMING by an earlier session
								// shows STOPPED unless it is the service's current track on this
								// list.
								host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// This runs for the current track whether or not it was found in the
						// cache, and it overrides any state set above for it.
						if (serviceIsThisPlaylist && isCurrentTrack)
						{
						    // The current track becomes STREAMING or PLAYING while the service
						    // plays and PAUSED while it is paused. A stopped current track keeps
						    // whatever state it had.
						    if (host.audioService.isPlaying())
							{
								host.audioCacheService.setItemStatus(url,
										(host.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING :
												CacheItem.CacheState.PLAYING));
								changed = true;
							}
							else if (host.audioService.isPaused())
							{
								host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the downloaded flags are reconciled. The
					// continue statements skip items that need no change, so they do not set the
					// changed flag.
					int srcSize = host.playlist.size();
					for (int i = 0; (i < srcSize) && (! isCancelled()); i++)
					{
						AudioItem item = host.playlist.itemAt(i);
						if (item == null)
							continue;

						String url = item.url;

						if (host.audioCacheService.isCached(url))
						{
							CacheItem cacheItem = host.audioCacheService.getItem(url);

							// The offline path handles pinned items the same way as above, but
							// counts a change only when a state is actually written.
							if (cacheItem.pinned)
							{
								boolean available = (keepCached && host.hasCachedFile(url));
								if (! available)
									host.audioCacheService.setDownloaded(url, false);
								else
									continue;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean available = (keepCached && host.hasCachedFile(url));
								if (available)
									host.audioCacheService.setDownloaded(url, true);
								else
									host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							else
							{
								continue;
							}

							changed = true;
						}
					}
				}
			}

			// The primitive is boxed to Boolean for onPostExecute.
			return changed;
		}
	}

	/**
	 * Checks whether a cached file exists.
	 *
	 * @param fileName the track's url, the cache key
	 *
	 * @return true if the cached file exists; false otherwise
	 */
	private boolean hasCachedFile(String fileName)
	{
		// The result is false without a bound cache service or for a null or empty file name.
		return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				(new File(audioCacheService.getPath(fileName))).exists());
	}

	/**
	 * Called when the toolbar colors are known.
	 *
	 * @param toolbarColor the primary toolbar color, or -1 if none
	 * @param textColor the color for the player controls
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar color, so the controls keep their background. The swatch is applied
		// either way.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(textColor);
	}

	/**
	 * Works out accentColor and iconColor, then tints every control. With -1 and no toolbar theme,
	 * accentColor keeps its previous value, which at first is the field's default.
	 */
	private void applyThemeColors(int colorableSwatch)
	{
		// -1 means the color comes from the toolbar theme's contrast color.
		if (colorableSwatch == -1)
		{
			int selectedThemeId = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
			// A theme id of 0 means no toolbar theme was found. The accent color then keeps its
			// previous value.
			if (selectedThemeId != 0)
			{
				colorableSwatch = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, selectedThemeId));
				accentColor = colorableSwatch;
			}
		}
		else
		{
			accentColor = colorableSwatch;
		}

		// The icon color follows the accent color unless a toolbar theme supplies a secondary
		// color.
		iconColor = accentColor;

		// The theme is looked up again because the -1 branch above may not have run. Its secondary
		// colour, with accentColor as the fallback, becomes iconColor.
		int selectedThemeId = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
		if (selectedThemeId != 0)
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeResource(this, selectedThemeId), accentColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * Asks the manager service to build the list from the four resource arrays and save it as the
	 * JSON file. The outcome arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio513059_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio513059/playlist_944119_810505_513059";
		playlistBuilder.source = Playlist.Source.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		// The manager reads the playlist from its static slot. That slot must be filled before the
		// service is started.
		Audio513059_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio513059_track_files);
		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio513059_track_titles);
		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio513059_track_descriptions);
		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio513059_track_types);
		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", "Audio513059_playlist.json");
		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * Writes the current playlist to the same JSON file that refreshPlaylist loads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.SAVE", null,
				this, Audio513059_PlaylistManager.class);
		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", "Audio513059_playlist.json");
		// The static slot is set before startService for the same reason as in expandPlaylist.
		Audio513059_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/* Hands the given playlist to the service, keeping the track the service is on. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.clearExpansion();
				if (! servicePlaylist.isEqualTo(playlist))
				{
					// A service that is on a different playlist keeps its own list, and nothing
					// here replaces it.
					if (! servicePlaylist.isSameAs(newPlaylist))
						return;

					// If the service's stored index is -1 or no longer points at the item it is
					// playing, the playing item is looked up in the new list, first as an item and
					// then by URL. An index that is still -1 leaves the new list's current index
					// unchanged.
					int index = servicePlaylist.currentIndex();
					if ((index == -1) || (! AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOf(item.url);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The service's playback state is copied onto the new list whenever the service
				// has a playlist, including when the lists differ.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Once the checks pass, the service takes the new list with its current index aligned
			// to the playing item, so position is carried over by index rather than by object.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Attaches the current playlist to the list, scrolls to the saved row and uses up any
	 * auto-play request.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created only once. Later calls swap its playlist, so the same adapter
		// instance stays attached.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio513059));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The position is read from the activity-private preferences written by savePlaybackState.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean serviceIsThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play never interrupts playback of this playlist. It starts only when the
				// service is stopped, or paused on another list. The request is dropped either
				// way.
				if (audioService.isStopped() || (audioService.isPaused() && (! serviceIsThisPlaylist)))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With no request pending, the method returns before the pendingAutoPlay reset
				// below.
				if (! pendingAutoPlay)
					return;

				boolean serviceIsThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (! serviceIsThisPlaylist)))
					playTrack(0);
			}

			pendingAutoPlay = false;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An EXPANDED status triggers a new expansion and skips the load. A SAVED status reloads
		// only a file older than one day.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio513059_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a preference changed while the screen was stopped applies.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested blocks a second bind while the first connection is still pending.
		// onStop resets both flags so the next start binds again.
		if (! serviceBound && ! serviceBindRequested)
		{
			serviceBindRequested = true;

			/* Start the service if necessary. */
			Intent intent = new Intent("com.evdenix.lagublackpinkoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYER_TYPE", 0);
			// Both services are bound together, and their connections can arrive in either order.
			// startCacheSync waits until both have arrived.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered and nulled in onStop. The
		// next onStart then registers a new one.
		if (audioServiceReceiver == null)
		{
			// These actions must match the ones AudioServiceReceiver tests for, or the broadcasts
			// are never delivered to it.
			IntentFilter intentFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evdenix.lagublackpinkoffline.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.evdenix.lagublackpinkoffline.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		/* Update the controls.
		 *
		 * NOTE: If the service connection is still needed, we'll end up
		 * updating twice.
		 */
		updatePlayerControls();
	}

	/**
	 * Brings the seek bar, time texts, title, buttons and progress loop in line with the service.
	 * When the service is missing or on another list, everything is reset to the no-track look.
	 */
	private void updatePlayerControls()
	{
		// The seek bar is looked up on every call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isServiceOnThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar's maximum is the duration, so getPosition values can be used as
					// progress directly.
					seekBar.setMax(audioService.getDuration());

					/* If there is no title view yet, no status text, or the
					 * status text still says no track, show the title of the
					 * current track.
					 */
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());

					int currentPosition = audioService.getPosition();
					String timeText = "0:00";
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						timeText = TimeFormat.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					timeText = "0:00";
					if (duration != -1)
						timeText = TimeFormat.format(duration);
					// A total of -1 from the service shows as 0:00.
					setTotalTimeText(timeText);

					/* Only use the progressRunnable if we're playing. */
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every update. A user drag always updates the time
				// text, but it seeks only when the service is on this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek. The programmatic setProgress calls made elsewhere
						// would otherwise loop back into seekTo.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isServiceOnThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				// Later paths check for this no_track text before they overwrite the title.
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves only the dialog and title state plus a few flags. The playlist itself is reloaded by
	 * the manager or rebuilt in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The key is absent when no fetch is pending, and it then reads back as null in onCreate.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is written only while the dialog is showing. Otherwise the restore
		// falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop()
	{
		// Undoes what onStart set up: the playlist is saved, the sync is cancelled, both services
		// are unbound and the four receivers are removed.
		super.onStop();

		// The playlist is saved on every stop unless a save is already running.
		if (playlistExpandable && (! Audio513059_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();

		// The sync task is cancelled so it does not redraw a stopped activity.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is undone too. The flags are reset so onStart
		// binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
		}

		if (cacheServiceBound || serviceBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// Cleared only after both unbinds, because the cache unbind above also checks it.
		serviceBindRequested = false;

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped and looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// The next expandPlaylist, or a menu created while startProgressWhenReady is set, starts
		// it again.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A running metadata fetch is cancelled so it cannot post dialogs to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// With the service cleared, any late receiver or handler work takes its no-service branch.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set during a configuration change and cleared again in the next onPause.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Registered for the ringtone service's two results. Neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evdenix.lagublackpinkoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				/* Nothing to do when the ringtone has been set. */
			}
			else if ("com.evdenix.lagublackpinkoffline.SetRingtoneService.ERROR".equals(action))
			{
				/* Errors are ignored. */
			}
		}
	}

	/**
	 * Receives the results of the playlist manager: loading, saving and
	 * expanding the playlist, and errors from any of these.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The flag is computed before the playlist field is replaced. After the assignment
				// below, the comparison would be made against the freshly loaded playlist. A
				// service with no playlist at all also counts as being on this one.
				boolean serviceIsThisPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through its static slot, not through the intent.
				Playlist pl = Audio513059_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					/* Do this before passing the playlist to other code */
					playlist = pl;

					// The modes saved in preferences overwrite whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist may already have given the service this list. The
					// setPlaylist call below repeats that when the flag is true.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved again right away, with the modes applied.
					savePlaylist();

					if (serviceIsThisPlaylist)
					{
						// The service gets the new object only if it had no playlist or was on
						// this one.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerControls();

					if ((audioService != null) && isServiceOnThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (timeBlinker != null)
								timeBlinker.start();
						}
					}
				}
			}
			else if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed or missing load falls back to building the playlist by expansion.
				expandPlaylist();
			}
			else if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except that there is no save here (the expand
				// request asked the manager to save) and no control refresh.
				boolean serviceIsThisPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio513059_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					/* Do this before passing the playlist to other code */
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceIsThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when no playlist was delivered.
				stopRefreshAnimation();
			}
			else if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws on an unknown status name. Only expansion errors stop the
					// animation.
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch(stat)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default: break;
					}
				}
			}
		}
	}

	/**
	 * The manager loads the saved file when it is no older than the given age. A value of 0 forces
	 * a new load.
	 */
	private void refreshPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.evdenix.lagublackpinkoffline.Audio513059.PlaylistManager.action.LOAD", null,
				this, Audio513059_PlaylistManager.class);
		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.FILENAME", "Audio513059_playlist.json");
		// For example, DAY_IN_MILLIS accepts a file saved up to 86,400,000 ms earlier.
		intent.putExtra("com.evdenix.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Preparing the progress dialog is what starts the metadata fetch, so each showing starts
		// a new task.
		if (id == TRACK_INFO_DIALOG)
		{
			// The five sections follow one pattern: heading, divider and text are shown with the
			// string when it is non-empty, and all three are hidden when it is null or empty.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String titleString = null;
					// An empty or null title shows the track_has_no_title string instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleString = trackInfoTitle;
					else
						titleString = getString(R.string.track_has_no_title);
					text.setText(titleString);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is restored only inside the description branch, so a dialog
						// without a description opens at the top.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the restored text has been
							// laid out. Scrolling before layout would not move the view.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS)
		{
			// The pending item's kind picks the loader. Live items use the stream-info task, local
			// items read tags from the bundled asset, and anything else fetches remote metadata by
			// URL.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Stream info is fetched only for a URL that differs from lastBadHtml. Otherwise
				// the dialog opens with empty info at once.
				if (item.kind.isLive())
				{
					if (hasNewBadHtml(item.url))
					{
						StreamInfoTask detailTask = new StreamInfoTask(new Audio513059_StreamInfoCallback(this, item));
						trackInfoTask = detailTask;
						detailTask.execute(item.url);
						return;
					}

					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				TrackLoadListener eventHandler = new Audio513059_TrackLoadListener(this, item);

				if (item.isLocal())
                {
					LocalFileMetadataTask detailTask = new LocalFileMetadataTask(eventHandler);
					trackInfoTask = detailTask;

					try
					{
						String path = item.url;

						// The asset path is the playlist folder joined with the item URL. For
						// example, URL "a.mp3" becomes "<folder>/a.mp3". An empty or null folder
						// uses the URL alone. A screen recreated with the dialog up may still be
						// loading its playlist; its tracks are in the screen's own folder.
						String folder = playlist != null ? playlist.folder : "Audio513059/playlist_944119_810505_513059";
						if ((folder != null) && (! "".equals(folder)))
							path = folder + "/" + path;

						// openFd throws IOException when the asset is missing or stored
						// compressed, which sends control to the fallback below.
						detailTask.execute(getAssets().openFd(path));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							// Posted so that it runs after onPrepareDialog returns and the
							// progress dialog is already on screen.
							handler.post(new Audio513059_TrackInfoWithoutTags(this, item));
						}
					}
					return;
                }

                // The task is stored before execute, so a cancel from the dialog can reach it at
                // once.
                RemoteMetadataTask detailTask = new RemoteMetadataTask(eventHandler);
                trackInfoTask = detailTask;
                detailTask.execute(item.url);
				return;
			}

			// With no pending item the progress dialog is dismissed with a toast. It is posted so
			// that it runs after the dialog has been shown.
			if (handler != null)
			{
				handler.post(new Audio513059_TrackInfoFailure(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens, so toolbar
	 * taps and indicator taps stay in step.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the OFF entry.
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when one of the buttons on the screen is clicked.
	 *
	 * @param view the view that was clicked
	 */
	@Override
	public void onClick(View view)
	{
		// Routes clicks from the player buttons and indicators by view id.
		if (view == null)
			return;

		int buttonClicked = view.getId();

		if (buttonClicked == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands this playlist to the service first, which takes the service
				// away from any other screen's list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// The play button starts the playlist's current index, or 0 when there is no
				// playlist.
				intent.putExtra("com.evdenix.lagublackpinkoffline.extra.TRACK_INDEX", (playlist != null ? playlist.currentIndex() : 0));
				intent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (buttonClicked == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonClicked == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (buttonClicked == R.id.prev)
		{
			// When the service is on another list, previous and next only move this playlist's
			// current index and redraw the list. Nothing is played.
			if (isServiceOnThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				/* Force a refresh and update the buttons. */
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Audio513059.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonClicked == R.id.next)
		{
			if (isServiceOnThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				/* Force a refresh and update the buttons. */
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Audio513059.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonClicked == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Each tap toggles between the two modes and shows a toast naming the new one.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (buttonClicked == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

	private void startRefreshAnimation()
	{
		// If the menu has not been created yet, the animation is deferred. onCreateOptionsMenu
		// starts it once the refresh item exists.
		startProgressWhenReady = (refreshMenuItem == null);
		if (! startProgressWhenReady)
			refreshMenuItem.setActionView(R.layout.refresh_progress);
	}

	/**
	 * Clearing the flag stops a later onCreateOptionsMenu from restarting a finished spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * Each managed dialog is built once. showDialog reuses it until removeDialog drops it, which
	 * is why the progress dialog is removed after every fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);

				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog by button or by cancel clears the flag, so a
								// restored instance does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling does something only while a fetch task exists. The dialog is
						// then removed rather than kept for reuse.
						if (trackInfoTask != null)
						{
							// The task is cancelled with interruption, and the pending item is
							// cleared so the progress dialog's next preparation cannot restart the
							// same fetch.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS);
						}
					}
				});

				return progressDialog;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Shuffle items also reach super, because handledInternally is cleared for them.
		boolean handledInternally = true;

		Playlist.RepeatMode newRepeatMode = null;
		Playlist.ShuffleMode newShuffleMode = null;

		int itemId = menuItem.getItemId();
		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				// This entry only shows a toast saying there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh:
			{
				// The list position and track are saved before the playlist is rebuilt.
				savePlaybackState();
				// The rebuild ends in a PLAYLIST_EXPANDED broadcast, which PlaylistManagerReceiver
				// handles.
				expandPlaylist();

				break;
			}

			case R.id.repeat_mode_all:
			{
				// The repeat entries need a playlist. Without one they fall through to the
				// platform default.
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
				}
				else
				{
					handledInternally = false;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
				}
				else
				{
					handledInternally = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
				}
				else
				{
					handledInternally = false;
				}

				break;
			}

			case R.id.share:
			{
				String nowPlaying = "";

				// Sharing prefers the track the service holds. Remote items add their URL. With
				// nothing playing, the share text falls back to the listening source name.
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackName = audioService.getTitle();
					if ((trackName != null) && (trackName.length() > 0) &&
							(! trackName.equals(getString(R.string.no_track))))
						nowPlaying = getString(R.string.listening_to, trackName);

					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying = nowPlaying + " ";
						nowPlaying = nowPlaying + item.url;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1))
				{
					// With no track held by the service, the playlist's current item is described
					// instead.
					nowPlaying = describeNowPlaying(playlist.getCurrent());
				}

				// AppNames resolves the source id to its string, so with the default source the
				// text reads listening_to filled with the app_name text.
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppNames.getName(this, listeningSource));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				handledInternally = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				handledInternally = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			default:
			{
				handledInternally = false;
				break;
			}
		}

		if (! handledInternally)
		{
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's state and index, in this activity's
	 * own preferences. refreshAdapter reads listIndex back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// The playback state name and the current index are stored only when a
						// playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflates the list menu, promotes or removes share, keeps refresh only when needRefreshAction
	 * is set, then defers to the base.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. Without it, refreshMenuItem
		// stays null and animations are deferred.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The group id selects the action and the item id is the playlist index. Every handled group
	 * ends by returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AudioItem item;
		int itemId = menuItem.getItemId();

		// An id of -1 is not a track item. For track items the item id is the playlist index and
		// the group id selects the action.
		if (itemId == -1)
			return super.onContextItemSelected(menuItem);

		int index = itemId;

		int groupId = menuItem.getGroupId();
		switch (groupId)
		{
			// Group 6 is the track-info entry added in onCreateItemMenu. The info is fetched when
			// the progress dialog is prepared.
			case 6:
			{
				if (playlist != null)
				{
					item = playlist.itemAt(index);
					if (item != null)
					{
						pendingTrackItem = item;
						showDialog(TRACK_INFO_PROGRESS);
					}
				}
				break;
			}

			case 1:
			{
				if (! ringtoneMenuEnabled)
					break;

				// The system-settings permission is handled first. Storage permission is checked
				// only in setSoundWithPermission, after settings access is available.
				if (canWriteSettings())
					setSoundWithPermission(RINGTONE_PERMISSION_CODE, index);
				else
					requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, index);
				break;
			}

			case 2:
			{
				if (! notificationMenuEnabled)
					break;

				if (canWriteSettings())
					setSoundWithPermission(NOTIFICATION_SOUND_PERMISSION_CODE, index);
				else
					requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_CODE, index);
				break;
			}

			case 3:
			{
				if (! alarmMenuEnabled)
					break;

				if (canWriteSettings())
					setSoundWithPermission(ALARM_SOUND_PERMISSION_CODE, index);
				else
					requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_CODE, index);
				break;
			}

			case 4:
			{
				if (! shareMenuEnabled)
					break;

				Intent intent = null;
				if (playlist != null)
				{
					item = playlist.itemAt(index);
					if (item != null)
					{
						String nowPlaying = describeNowPlaying(item);

						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to, AppNames.getName(this, listeningSource));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
				break;
			}

			// Group 11 downloads the item and plays it when the download is done. The cache
			// service is given a PendingIntent for a PLAY intent that carries the index, the
			// playlist id, the manager prefix and a reload intent.
			case 11:
			{
				if (playlist != null)
                {
					item = playlist.itemAt(index);
					if ((item != null) && (item.isDownloadable()) && (! item.kind.isLive()))
                    {
						/* build the PendingIntent to play the track once downloaded */
						int playRequestCode = RequestCodes.next();
						Playlist localPlaylist = playlist;
						String trackName = item.title;

						Intent serviceIntent = new Intent("com.evdenix.lagublackpinkoffline.audio.action.PLAY",
								null, this, AudioService.class);

						serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYER_TYPE", 0);
						if (localPlaylist != null)
							serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYLIST_ID", localPlaylist.id);
						serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio513059_PlaylistManager.getActionPrefix());
						// A title is attached only when it is non-empty.
						if ((trackName != null) && (! trackName.isEmpty()))
							serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.TITLE", trackName);

						// The play intent carries a PendingIntent that reloads the saved playlist,
						// so the service can rebuild the list the index refers to.
						Intent loadIntent = Audio513059_PlaylistManager.createLoadIntent(this, "Audio513059_playlist.json");
						// The reload intent gets its own request code, separate from the play
						// intent's.
						serviceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// If no PendingIntent is available, no download is started.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, serviceIntent, 0);
						if (autoPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}

						// A bound cache service is called directly. Otherwise the same request
						// goes out as a DOWNLOAD intent with the auto-play flag and the
						// PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.download(item.url, false, true, autoPlayIntent);
						}
						else
						{
							Intent cacheServiceIntent = new Intent("com.evdenix.lagublackpinkoffline.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", item.url);
							cacheServiceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.AUTOPLAY", true);
							cacheServiceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}

			// Group 12 queues a download without auto-play, under the same downloadable and
			// non-live checks.
			case 12:
			{
				if (playlist != null)
                {
					item = playlist.itemAt(index);
					if ((item != null) && (item.isDownloadable()) && (! item.kind.isLive()))
                    {
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(item.url);
						}
						else
						{
							Intent cacheServiceIntent = new Intent("com.evdenix.lagublackpinkoffline.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", item.url);
							cacheServiceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
                    }
				}
				break;
			}

			case 13:
			{
				// Cancelling a download needs the bound cache service, and there is no intent
				// fallback.
				if ((playlist != null) && (audioCacheService != null))
				{
					item = playlist.itemAt(index);
					if (item != null)
						audioCacheService.cancelDownload(item.url);
				}
				break;
			}

			// Both groups just play the row.
			case 14:
			case 15:
			{
				playTrack(index);

				break;
			}

			case 16:
			{
				// Same-list and current-track checks keep a pause from stopping a track that
				// belongs to another list or another row.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(index))
				{
					// Pause and stop act only when this index is the track the service is on, in
					// this same playlist.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case 17:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(index))
                {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					// Restarting the current track seeks to 0. For any other track, only the
					// stored cache progress is reset, and only when the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
	                {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.urlAt(index), 0);

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.urlAt(index), 0);
						changed = true;
					}

					if (changed)
					{
						/* Force an update. */
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Deletes the cached file, either by a direct call or, when the cache service is not
			// bound, by a DELETE intent.
			case 19:
			{
				if (playlist != null)
				{
					item = playlist.itemAt(index);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.url);
						}
						else
						{
							Intent cacheServiceIntent = new Intent("com.evdenix.lagublackpinkoffline.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.evdenix.lagublackpinkoffline.extra.FROM_URI", item.url);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		// Handled groups return true even when their checks led them to do nothing.
		return true;
	}

	/**
	 * Asks the user to allow this app to modify system settings.
	 *
	 * @param requestCode the request code to continue with afterwards
	 * @param position the selected track within the playlist
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position)
	{
		// First stage when the app cannot write settings. The code and track are kept for
		// onActivityResult, and OK opens the system screen for this package.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen show this app's
								// switch.
								intent.setData(Uri.parse("package:com.evdenix.lagublackpinkoffline"));
								// WRITE_PERMISSION_CODE is matched in onActivityResult.
								startActivityForResult(intent, WRITE_PERMISSION_CODE);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Called with the result of an activity started by this one.
	 *
	 * @param requestCode the code which caused the subactivity to be started
	 * @param resultCode the result of the subactivity
	 * @param data the data intent (if any)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen's result code is not used. canWriteSettings is checked again
		// instead.
		switch (requestCode)
		{
			case WRITE_PERMISSION_CODE:
			{
				if (canWriteSettings())
				{
					// The pending action resumes only if both the request code and the track
					// survived the round trip to the settings screen.
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		// Super is called for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Indicates whether the app may modify system settings, which is needed
	 * for setting ringtone and other alert sounds.
	 *
	 * @return true if it can be used, false otherwise
	 */
	private boolean canWriteSettings()
    {
		// Below API 23 no runtime grant exists for writing settings, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Loads the content banner again after the base's post, on top of the load already made in
	 * onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdTypes.Placement.CONTENT);
	}
}

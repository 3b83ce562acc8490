/*
 * Shows one screen of audio tracks with player controls. Playback is handed to the bound
 * AudioService, and download state to the bound AudioCacheService. onCreate either asks
 * Audio23590_PlaylistManager to load a saved playlist file or builds the playlist from four
 * resource arrays. The manager's local broadcasts later hand back loaded or expanded playlists
 * through its static current-playlist slot. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters, so binding and receiving happen between
 * those calls. Playback broadcasts update the seek bar, time texts, title and play/pause buttons
 * only while the service plays a playlist compatible with this screen's.
 */
package com.cyrevik.alminshawi;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * Specialized activity for displaying audio files.
 *
 */
public class Audio23590
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener
	{
// Constants

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids of the two managed dialogs: the track-info result and the indeterminate progress shown
	 * while metadata loads. onCreateDialog builds them and onPrepareDialog fills them, so
	 * showDialog with either id passes through both callbacks.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * sound assignment that was waiting on that permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// context menu groups (also used as permission request codes for the sound types)
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu entry uses the track index as its item id, so onContextItemSelected reads
	 * the group to choose the action and the item id to choose the track.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
	private static final int MENU_GROUP_CACHE_QUEUE = 12;
	private static final int MENU_GROUP_CACHE_CANCEL_QUEUE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_CACHE_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_AUDIO_RESTART = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	// sound types passed to SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	/**
	 * The sound types differ from the menu group ids (the alarm group is 3, its sound type is 4).
	 * They are converted through the switches in setSoundWithPermission and
	 * onRequestPermissionsResult before startSetRingtoneService is called, and getSoundTypeName
	 * throws on any other value.
	 */
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

// Static data

	private static boolean sEnabled = true;

	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

// Fields

	private int toolbarColor;
	/**
	 * Last text put in the track title view. It is saved under "StatusText" and compared against
	 * the no_track string to decide whether a new title may overwrite it.
	 */
	@Nullable
	private String statusText;
	/**
	 * Set when the playback service connects and cleared in onDestroy; onServiceDisconnected only
	 * clears serviceBound, so callers still test this field for null.
	 */
	@Nullable
	private AudioService audioService;
	/**
	 * Registered in onStart and set back to null in onStop, so each start registers exactly one
	 * playback receiver.
	 */
	@Nullable
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and onStop unbinding it or the service
	 * disconnecting.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cache service instance from the binder. Menu actions fall back to sending intents to
	 * AudioCacheService when it is null.
	 */
	@Nullable
	private AudioCacheService audioCacheService;
	@Nullable
	private SetRingtoneReceiver ringtoneReceiver;
	@Nullable
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcast manager obtained in onCreate; onStart registers and onStop unregisters all
	 * three receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background sync started each time the cache service connects; onStop cancels it so it does
	 * not outlive the binding.
	 */
	@Nullable
	private CacheSyncTask pendingSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	@Nullable
	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info text, carried through the saved state bundle and applied
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the track-info dialog. A null or empty value hides that section together with its
	 * heading and divider.
	 */
	@Nullable
	String trackInfoTitle;
	@Nullable
	String trackInfoAlbum;
	@Nullable
	String trackInfoArtist;
	@Nullable
	String trackInfoYear;
	@Nullable
	String trackInfoShoutcast;
	@Nullable
	String trackInfoDescription;

	/**
	 * Item whose metadata is being fetched; non-null means the progress dialog should be running.
	 * It is put in the saved state so a rebuilt activity resumes the fetch.
	 */
	@Nullable
	AudioItem trackInfoItem;
	/**
	 * Loader currently fetching metadata; cancelled on destroy or when the progress dialog is
	 * cancelled.
	 */
	@Nullable
	TrackInfoLoader trackInfoTask;
	/**
	 * URL of the last live stream whose metadata came back empty, so asking again for the same
	 * stream skips the network fetch. Marked volatile so a write on one thread is seen by reads on
	 * another.
	 */
	@Nullable
	volatile String lastBadHtml;

	/**
	 * True when a saved playlist file exists. The playlist then goes through the manager service
	 * for loading, saving and re-expanding, and the refresh action is shown.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit auto-play index is set, the service connection or
	 * refreshPlaylistAdapter plays track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	@Nullable
	protected RecyclerView recyclerView;
	@Nullable
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item of the options menu; null when the refresh action is removed or the menu has
	 * not been created yet.
	 */
	@Nullable
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
	 * starts the progress once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is open; cleared by its OK button and by cancel, and saved
	 * so a restore reopens it.
	 */
	boolean showingTrackInfo;

	/**
	 * This screen's playlist. It can be replaced by the service's own compatible playlist or by
	 * one delivered from the playlist manager.
	 */
	@Nullable
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	@Nullable
	private AudioCacheObserver cacheObserver;
	/**
	 * Views looked up lazily on first use; onStop clears seekBar and trackTitleView so they are
	 * looked up again after the next start.
	 */
	@Nullable
	private SeekBar seekBar;
	@Nullable
	private TextView currentTimeView;
	@Nullable
	private TextView totalTimeView;
	@Nullable
	private TextView trackTitleView;
	@Nullable
	private ImageButton playButton;
	@Nullable
	private ImageButton pauseButton;

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate and used to get
	 * the screen title for share text; stays -1 when no entry matches.
	 */
	int activityIndex = -1;

	/**
	 * A sound assignment waiting on a permission, with -1 meaning none. pendingSoundType holds a
	 * menu group id such as MENU_GROUP_ALARM_SOUND, not a SOUND_TYPE value.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so quick mode toggles replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * Initial tint values, replaced by applyTheme once the toolbar theme colours are resolved.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is set before bindService and stays true until onStop, so a second onStart
	 * does not bind again while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates each context menu entry in onTrackContextMenu and its handling in
	 * onContextItemSelected; shareOptionEnabled gates the toolbar share item.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * What the next blink run shows: false makes the first run hide the current-time text and then
	 * flip this to true.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it runs posted work on the main thread; loader callbacks post
	 * dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once by the
	 * service connection or by refreshPlaylistAdapter and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Reconciles this screen's playlist with the service's one when the playback service connects,
	 * then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			// The binder holds a reference to the service; get() yields the instance used by every
			// later call.
			audioService = (AudioService)((LocalBinder)binder).service.get();
			serviceBound = true;
			updatePlaybackUi();
			// Reconnecting to a paused service that plays this playlist starts the blinking
			// current-time text, as the Paused broadcast would.
			if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
				startBlink();

			if (playlist != null && audioService != null)
				{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist compatible with ours, that object is
				// adopted so position and state are shared. If it holds none or an empty one, ours
				// is handed over. A non-empty incompatible one is left in place.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
					if (playlist.isCompatibleWith(servicePlaylist))
						{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoAdvance(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
						}
					}
				else
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoAdvance(false);
					}

				// An explicit index from the intent wins over the generic flag; both are cleared
				// afterwards so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0)
					{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					}
				else if (autoPlayPending)
					{
					playTrack(0);
					autoPlayPending = false;
					}
				}

			// Indicators are redrawn from the stored modes after the playlist may have been
			// swapped.
			updateModeIndicators();
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
			}
		};

	/**
	 * Points the cache service at the shared cache file and merges this screen's own file into it
	 * before syncing cache states.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			audioCacheService = (AudioCacheService)((LocalBinder)binder).service.get();
			cacheServiceBound = true;

			// switch the service to the shared cache file
			AudioCacheService cacheService = audioCacheService;
			// Switches to the shared file when the service has none or a different one. With a
			// loaded cache map and a named current file, that file is saved and closed first, so
			// its entries are kept.
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0)
				{
				if (cacheService.cacheMap != null)
					{
					if (!cacheFilename.equals(cacheService.currentFile))
						{
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
							{
							cacheService.setCurrentFile(cacheFilename, true);
							}
						else
							{
							cacheService.requestSave(cacheService.currentFile);
							cacheService.closeCache(cacheService.currentFile);
							cacheService.setCurrentFile(cacheFilename, false);
							}
						}
					}
				else
					{
					cacheService.setCurrentFile(cacheFilename, false);
					}
				}

			// merge this screen's own cache file into the shared one
			AudioCacheService mergeService = audioCacheService;
			String mergeFilename = "Audio23590_cache.dat";
			// The merge runs only when this screen's file was not recorded as missing and is not
			// already the current file; AudioCacheLoader is asked to merge its entries and delete
			// it.
			if (mergeFilename.length() > 0 && !AudioCacheService.hasNotFound(mergeService, mergeFilename)
					&& !mergeFilename.equals(mergeService.currentFile))
				{
				Intent intent = new Intent(mergeService, AudioCacheLoader.class);
				intent.putExtra("com.cyrevik.alminshawi.extra.FILENAME", mergeFilename);
				intent.putExtra("com.cyrevik.alminshawi.extra.MERGE_AND_DELETE", true);
				mergeService.startService(intent);
				}

			// The sync needs the cache service, so it is started here. The reference lets onStop
			// cancel it.
			pendingSyncTask = new CacheSyncTask();
			pendingSyncTask.activity = Audio23590.this;
			pendingSyncTask.execute();
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			cacheServiceBound = false;
			cacheObserver = null;
			}
		};

	/**
	 * Each run flips the current-time text between visible and invisible; startBlink and stopBlink
	 * post and remove the task through the scheduler's handler.
	 */
	@Nullable
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable()
		{
		@Override
		public final void run()
			{
			if (currentTimeView != null)
				{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Every second while playing, copies the service position into the seek bar and time text. An
	 * unknown position (-1) shows "0:00". It stops rescheduling itself once playback is no longer
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					int position = audioService.getPosition();
					if (position != -1)
						{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
						}
					else
						{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
						}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};

// Implementation of PlaylistAdapter interfaces

	@Override
	public final void onTrackClick(int index)
		{
		// A negative index means the adapter had no valid row, so nothing is played.
		if (index < 0)
			return;

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index)
		{
		// No entries are added without a playlist or for an index outside it. The track-info entry
		// needs a real item, and the ringtone entry needs a device with telephony.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
			{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}

// Overrides of AndromoActivity methods

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		// Localized screen title used as the analytics label; the same string is set as the
		// toolbar title in onCreate.
		return (getString(R.string.Audio23590_activity_title));
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return ("Audio");
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		// The same class-name array onCreate scans to find activityIndex.
		return (getResources().getStringArray(R.array.activity_000_classes));
		}

	@Override
	protected boolean isParentReachable()
		{
		return (parentChecker.check(this, "material"));
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return (true);
		}

	@Override
	protected void onToolbarSwatchReady(int barColor, int titleTextColor)
		{
		// The music control bar background is matched to the toolbar colour. The theme is applied
		// either way with the title text colour, and applyTheme treats -1 as "resolve from the
		// theme".
		if (barColor != -1) // NOTE: barColor == -1, when toolbar is disabled
			{
			this.toolbarColor = barColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
				{
				controlLayout.setBackgroundColor(toolbarColor);
				}
			}
		applyTheme(titleTextColor);
		}

	private static String getAnalyticsEvent()
		{
		// Yields "audio_event".
		return ("Audio".toLowerCase() + "_event");
		}

// Implementation of OnClickListener interface

	@Override
	public void onClick(View v)
		{
		// Dispatches on the clicked view's id. Transport buttons need the bound service, while
		// prev and next fall back to moving the local selection.
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
			{
			if (audioService == null)
				return;

			// Play hands this playlist to the service and starts it at the playlist's current
			// index (0 without a playlist) with player type 0.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyrevik.alminshawi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
			intent.putExtra("com.cyrevik.alminshawi.extra.PLAYER_TYPE", 0);
			startService(intent);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			}
		else if (id == R.id.pause)
			{
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
			}
		else if (id == R.id.stop)
			{
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
			}
		else if (id == R.id.prev)
			{
			// When the service plays this playlist, prev goes to the service. Otherwise only the
			// local selection moves back and the list is redrawn; next works the same way.
			if (isPlaylistActive())
				{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
				}
			else
				{
				if (playlist == null)
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
					}

				playlist.moveToPrevious();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		else if (id == R.id.next)
			{
			if (isPlaylistActive())
				{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				}
			else
				{
				if (playlist == null)
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
					}

				playlist.advance(Playlist.TrackAdvance.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		else if (id == R.id.indicator_shuffle)
			{
			// Toggles between sequential and shuffled order, confirming with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		else if (id == R.id.indicator_repeat)
			{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

// Implementation of AndromoActivity methods

	@Override
	public void onCreate(final Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio23590_activity_title);

		// The control bar is a ViewStub inflated with music_controls; if inflation yields no view,
		// the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View result = stub.inflate();
			if (result == null)
				{
				stub.setVisibility(View.GONE);
				}
			}

		// Play and pause are looked up only if not already cached, because updatePlayPauseButtons
		// toggles their visibility later.
		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			playButton.setOnClickListener(this);
			}
		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class among the relative names in activity_000_classes. With package
		// "com.cyrevik.alminshawi" and entry "Audio23590", the full name
		// "com.cyrevik.alminshawi.Audio23590" matches and its position becomes activityIndex.
		if (activityIndex == -1)
			{
			String[] array = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String appPackage = getPackageName() + ".";

			for (int i = 0, length = array.length; i < length; ++i)
				{
				String classEntry = array[i];
				String classEntryFull = appPackage + classEntry;
				if (className.equals(classEntryFull))
					{
					activityIndex = i;
					break;
					}
				}
			}

		// trackInfoPending is true when the dialog was open or a metadata fetch was in flight, and
		// it forces a fresh playlist load below.
		boolean trackInfoPending;
		if (savedInstanceState != null)
			{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The keys read here must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			{
			trackInfoPending = false;
			}

		// ---
		// Handle incoming intent

		Intent intent = getIntent();
		// The auto-play index is read on every creation, including recreation after rotation.
		if (intent != null)
			{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}

		autoPlayPending = false;

		// While the manager is not busy, a saved playlist is loaded through it; otherwise the
		// playlist is built at once from resources.
		if (!Audio23590_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable)
				{
				needRefreshAction = true;

				// a fresh start accepts a day-old saved playlist, a restore with track info always reloads
				long maxAgeMilliSeconds = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
				// With the day limit, a fresh start asks for a file at most 86,400,000 ms old;
				// with 0 a restore always reloads.
				loadPlaylist(maxAgeMilliSeconds);
				}
			else
				{
				// Builds the playlist from four parallel resource arrays (files, titles,
				// descriptions, types), using the stored shuffle and repeat modes. It uses the
				// same key as expandPlaylist so both produce the same playlist identity.
				Playlist.PlaylistExpander initialPlaylistExpander = new Playlist.PlaylistExpander(this);

				initialPlaylistExpander.key = "Audio23590/playlist_232075_62321_23590";

				initialPlaylistExpander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;

				Resources resources = getResources();
				initialPlaylistExpander.setResources(
						resources.getStringArray(R.array.Audio23590_track_files),
						resources.getStringArray(R.array.Audio23590_track_titles),
						resources.getStringArray(R.array.Audio23590_track_descriptions),
						resources.getStringArray(R.array.Audio23590_track_types));

				initialPlaylistExpander.sourceType = Playlist.SourceType.AUTOMATIC;

				initialPlaylistExpander.shuffleMode = getShuffleMode();
				initialPlaylistExpander.repeatMode = getRepeatMode();

				initialPlaylistExpander.ownerClassName = getClass().getName();

				playlist = initialPlaylistExpander.build();
				refreshPlaylistAdapter();
				}
			}
		else
			{
			// The manager is already working, so nothing new is started. A fresh start only
			// decides whether the refresh action applies, and an expansion in progress shows the
			// progress indicator, deferred until the menu exists.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
				}

			if (Audio23590_PlaylistManager.isExpanding(this))
				showRefreshProgress();
			}

		// ---

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad content is attached to the content ad container; onDelayedAdLoad repeats this later.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		// The display rotation is recorded at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.lastRotation = display.getRotation();

		// -1 makes applyTheme resolve the colours from the toolbar theme; onToolbarSwatchReady
		// later reapplies them with the real title colour.
		applyTheme(-1);
		}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, the share item stays in the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareOptionEnabled)
			{
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null)
				{
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareActionItem != null)
					{
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// The refresh item is kept only when a saved playlist is in use. A progress request that
		// arrived before the menu existed is carried out now.
		if (needRefreshAction)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return (super.onCreateOptionsMenu(inflater, menu, false));
		}

	// The progress indicator is started later, when the menu item is not yet available.
	private void showRefreshProgress()
		{
		// Expanding the item's action view is what shows the refresh progress; without the item,
		// the flag makes onCreateOptionsMenu do it later.
		if (refreshMenuItem != null)
			{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			}
		else
			{
			startProgressWhenReady = true;
			}
		}

	/**
	 * Collapses the progress view and clears the pending flag, so a later menu creation does not
	 * start the progress again.
	 */
	private void hideRefreshProgress()
		{
		if (refreshMenuItem != null)
			{
			MenuItemCompat.collapseActionView(refreshMenuItem);
			}
		startProgressWhenReady = false;
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		// Ads that load after creation are attached to the same container.
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

	@Override
	protected void onDestroy()
		{
		// Cancelling the metadata loader and dropping its item abandons any fetch still running
		// for this instance.
		if (trackInfoTask != null)
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		// Stores the scroll position and player state in the activity preferences, which
		// refreshPlaylistAdapter reads back.
		savePlaylistState();

		retainingInstance = false;
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		// Fills the track-info view. The title falls back to the no-title string, and each other
		// section is hidden with its heading and divider when its text is empty.
		if (id == DIALOG_TRACK_INFO)
			{
			if (!showingTrackInfo || (trackInfoView == null))
				return;

			TextView textView;

			// title
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				{
				String textValue = trackInfoTitle;
				if ((textValue == null) || (textValue.length() == 0))
					textValue = getString(R.string.track_has_no_title);
				textView.setText(textValue);
				}

			// artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
				{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
				}
			else
				{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
					}
				}

			// album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
				{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
				}
			else
				{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
					}
				}

			// year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
				{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
				}
			else
				{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
					}
				}

			// server info
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
				{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
				}
			else
				{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
					}
				}

			// description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
				{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
				}
			else
				{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// scroll to last position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// Scrolling is posted so it runs after the dialog content has been laid out;
					// scrolling earlier would have no height to move through.
					if (scrollView != null)
						{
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
			}
		else if (id == DIALOG_GETTING_TRACK_INFO)
			{
			// Starts the metadata fetch for trackInfoItem. Without an item, the removal is posted
			// so it runs after this prepare call returns.
			final AudioItem item = this.trackInfoItem;
			if (item == null)
				{
				if (handler != null)
					{
					handler.post(new Runnable()
						{
						@Override
						public void run()
							{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				return;
				}

			// Live streams query stream server metadata unless this URL was the last to come back
			// empty, in which case the dialog opens with just the item's own text.
			if (item.source.isLiveStream())
				{
				if (isNewBadHtml(item.url))
					{
					trackInfoItem = item;
					ShoutcastMetadataLoader loader = new ShoutcastMetadataLoader(new ShoutcastMetadataLoader.Listener()
						{
						@Override
						public void onMetadataLoaded(ShoutcastMetadata metadata)
							{
							showTrackInfoDialog(item, metadata);
							}
						});
					trackInfoTask = loader;
					loader.execute(new String[]{item.url});
					return;
					}

				showTrackInfoDialog(item, ShoutcastMetadata.empty());
				return;
				}

			trackInfoItem = item;

			// For file metadata, an empty loaded title falls back to the item's title, the server
			// section is blanked, and the description comes from the item. The dialog swap is
			// posted to the main thread.
			AudioMetadataLoader.Listener listener = new AudioMetadataLoader.Listener()
				{
				@Override
				public void onPropertiesLoaded(final String album, final String artist, final String year, final String title)
					{
					trackInfoTask = null;
					trackInfoItem = null;

					if (handler != null)
						{
						handler.post(new Runnable()
							{
							@Override
							public void run()
								{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

				@Override
				public void onMetadataNotFound(String title)
					{
					// Missing metadata still opens the dialog, with empty album, artist and year,
					// so those sections are hidden.
					onPropertiesLoaded("", "", "", title);
					}
				};

			if (item.isAsset())
				{
				AssetMetadataLoader loader = new AssetMetadataLoader(listener);
				this.trackInfoTask = loader;
				try
					{
					String url = item.url;
					String folder = playlist.folder;
					// Assets are opened under the playlist folder when one is set: folder "audio"
					// and url "a.mp3" give "audio/a.mp3"; an empty folder uses the url alone.
					String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + url) : url;

					loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					return;
					}
				catch (IOException e)
					{
					// If the asset cannot be opened, the dialog still appears with only the item's
					// title and description.
					e.printStackTrace();

					this.trackInfoTask = null;
					this.trackInfoItem = null;

					if (handler != null)
						{
						handler.post(new Runnable()
							{
							@Override
							public void run()
								{
								showTrackInfoDialog(item, ShoutcastMetadata.empty());
								}
							});
						}
					return;
					}
				}

			// All other items are read through a stream metadata loader given the item URL.
			StreamMetadataLoader loader = new StreamMetadataLoader(listener);
			this.trackInfoTask = loader;
			loader.execute(new String[]{item.url});
			}
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// For a saved playlist, the manager's stored status decides: EXPANDED triggers a fresh
		// expansion, and SAVED reloads the file with a one-day age limit.
		if (playlistExpandable)
			{
			AdHelper.resume();

			PlaylistStatus status = Audio23590_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	@Override
	public void onSaveInstanceState(final Bundle outState)
		{
		super.onSaveInstanceState(outState);

		// The pending item is written only when a fetch is in flight, which is how onCreate knows
		// to resume it.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// save scroll position when the dialog is visible
		if (showingTrackInfo && (trackInfoView != null))
			{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
				{
				trackInfoScrollY = view.getScrollY();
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
	protected void onStart()
		{
		super.onStart();

		// The player type is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with player type 0. serviceBinding blocks a second bind
		// while this one is pending.
		if (!serviceBound && !serviceBinding)
			{
			serviceBinding = true;
			Intent intent = new Intent("com.cyrevik.alminshawi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyrevik.alminshawi.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}

		// The cache service is bound on every start in which it is not already bound; its
		// connection callback starts the cache sync.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when onStop has cleared it, so starts never
		// register one twice.
		if (audioServiceReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.alminshawi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cyrevik.alminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cyrevik.alminshawi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cyrevik.alminshawi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cyrevik.alminshawi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		if (ringtoneReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.alminshawi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cyrevik.alminshawi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		if (playlistReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}

		// Brings the controls in line with the service state, which may have changed while
		// stopped.
		updatePlaybackUi(); // shuffle/repeat/position/etc
		}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
		{
		// Handled items leave result true; anything set false is also passed to the superclass.
		boolean result = true;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				// This item only shows a "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:

				// The scroll position is saved before expansion replaces the playlist.
				savePlaylistState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;

			case R.id.repeat_mode_off:

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;

			// The share text comes from the playing service when it is ready: "listening to" plus
			// the title (unless it is the no-track text), then the URL if shareable. Otherwise it
			// comes from the local current item, and finally from the screen title.
			case R.id.share:
				{
				String eventText = "";
				if (audioService != null && audioService.isReady())
					{
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						eventText = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
						{
						if (eventText.length() > 0)
							eventText += " ";
						eventText += audioItem.url;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					eventText = buildNowPlayingText(playlist.getCurrentItem());
					}

				String shareText = (eventText.length() == 0)
						? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
						: eventText;

				Intent eventIntent = new Intent(Intent.ACTION_SEND);
				eventIntent.setType("text/plain");
				eventIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(eventIntent);

				break;
				}

			case R.id.shuffle_mode_off:

				// These calls set result to false, so the superclass also receives the shuffle
				// items after the mode is applied.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:

				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;

			default:
				result = false;
				break;
			}

		if (!result)
			result = super.onOptionsItemSelected(item);

		return (result);
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
			{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
				{
				int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem checkedItem = submenu.findItem(menuId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
				}
			}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
			{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
				{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
					{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						break;
					}

				MenuItem checkedItem = submenu.findItem(menuId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		// The request code is the menu group id from setSoundWithPermission. A grant maps it to
		// the sound type and applies it to the pending track, and the pending values are cleared
		// afterwards whatever the outcome.
		switch (requestCode)
			{
			// The request codes are the menu group ids passed by setSoundWithPermission.
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, SOUND_TYPE_RINGTONE);
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, SOUND_TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
		}

	@Override
	protected void onStop()
		{
		super.onStop();

		// A saved playlist is written back on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio23590_PlaylistManager.isSavingOrExpanding(this))
			{
			savePlaylist();
			}

		// The sync task reads the services bound here, so it is cancelled before unbinding.
		if (pendingSyncTask != null)
			{
			pendingSyncTask.cancel(true);
			pendingSyncTask = null;
			}

		if (serviceBound)
			{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			}

		if (cacheServiceBound)
			{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			}

		if (audioServiceReceiver != null)
			{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (ringtoneReceiver != null)
			{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}

		if (playlistReceiver != null)
			{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		// The info dialog's OK and cancel both clear showingTrackInfo, so a later restore does not
		// reopen it.
		switch (id)
			{
			case DIALOG_TRACK_INFO:

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return (new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{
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
					.create());

			case DIALOG_GETTING_TRACK_INFO:
				{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running loader and forgets the item, so
				// its result does not open the info dialog.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialogInterface)
						{
						if (trackInfoTask != null)
							{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

				return (dialog);
				}

			default:
				return (super.onCreateDialog(id));
			}
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
		{
		// Returning from the system settings screen: if writing settings is now allowed and a
		// request is pending, the flow continues with the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
			{
			if (canWriteSettings())
				{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			else
				{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingInstance = true;

		return (super.onRetainCustomNonConfigurationInstance());
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// The item id is the track index set by onTrackContextMenu; -1 marks an item this screen
		// did not create.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// The item is stored first because onPrepareDialog for the progress dialog reads it to
		// start the fetch.
		if (groupId == MENU_GROUP_TRACK_INFO)
			{
			if (playlist != null)
				{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
					{
					// keep item around for the progress dialog
					trackInfoItem = audioItem;

					showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			return true;
			}

		switch (groupId)
			{
			// Sound assignment needs write-settings access first; without it the request is parked
			// and the user is sent to the settings screen.
			case MENU_GROUP_RINGTONE:

				if (ringtoneMenuEnabled)
					{
					if (canWriteSettings())
						setSoundWithPermission(MENU_GROUP_RINGTONE, trackIndex);
					else
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
					return true;
					}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:

				if (notificationMenuEnabled)
					{
					if (canWriteSettings())
						setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
					else
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
					return true;
					}
				break;

			case MENU_GROUP_ALARM_SOUND:

				if (alarmMenuEnabled)
					{
					if (canWriteSettings())
						setSoundWithPermission(MENU_GROUP_ALARM_SOUND, trackIndex);
					else
						requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, trackIndex);
					return true;
					}
				break;

			case MENU_GROUP_SHARE:

				// Shares the chosen track's text, or the screen title when that text is empty,
				// with toasts when the playlist or item is missing.
				if (shareMenuEnabled)
					{
					Intent eventIntent = null;
					if (playlist != null)
						{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							{
							String eventText = buildNowPlayingText(audioItem);
							if (eventText.length() == 0)
								eventText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

							eventIntent = new Intent(Intent.ACTION_SEND);
							eventIntent.setType("text/plain");
							eventIntent.putExtra(Intent.EXTRA_TEXT, eventText);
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

					if (eventIntent != null)
						{
						startActivity(eventIntent);
						return (true);
						}
					}
				break;

			// Downloads a cacheable, non-live track and plays it when done. The PLAY intent
			// carries the track, playlist id, manager prefix, title and a nested intent that
			// reloads the saved playlist file, so playback can start without this screen.
			case MENU_GROUP_CACHE_DOWNLOAD:

				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
						// Fresh request codes keep each PendingIntent distinct; PendingIntent
						// reuses an existing one when the request code and intent match.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;

						// intent used to start playing once the download completes
						Intent intent = new Intent("com.cyrevik.alminshawi.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.cyrevik.alminshawi.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.cyrevik.alminshawi.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							intent.putExtra("com.cyrevik.alminshawi.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						intent.putExtra("com.cyrevik.alminshawi.extra.PLAYLIST_MANAGER_PREFIX", Audio23590_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.cyrevik.alminshawi.extra.TITLE", title);

						Intent loadIntent = Audio23590_PlaylistManager.createLoadIntent(this, "Audio23590_playlist.json");
						intent.putExtra("com.cyrevik.alminshawi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent == null)
							{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
							}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with autoplay asks the service to start itself.
						if (audioCacheService != null)
							{
							audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
							}
						else
							{
							Intent downloadIntent = new Intent("com.cyrevik.alminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cyrevik.alminshawi.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
							}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;
						}
					}
				break;

			// Queues a download without autoplay, directly or by intent, for cacheable non-live
			// tracks only.
			case MENU_GROUP_CACHE_QUEUE:

				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
						if (audioCacheService != null)
							{
							audioCacheService.queueDownload(audioItem.url);
							}
						else
							{
							Intent intent = new Intent("com.cyrevik.alminshawi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cyrevik.alminshawi.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", false);
							startService(intent);
							}
						}
					}
				break;

			case MENU_GROUP_CACHE_CANCEL_QUEUE:

				// A cancel is sent to the downloader only for a URL that is queued or downloading
				// in the current cache file, stamped with the current time.
				if (playlist != null && audioCacheService != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						{
						AudioCacheService cacheService = audioCacheService;
						String url = audioItem.url;
						if (cacheService.cacheMap != null && url != null && url.length() > 0)
							{
							CacheItem.CacheState state = cacheService.cacheMap.getState(url);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
								{
								Intent intent = new Intent("com.cyrevik.alminshawi.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.cyrevik.alminshawi.extra.FROM_URI", url);
								intent.putExtra("com.cyrevik.alminshawi.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.cyrevik.alminshawi.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
								cacheService.startService(intent);
								}
							}
						}
					}
				break;

			// Both play groups play the chosen track at once.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_CACHE_PLAY:

				playTrack(trackIndex);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;

			case MENU_GROUP_PAUSE:

				// Pause and stop apply only when the service is playing this playlist and the
				// chosen track is its current one.
				if (audioService != null && playlist != null && playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
					{
					audioService.startIndex = 0;
					audioService.setAutoAdvance(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;

			case MENU_GROUP_STOP:

				if (audioService != null && playlist != null && playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
					{
					audioService.startIndex = 0;
					audioService.setAutoAdvance(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;

			case MENU_GROUP_AUDIO_RESTART:

				// Restart seeks the current track to 0 and resets its saved progress. For another
				// track, only the saved progress is reset, which needs the cache service. The list
				// is redrawn if anything changed.
				if (audioService != null && playlist != null)
					{
					boolean refreshed = false;

					if (playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
						{
						audioService.startIndex = 0;
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);

						refreshed = true;
						}
					else if (audioCacheService != null)
						{
						audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);

						refreshed = true;
						}

					if (refreshed)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					}
				break;

			case MENU_GROUP_CACHE_DELETE:

				// Deletes the cached file, directly or through a DELETE intent.
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						{
						if (audioCacheService != null)
							{
							audioCacheService.deleteCachedFile(audioItem.url);
							}
						else
							{
							Intent intent = new Intent("com.cyrevik.alminshawi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cyrevik.alminshawi.extra.FROM_URI", audioItem.url);
							startService(intent);
							}
						}
					}
				break;

			default:
				return super.onContextItemSelected(item);
			}

		// Groups that break out of the switch still report the item as handled.
		return true;
		}

// Methods

	private void refreshPlaylistAdapter()
		{
		// Creates or updates the adapter, restores the saved scroll row, then performs any pending
		// auto-play once the service is known.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
			}

		// restore the scroll position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
			{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
			}

		if (playlist != null && audioService != null)
			{
			if (autoPlayTrackIndex >= 0)
				{
				boolean compatible = playlist.isCompatibleWith(audioService.getPlaylist());
				// Precedence makes this "active, or paused on a different playlist". A service
				// paused on this same playlist is not restarted, so its paused position is kept.
				if (audioService.isActive() || audioService.isPaused() && !compatible)
					{
					playTrack(autoPlayTrackIndex);
					}
				autoPlayTrackIndex = -1;
				}
			else if (autoPlayPending)
				{
				boolean compatible = playlist.isCompatibleWith(audioService.getPlaylist());
				if (audioService.isActive() || audioService.isPaused() && !compatible)
					{
					playTrack(0);
					}
				}
			else
				{
				// Without any auto-play request nothing is reset, so the flag assignment below is
				// skipped.
				return;
				}

			autoPlayPending = false;
			}
		}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
		{
		final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;

		// Shuffle only changes the tint to the primary colour; the other modes reset the drawable
		// and use the secondary colour.
		switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, @Nullable String message)
		{
		// The local playlist gets a new random order when shuffle turns on.
		if (playlist != null)
			{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.reshuffle();
			}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
				// reuse the shuffle order of this screen's playlist when it fits
				boolean successful = false;
				// The service copies the local order when the sizes match or it has no tracks. A
				// local order of 5 entries with 5 service tracks is copied, while 7 service tracks
				// make the service reshuffle itself.
				if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.tracks.size()))
					{
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					successful = true;
					}

				if (!successful)
					servicePlaylist.reshuffle();
				}
			}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
				{
				// Stored by enum name and committed synchronously; getShuffleMode parses the same
				// key.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				}
			}

		if ((message != null) && (message.length() > 0))
			showToast(message);
		}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
		{
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null)
			return;

		// ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in the primary
		// colour; OFF uses the plain drawable in the secondary colour.
		switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, @Nullable String message)
		{
		// The mode goes to the service and the local playlist, then to the indicator and
		// preferences, with a toast only when a message is given.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}

		if ((message != null) && (message.length() > 0))
			showToast(message);
		}

	private void updateModeIndicators()
		{
		// Both indicators are redrawn from the stored modes rather than from either playlist.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
		{
		// The same click listener serves OK and Cancel; callers tell them apart by the button
		// code.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
		}

	private SharedPreferences getAudioPreferences()
		{
		// Shuffle and repeat preferences live in this named file, separate from the per-activity
		// preferences used for scroll state.
		return (getSharedPreferences("com.cyrevik.alminshawi.AudioActivity", Context.MODE_PRIVATE));
		}

	private Playlist.RepeatMode getRepeatMode()
		{
		// valueOf throws on an unknown stored name and never yields null, so the fallbacks below
		// apply only when no preferences object is returned; a missing key gives OFF.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			{
			String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
			}

		if (repeatMode == null)
			{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
			}

		return (repeatMode);
		}

	private Playlist.ShuffleMode getShuffleMode()
		{
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			{
			String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
			}

		if (shuffleMode == null)
			{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		return (shuffleMode);
		}

	private void savePlaylistState()
		{
		if (layoutManager == null)
			return;

		// Stores the first fully visible row; when no row is fully visible, row 0 is stored.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			{
			index = 0;
			}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences == null)
			return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;

		editor.putInt("listIndex", index);

		if (playlist != null)
			{
			// The player state name and current index are stored with the scroll row when a
			// playlist exists.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

		editor.commit();
		}

	private boolean isPlaylistActive()
		{
		// True only when the service is known and its playlist is compatible with this screen's;
		// the UI uses this to ignore playback of other playlists.
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isCompatibleWith(audioService.getPlaylist());
		}

	private boolean canWriteSettings()
		{
		// Before Android 6.0 writing system settings needs no runtime grant, so this is true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
		}

	private void requestWriteSettingsPermission(int type, int trackIndex)
		{
		// The request is parked so onActivityResult can resume it after the user returns from the
		// settings screen.
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					switch (which)
						{
						// Only the positive button keeps the parked request and opens the
						// write-settings screen for this package; any other button or a cancel
						// drops it.
						case Dialog.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;

						case Dialog.BUTTON_POSITIVE:
							{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.cyrevik.alminshawi"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
							}

						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
			new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
					}
				});
		}

	private void setSoundWithPermission(int soundType, int trackIndex)
		{
		// The sound type here is a menu group id. It is parked so a rationale dialog or a
		// permission result can still reach it.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		// Without the permission, the request code carries the sound type to
		// onRequestPermissionsResult.
		String requestedPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, requestedPermission) != PackageManager.PERMISSION_GRANTED)
			{
			// When a rationale is due, the request is asked for only after the user confirms the
			// dialog, using the parked group id as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestedPermission))
				{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{
							switch (which)
								{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio23590.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingSoundType);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
					new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							}
						});
				return;
				}

			ActivityCompat.requestPermissions(
					this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					soundType);
			return;
			}

		// With storage permission granted, the group is mapped to its sound type and the parked
		// request is cleared.
		switch (soundType)
			{
			case MENU_GROUP_RINGTONE:
				startSetRingtoneService(trackIndex, SOUND_TYPE_RINGTONE);
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				startSetRingtoneService(trackIndex, SOUND_TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_ALARM_SOUND:
				startSetRingtoneService(trackIndex, SOUND_TYPE_ALARM);
				break;

			default:
				break;
			}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
		}

	private void applyTheme(int themeColor)
		{
		// -1 means no colour was supplied, so the primary colour comes from the toolbar theme.
		// Without a toolbar theme, the previous primary colour stays.
		if (themeColor == -1)
			{
			int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResource != 0)
				{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResource));
				primaryColor = themeColor;
				}
			}
		else
			{
			primaryColor = themeColor;
			}

		// The secondary colour starts equal to the primary and is derived from it when a toolbar
		// theme exists.
		secondaryColor = primaryColor;

		int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResource != 0)
			{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResource), primaryColor);
			}

		ImageView imageButton;
		// Play, pause, prev, next and the time texts take the primary colour; the shuffle and
		// repeat indicators take the secondary one.
		imageButton = (ImageView)findViewById(R.id.play);
		if (imageButton != null)
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView)findViewById(R.id.pause);
		if (imageButton != null)
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageButton = (ImageView)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
		}

	private boolean isNewBadHtml(@Nullable String url)
		{
		// A null URL is never treated as new, so a live item without a URL shows its empty info
		// dialog directly.
		return (url != null && !url.equals(lastBadHtml));
		}

	private boolean cachedFileExists(@Nullable String path)
		{
		// The check also requires the cache service to be bound and the path to be non-empty
		// before touching the file system.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
		}

	private void setShoutcastTrackInfo(AudioItem item, @Nullable ShoutcastMetadata metadata)
		{
		String shoutcastText;
		// Compared by identity with the shared empty instance. A song title is appended after a
		// blank line: "Radio" and song "X" give "Radio", an empty line, then "X".
		if (metadata != null && metadata != ShoutcastMetadata.empty())
			{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0)
					? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle())
					: item.title;
			// A non-zero status reads as online; the listener counts and bitrate follow on
			// separate lines.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
			}
		else
			{
			trackInfoTitle = item.title;
			shoutcastText = "";
			}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so those dialog sections stay hidden for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		}

	private void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata)
		{
		// The task and item are cleared immediately, so a cancel of the progress dialog no longer
		// reaches this loader.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			{
			handler.post(new Runnable()
				{
				@Override
				public void run()
					{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// An empty result marks this URL, so the next request for it skips the fetch.
					if (metadata == ShoutcastMetadata.empty() && isNewBadHtml(item.url))
						lastBadHtml = item.url;
					}
				});
			}
		}

	private void updateServicePlaylist(Playlist newPlaylist)
		{
		// Hands a newly loaded or expanded playlist to the service. When the service playlist
		// differs, the playing track's position carries over to the new playlist.
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.prepare();
				Playlist current = playlist;
				boolean same = true;
				if (current != servicePlaylist)
					{
					if (current != null)
						{
						// Field-by-field comparison. A local playlist that is the same object as
						// the service's, or has all equal fields, needs no index carry-over.
						if (!EqualityUtils.areEqual(servicePlaylist.name, current.name) || !EqualityUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
								|| !EqualityUtils.areEqual(servicePlaylist.title, current.title) || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
								|| !EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
								|| !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
								|| !EqualityUtils.areEqual(servicePlaylist.tracks, current.tracks) || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder))
							same = false;
						}
					else
						{
						same = false;
						}
					}

				if (!same)
					{
					// An incompatible service playlist is left untouched and the new one is not
					// handed over.
					if (!servicePlaylist.isCompatibleWith(newPlaylist))
						return;

					// carry the track being played over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is reused only if that row still holds the
					// playing item. Otherwise the new playlist is searched by item equality, then
					// by case-insensitive URL, and the result stays -1 when nothing matches.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
							{
							if (newPlaylist.tracks != null)
								{
								for (int i = 0, size = newPlaylist.tracks.size(); i < size; i++)
									{
									if (currentItem.equals(newPlaylist.tracks.get(i)))
										{
										index = i;
										break;
										}
									}
								}
							if (index == -1)
								{
								String url = currentItem.url;
								if (newPlaylist.tracks != null && url != null)
									{
									for (int i = 0, size = newPlaylist.tracks.size(); i < size; i++)
										{
										if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url))
											{
											index = i;
											break;
											}
										}
									}
								}
							}
						}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
					}
				// The new playlist takes over the service's playback state before replacing its
				// playlist.
				newPlaylist.playerState = audioService.getPlayerState();
				}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
			}
		}

	private void loadPlaylist(long maxAgeMilliSeconds)
		{
		// Asks the manager to load the saved playlist file; files older than the given age are
		// rejected, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.LOAD", null, this, Audio23590_PlaylistManager.class);
		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME", "Audio23590_playlist.json");
		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
		}

	private void savePlaylist()
		{
		Intent intent = new Intent("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.SAVE", null, this, Audio23590_PlaylistManager.class);
		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME", "Audio23590_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the save
		// request is started.
		Audio23590_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	private void expandPlaylist()
		{
		Intent intent = new Intent("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23590_PlaylistManager.class);

		// The expander carries only the playlist identity and modes. The track resource ids travel
		// in the intent, and the manager is told to save after expanding.
		Playlist.PlaylistExpander newExpander = new Playlist.PlaylistExpander(this);
		newExpander.key = "Audio23590/playlist_232075_62321_23590";
		newExpander.sourceType = Playlist.SourceType.AUTOMATIC;
		newExpander.shuffleMode = getShuffleMode();
		newExpander.repeatMode = getRepeatMode();
		newExpander.ownerClassName = getClass().getName();
		Audio23590_PlaylistManager.setCurrentPlaylist(newExpander.build());

		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23590_track_files);
		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23590_track_titles);
		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23590_track_descriptions);
		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23590_track_types);
		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME", "Audio23590_playlist.json");
		intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The progress shows until a PLAYLIST_EXPANDED or expansion error broadcast hides it.
		showRefreshProgress();
		}

	private void playTrack(int trackIndex)
		{
		if (playlist != null)
			{
			// The current index moves even when playback cannot start, so the selection still
			// follows the tap.
			playlist.setCurrentIndex(trackIndex);
			}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter's playlist; nothing plays without it or without a
		// service.
		AudioItem audioItem = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
		if (audioItem != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoAdvance(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyrevik.alminshawi.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;

			// If the service is not bound yet, the play intent doubles as the bind intent. The
			// connection callback then refreshes the UI.
			if (!serviceBound)
				{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
				}

			updatePlaybackUi();
			}
		}

	private void updatePlaybackUi()
		{
		// The seek bar is looked up afresh, since onStop clears the cached one.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			{
			if (audioService != null && isPlaylistActive())
				{
				seekBar.setEnabled(true);
				if (audioService.isReady())
					{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is cached or shown, or
					// when it reads no-track; other titles set by broadcasts are kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());

					int progress = audioService.getPosition();
					String timeString;
					if (progress != -1)
						{
						seekBar.setProgress(progress);
						timeString = TimeFormatter.format(progress);
						}
					else
						{
						seekBar.setProgress(0);
						timeString = "0:00";
						}
					setCurrentTimeText(timeString);

					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					// The one-second updater starts only while playing; it stops itself once
					// playback ends.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				else
					{
					seekBar.setProgress(0);
					}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
						{
						// Only user drags seek, and only while the service plays this playlist;
						// the time text follows the drag either way.
						if (fromUser && (audioService != null))
							{
							if (isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
						{
						}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
						{
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
				}

			// With no service or another playlist playing, every control is reset to the idle
			// state and blinking stops.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			}
		}

	private void resetProgress()
		{
		// Works even after onStop cleared the seek bar, by looking it up again.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
		}

	private void setTrackTitle(String title)
		{
		// Stored so it survives recreation through the saved state and so other methods can
		// compare against the no-track text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
		}

	private void updatePlayPauseButtons(boolean isPlaying)
		{
		// Pause shows only while playing this screen's playlist; otherwise play shows.
		boolean active = isPlaying && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			{
			if (active)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (active)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
			}
		}

	private void startBlink()
		{
		if (blinkScheduler != null)
			{
			BlinkScheduler scheduler = blinkScheduler;
			// The running flag prevents posting the blink task twice.
			if (!scheduler.running)
				{
				scheduler.handler.postDelayed(scheduler.task, scheduler.periodMillis);
				scheduler.running = true;
				}
			}
		}

	private void stopBlink()
		{
		// Without the time view nothing is removed, so the blink task stays scheduled until the
		// view exists. When it runs, the text is left visible.
		if ((blinkScheduler == null) || (currentTimeView == null))
			return;

		BlinkScheduler scheduler = blinkScheduler;
		scheduler.handler.removeCallbacks(scheduler.task);
		scheduler.running = false;
		currentTimeView.setVisibility(View.VISIBLE);
		}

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

	private void showToast(String message)
		{
		// Empty messages are ignored; the single toast is created on first use.
		if ((message != null) && (message.length() > 0))
			{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	private void startSetRingtoneService(int trackIndex, int type /* ringtone, notification sound, alarm */)
		{
		// "mounted" is the state for writable external storage; a read-only or missing volume
		// shows a toast naming the sound type.
		String state = Environment.getExternalStorageState();
		if (!"mounted".equals(state))
			{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
			}

		if (playlist == null)
			{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}

		// An out-of-range index yields no item and the error toast.
		AudioItem item = playlist.isValidIndex(trackIndex)
				? playlist.getItem(trackIndex)
				: null;

		if (item == null)
			{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
			}

		if (item.source.isLiveStream())
			{
			String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
			}

		// Only ringtones need telephony; notification and alarm sounds are allowed on devices
		// without it.
		if (!hasTelephony() && type == SOUND_TYPE_RINGTONE)
			{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
			}

		// The service receives the item, the playlist folder for resolving its file, and the sound
		// type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.cyrevik.alminshawi.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.cyrevik.alminshawi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.cyrevik.alminshawi.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
		}

	private String getSoundTypeName(int type)
		{
		int nameId;
		// Accepts only the SOUND_TYPE values 1, 2 and 4. A menu group id such as 3 for the alarm
		// group would throw here.
		switch (type)
			{
			case SOUND_TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case SOUND_TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case SOUND_TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		return getString(nameId);
		}

	private String buildNowPlayingText(AudioItem item)
		{
		String nowPlayingText = "";
		if (item != null)
			{
			String titleValue = item.title;
			if (titleValue != null && titleValue.length() > 0)
				{
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);
				// Album, artist and year are joined inside parentheses in that order: title
				// "Song", album "A" and artist "B" give "Song (A, B)".
				if (hasAlbum || hasArtist || hasYear)
					{
					titleValue += " (";
					if (hasAlbum)
						{
						titleValue += item.album;
						if (hasArtist)
							titleValue += (", " + item.artist);
						if (hasYear)
							titleValue += (", " + item.year);
						}
					else if (hasArtist)
						{
						titleValue += item.artist;
						if (hasYear)
							titleValue += (", " + item.year);
						}
					else if (hasYear)
						{
						titleValue += item.year;
						}

					titleValue += ")";
					}

				nowPlayingText = titleValue;
				// A shareable item appends its URL after a space, and the whole text is wrapped in
				// the "listening to" string.
				if (item.isShareable())
					{
					nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + item.url;
					}
				}
			else
				{
				// An item without a title falls back to its URL alone, shareable or not; no title
				// and no URL give "".
				String urlValue = item.url;
				if (urlValue != null && urlValue.length() > 0)
					{
					nowPlayingText = item.url;
					}
				}
			}

		return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
		}

	private boolean hasTelephony()
		{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony, so ringtone entries stay
		// available.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

// Inner classes

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		/**
		 * Receives the ringtone service's result broadcasts; neither action changes anything here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.cyrevik.alminshawi.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				;
				}
			else if ("com.cyrevik.alminshawi.SetRingtoneService.ERROR".equals(action))
				{
				;
				}
			}
		}

	/**
	 * Receives playlist manager results. Loaded and expanded playlists replace the local one, a
	 * failed load falls back to expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// the service takes the new playlist only if it has none or a compatible one
				boolean autoStart = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isCompatibleWith(playlist));

				// keep existing modes, they may have been modified
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio23590_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
					{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service update comes before the adapter refresh, because that refresh
					// may auto-play through the service. The loaded playlist is then saved back.
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();

					if (autoStart)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}

					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
						startBlink();
					}
				}
			else if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// With no usable saved file, the playlist is rebuilt from resources.
				expandPlaylist();
				}
			else if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				// Same as loading, but there is no save here, because the expand request asked the
				// manager to save, and the refresh progress ends.
				boolean autoStart = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isCompatibleWith(playlist));

				// keep existing modes, they may have been modified
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio23590_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
					{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (autoStart)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					}

				hideRefreshProgress();
				}
			else if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			else if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.ERROR".equals(action))
				{
				// Only expansion errors act, by ending the progress. valueOf throws on a status
				// name it does not know.
				String statusString = intent.getStringExtra("com.cyrevik.alminshawi.PlaylistManager.extra.STATUS");
				if (statusString != null)
					{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
						{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
						}
					}
				}
			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * Turns playback service broadcasts into UI updates, but only while the service plays this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			// only update UI for current playlist
			if (!isPlaylistActive())
				return;

			if ("com.cyrevik.alminshawi.broadcast.STATE_CHANGED".equals(action))
				{
				String playbackStateString = intent.getStringExtra("com.cyrevik.alminshawi.extra.STATE");
				// The state name comes from the extra and is parsed with valueOf, which throws if
				// the extra is missing or unknown.
				switch (AudioService.PlaybackState.valueOf(playbackStateString))
					{
					case Preparing:

						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());

						// Preparing already shows the pause button, so it can be pressed while the
						// track loads.
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;

					case Stopped:

						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();

						// On stop the title is blanked unless it already reads no-track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					case Playing:

						updatePlaybackUi(); // total time may not have been known before
						updatePlayPauseButtons(true);
						stopBlink();

						break;

					case Paused:

						updatePlayPauseButtons(false);
						startBlink();

						break;

					default:
						break;
					}

				// Every state change redraws the list so row state indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("com.cyrevik.alminshawi.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar == null)
					return;

				// The service reports a new position in the extra; 0 is used when it is missing.
				int seekPosition = intent.getIntExtra("com.cyrevik.alminshawi.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			else if ("com.cyrevik.alminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String value = intent.getStringExtra("com.cyrevik.alminshawi.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. Text arriving while stopped is
				// blanked unless the title already reads no-track.
				if (value == null || value.length() == 0)
					{
					value = getString(R.string.no_track);
					}
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
					// no track text while stopped
					value = "";
					}

				setTrackTitle(value);
				}
			else if ("com.cyrevik.alminshawi.broadcast.TRACK_CHANGED".equals(action))
				{
				}
			else if ("com.cyrevik.alminshawi.broadcast.ERROR".equals(action))
				{
				// Error messages replace the title text; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.cyrevik.alminshawi.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
				}
			}
		}

	// Brings the cache states of the playlist items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask
		{
		/**
		 * Set before execute; the background work reads the activity's playlist and services
		 * through it.
		 */
		Audio23590 activity;

		@Override
		protected final Object doInBackground(Object[] params)
			{
			boolean changed = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null)
				{
				String state = Environment.getExternalStorageState();
				// Read-only media still counts as mounted, because only file existence is checked.
				boolean mediaMounted = "mounted".equals(state) || "mounted_ro".equals(state);
				boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();

				if (activity.audioService != null)
					{
					// When the service plays another playlist, a placeholder item stands in, so no
					// row is treated as current.
					boolean currentList = activity.playlist.isCompatibleWith(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop also ends as soon as the task is cancelled.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
						{
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem == null)
							continue;

						String url = audioItem.url;

						boolean isCurrentItem;
						// URLs are compared after normalizing and ignoring case, so two spellings
						// of the same address still match.
						if (currentAudioItem != null && audioItem.url != null && currentAudioItem.url != null)
							isCurrentItem = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentAudioItem.url));
						else
							isCurrentItem = false;

						if (activity.audioCacheService.isLoaded(url))
							{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A pinned item whose file is gone is unpinned. An unpinned downloaded
							// item is pinned if its file exists, otherwise reset to NONE.
							if (cacheItem.pinned)
								{
								if (!(mediaMounted && activity.cachedFileExists(cacheItem.path)))
									{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
									}
								}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
								if (mediaMounted && activity.cachedFileExists(cacheItem.path))
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								changed = true;
								}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are queued again when downloading is allowed. Rows
							// marked playing or streaming that are not the current item are set to
							// STOPPED.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
								if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
									activity.audioCacheService.queueDownload(audioItem.url);
								}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!currentList || !isCurrentItem))
								{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								changed = true;
								}
							}

						// The current item's state follows the service: streaming, playing or
						// paused. When it is neither playing nor paused, its state is left as it
						// is.
						if (currentList && isCurrentItem)
							{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
								{
								if (activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
								}
							else
								{
								if (!activity.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
								}
							activity.audioCacheService.setItemState(url, newState);
							changed = true;
							}
						}
					}
				else
					{
					// Without a playback service only the pin and download states are reconciled.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
						{
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem == null)
							continue;

						String url = audioItem.url;
						if (activity.audioCacheService.isLoaded(url))
							{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned)
								{
								if (mediaMounted && activity.cachedFileExists(cacheItem.path))
									continue;
								activity.audioCacheService.setItemFlag(url, false);
								}
							else
								{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (mediaMounted && activity.cachedFileExists(cacheItem.path))
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
							changed = true;
							}
						}
					}
				}

			// The flag tells onPostExecute whether the list needs redrawing.
			return new Boolean(changed);
			}

		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final void onPostExecute(Object result)
			{
			final Boolean isChanged = (Boolean)result;
			// Nothing is redrawn after a cancel or when no state changed.
			if (!isCancelled() && isChanged && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

/*
 * Plays a playlist's tracks with one MediaPlayer at a time, as a started and bound service.
 * onStartCommand handles the PLAY, PAUSE, STOP, PREV and NEXT actions. A PLAY for a list not yet
 * at hand fires the caller's load PendingIntent and waits for the static onPlaylistLoaded hook.
 * Each state change, track change, seek and error goes out as a local broadcast, and the state is
 * also copied into the playlist. Callbacks from a player that has since been released are ignored
 * by comparing it with mediaPlayer.
 */
package com.cyrevik.alminshawi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports its state through local broadcasts.
 */
public class AudioService
		extends Service
		implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
	{
	/**
	 * Preparing lasts from prepareAsync until onPrepared; Paused keeps the player and the current
	 * item, so a later play resumes.
	 */
	public enum PlaybackState
		{
		Stopped, Preparing, Playing, Paused
		}

// Static data

	// The last playlist the playlist manager loaded, taken by a PLAY intent that names its id.
	@Nullable
	private static volatile Playlist lastLoadedPlaylist;
	// The service that sent a PLAYLIST_LOAD_INTENT and plays once the list arrives.
	@Nullable
	private static volatile WeakReference<AudioService> waitingService;

// Fields

	public int startIndex;

	/**
	 * Consulted only when repeat is OFF: whether a finished track moves on.
	 */
	private boolean autoAdvance;
	@Nullable
	private Playlist playlist;
	private PlaybackState playerState = PlaybackState.Stopped;
	@Nullable
	private MediaPlayer mediaPlayer;
	@Nullable
	private AudioItem currentItem;
	/**
	 * True while the current track plays from its URL, not from an asset or a cached file.
	 */
	private boolean streaming;
	/**
	 * Taken from each start intent's PLAYER_TYPE extra, kept when the extra is absent, and echoed
	 * in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * Set while a PLAY waits for its list; pendingTrackIndex holds the track to start then.
	 */
	@Nullable
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Main-thread handler; a loaded list reaches the player through it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

// Static methods

	static void onPlaylistLoaded(final Playlist loaded)
		{
		// Stored even when no service waits, so a later PLAY with the same id uses it at once.
		lastLoadedPlaylist = loaded;

		final AudioService service = (waitingService != null) ? waitingService.get() : null;
		// Playback starts only when the id matches what the waiting service asked for; other lists
		// are just remembered.
		if (service != null && loaded != null && loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId))
			{
			// Cleared before posting, so the waiting service is handed at most one list.
			waitingService = null;
			// The manager calls this on its worker thread; the player is driven from the main thread.
			service.handler.post(new Runnable()
				{
				@Override
				public void run()
					{
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.playTrack(service.pendingTrackIndex);
					}
				});
			}
		}

	static void onPlaylistExpanded(Playlist old)
		{
		// The expanded list replaces the old one, so the old one is no longer handed out.
		if (lastLoadedPlaylist == old)
			lastLoadedPlaylist = null;
		}

// Service

	@Override
	public void onCreate()
		{
		super.onCreate();

		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public IBinder onBind(Intent intent)
		{
		return new AudioBinder<>(this);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if (intent != null)
			{
			playerType = intent.getIntExtra("com.cyrevik.alminshawi.extra.PLAYER_TYPE", playerType);

			String action = intent.getAction();
			if (getPlayAction().equals(action))
				play(intent);
			else if (getPauseAction().equals(action))
				pause();
			else if (getStopAction().equals(action))
				stopPlayback();
			else if (getPrevAction().equals(action))
				{
				// The playlist picks the index; moveTo decides whether it plays.
				if (playlist != null)
					moveTo(playlist.moveToPrevious());
				}
			else if (getNextAction().equals(action))
				{
				if (playlist != null)
					moveTo(playlist.advance(Playlist.TrackAdvance.MANUAL));
				}
			// START only starts the service.
			}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
		}

	@Override
	public void onDestroy()
		{
		releasePlayer();
		// Clears the static reference only when it points at this service.
		if (waitingService != null && waitingService.get() == this)
			waitingService = null;

		super.onDestroy();
		}

// MediaPlayer listeners

	@Override
	public void onPrepared(MediaPlayer player)
		{
		// A released or replaced player's callbacks are ignored.
		if (player != mediaPlayer)
			return;

		player.start();
		setState(PlaybackState.Playing);
		}

	@Override
	public void onCompletion(MediaPlayer player)
		{
		if (player != mediaPlayer || playlist == null)
			return;

		// With repeat off the list moves on only when auto-advance is set.
		int next = (getRepeatMode() != Playlist.RepeatMode.OFF || autoAdvance)
				? playlist.advance(Playlist.TrackAdvance.AUTOMATIC)
				: -1;
		// -1 means no next track: the player is released and the state becomes Stopped.
		if (next == -1)
			stopPlayback();
		else
			startTrack(next);
		}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
		{
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		if (player != mediaPlayer)
			return true;

		fail(getString(R.string.error_playing_track, getTrackTitle()));
		return true;
		}

// Members

	String getPlayAction()
		{
		// These action strings are what onStartCommand compares against.
		return "com.cyrevik.alminshawi.audio.action.PLAY";
		}

	String getPauseAction()
		{
		return "com.cyrevik.alminshawi.audio.action.PAUSE";
		}

	String getStopAction()
		{
		return "com.cyrevik.alminshawi.audio.action.STOP";
		}

	String getPrevAction()
		{
		return "com.cyrevik.alminshawi.audio.action.PREV";
		}

	String getNextAction()
		{
		return "com.cyrevik.alminshawi.audio.action.NEXT";
		}

	void setAutoAdvance(boolean autoAdvance)
		{
		this.autoAdvance = autoAdvance;
		}

	Playlist getPlaylist()
		{
		return playlist;
		}

	void setPlaylist(Playlist playlist)
		{
		this.playlist = playlist;
		}

	PlaybackState getPlayerState()
		{
		return playerState;
		}

	int getPosition()
		{
		// -1 while Stopped or Preparing, when no prepared player exists.
		return isReady() ? mediaPlayer.getCurrentPosition() : -1;
		}

	int getDuration()
		{
		return isReady() ? mediaPlayer.getDuration() : -1;
		}

	boolean isPlaying()
		{
		return playerState == PlaybackState.Playing;
		}

	boolean isReady()
		{
		// Preparing does not count: position and duration are read only from a prepared player.
		return mediaPlayer != null && (playerState == PlaybackState.Playing || playerState == PlaybackState.Paused);
		}

	boolean isActive()
		{
		// Unlike isReady, Preparing counts here.
		return playerState == PlaybackState.Playing || playerState == PlaybackState.Preparing;
		}

	boolean isPaused()
		{
		return playerState == PlaybackState.Paused;
		}

	boolean isStreaming()
		{
		return streaming;
		}

	String getTrackTitle()
		{
		return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
		}

	AudioItem getCurrentItem()
		{
		return currentItem;
		}

	void seekTo(int position)
		{
		// A seek before preparation is dropped and sends no broadcast.
		if (!isReady())
			return;

		mediaPlayer.seekTo(position);

		Intent intent = new Intent("com.cyrevik.alminshawi.broadcast.POSITION_CHANGED");
		intent.putExtra("com.cyrevik.alminshawi.extra.SEEK_POSITION", position);
		broadcast(intent);
		}

	void setRepeatMode(Playlist.RepeatMode repeatMode)
		{
		// Without a playlist the mode is dropped, and getRepeatMode reports OFF.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		}

	Playlist.RepeatMode getRepeatMode()
		{
		return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		}

	Playlist.ShuffleMode getShuffleMode()
		{
		return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
		}

// Playback

	private void play(Intent intent)
		{
		// Without a TRACK_INDEX extra, startIndex is used.
		int trackIndex = intent.getIntExtra("com.cyrevik.alminshawi.extra.TRACK_INDEX", startIndex);
		String playlistId = intent.getStringExtra("com.cyrevik.alminshawi.extra.PLAYLIST_ID");

		// A PLAY intent for another list takes the list the manager loaded last, or has it loaded.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
			{
			Playlist loaded = lastLoadedPlaylist;
			if (loaded != null && playlistId.equals(loaded.playlistId))
				{
				setPlaylist(loaded);
				}
			else
				{
				PendingIntent loadIntent = intent.getParcelableExtra("com.cyrevik.alminshawi.extra.PLAYLIST_LOAD_INTENT");
				// A PLAY for an unknown list with no load intent does nothing.
				if (loadIntent == null)
					return;

				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				// Registered before send, so a list that arrives quickly still finds this service.
				waitingService = new WeakReference<>(this);
				try
					{
					loadIntent.send();
					}
				catch (PendingIntent.CanceledException e)
					{
					// A cancelled load intent leaves no service waiting.
					waitingService = null;
					}
				// Playback starts later from onPlaylistLoaded, on the main thread.
				return;
				}
			}

		playTrack(trackIndex);
		}

	private void playTrack(int trackIndex)
		{
		if (playlist == null)
			return;
		// An out-of-range index falls back to startIndex; if that is invalid too, nothing plays.
		if (!playlist.isValidIndex(trackIndex))
			trackIndex = startIndex;
		if (!playlist.isValidIndex(trackIndex))
			return;

		// The paused track resumes where it stopped.
		if (playerState == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(trackIndex), currentItem))
			{
			// The player is kept, so the position carries on and no TRACK_CHANGED is sent.
			playlist.setCurrentIndex(trackIndex);
			mediaPlayer.start();
			setState(PlaybackState.Playing);
			return;
			}

		startTrack(trackIndex);
		}

	private void moveTo(int trackIndex)
		{
		// A stopped service only moves the selection; otherwise the new track plays.
		if (playerState == PlaybackState.Stopped || !playlist.isValidIndex(trackIndex))
			broadcast(new Intent("com.cyrevik.alminshawi.broadcast.TRACK_CHANGED"));
		else
			startTrack(trackIndex);
		}

	private void startTrack(int trackIndex)
		{
		// Releasing first also clears currentItem and streaming.
		releasePlayer();

		playlist.setCurrentIndex(trackIndex);
		AudioItem item = playlist.getItem(trackIndex);
		currentItem = item;

		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Stored before preparing, so this player's callbacks pass the mediaPlayer check.
		mediaPlayer = player;

		try
			{
			if (item.isAsset())
				{
				AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder));
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
				streaming = false;
				}
			else
				{
				// A cached copy is played from its file.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
				// Example: an item whose URL is pinned in audio_cache.dat plays from its cached
				// path with streaming false; any other URL item streams from its URL.
				streaming = !(cacheMap != null && cacheMap.isCached(item.url));
				player.setDataSource(streaming ? item.url : cacheMap.getPath(item.url));
				}
			// Asynchronous: onPrepared starts the player, and failures arrive in onError.
			player.prepareAsync();
			}
		catch (IOException e)
			{
			// A failed data source stops playback and reports the error, skipping the
			// TRACK_CHANGED and Preparing broadcasts.
			fail(getString(R.string.error_playing_track, item.title));
			return;
			}

		// Broadcast order: TRACK_CHANGED, then STATE_CHANGED with Preparing, then the now-playing
		// text.
		broadcast(new Intent("com.cyrevik.alminshawi.broadcast.TRACK_CHANGED"));
		setState(PlaybackState.Preparing);

		Intent intent = new Intent("com.cyrevik.alminshawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.cyrevik.alminshawi.extra.NOW_PLAYING_TEXT", item.title);
		broadcast(intent);
		}

	private void pause()
		{
		// Only a playing track pauses; Preparing and Paused are left as they are.
		if (playerState != PlaybackState.Playing)
			return;

		mediaPlayer.pause();
		setState(PlaybackState.Paused);
		}

	private void stopPlayback()
		{
		releasePlayer();
		setState(PlaybackState.Stopped);
		}

	private void fail(String message)
		{
		stopPlayback();

		// Sent after the Stopped state, so the message stays as the screen's title.
		Intent intent = new Intent("com.cyrevik.alminshawi.broadcast.ERROR");
		intent.putExtra("com.cyrevik.alminshawi.extra.ERROR_MESSAGE", message);
		broadcast(intent);
		}

	private void releasePlayer()
		{
		if (mediaPlayer != null)
			{
			mediaPlayer.release();
			mediaPlayer = null;
			}
		// Cleared even with no player, so getTrackTitle falls back to the no-track text after a
		// stop.
		currentItem = null;
		streaming = false;
		}

	private void setState(PlaybackState state)
		{
		playerState = state;
		// The playlist keeps a copy of the state.
		if (playlist != null)
			playlist.playerState = state;

		Intent intent = new Intent("com.cyrevik.alminshawi.broadcast.STATE_CHANGED");
		// The state is sent by its enum name.
		intent.putExtra("com.cyrevik.alminshawi.extra.STATE", state.name());
		intent.putExtra("com.cyrevik.alminshawi.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
		}

	private void broadcast(Intent intent)
		{
		// Every broadcast carries the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
		}
	}

/*
 * Robolectric tests that drive the screen and AudioService together. setUp makes every track 65 s
 * long with a 1 s preparation and keeps the newest shadow player in player, so a test can tell
 * whether the service made a new player. The helpers click views, tap playlist rows or pick menu
 * items and then settle the host, while elapse moves the main looper's clock forward. Each test
 * then checks the service's state, the current item and what the strip shows.
 */
package com.cyrevik.alminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrevik.alminshawi.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
	{
	private final ScreenHost host = new ScreenHost();
	private Audio23590 activity;
	private AudioService service;
	private ShadowMediaPlayer player;

	@Before
	public void setUp()
		{
		// every track lasts 65 s and prepares in 1 s (screen updates move the clock a few frames)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 1000));
		// Replaced each time the service creates a player; tests save it and use assertSame or
		// assertNotSame to see whether playback restarted.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		service = host.service(AudioService.class);
		}

	private void launch(Intent extras)
		{
		activity = host.launch(extras);
		}

	private void elapse(long millis)
		{
		// Runs every main-looper task due within the given time and moves the clock by that much;
		// settle then lets the host's other pending work catch up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
		}

	private void click(int id)
		{
		activity.findViewById(id).performClick();
		host.settle();
		}

	private void tapRow(int index)
		{
		// The recycler's first child is a view group whose children are the track rows.
		ViewGroup rows = (ViewGroup)((ViewGroup)activity.findViewById(R.id.recycler)).getChildAt(0);
		rows.getChildAt(index).performClick();
		host.settle();
		}

	private void menu(int id)
		{
		shadowOf(activity).clickMenuItem(id);
		host.settle();
		}

	private String text(int id)
		{
		return ((TextView)activity.findViewById(id)).getText().toString();
		}

	private boolean shown(int id)
		{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
		}

	private Playlist screenPlaylist()
		{
		// Reads the adapter's playlist field, the screen's own list, which can differ from the one
		// the service holds.
		return ((PlaylistAdapter)((android.support.v7.widget.RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		}

	@Test
	public void tappingRowPlaysItThroughPreparingAndPlaying()
		{
		launch(null);
		tapRow(1);
		assertEquals(PlaybackState.Preparing, service.getPlayerState());
		assertEquals("Al-Ikhlas", text(R.id.track_title));
		// While preparing, the total time still shows 0:00; after the 1 s preparation it shows
		// 1:05, matching the 65000 ms duration and the seek bar's maximum.
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		elapse(1000);
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(65000, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		}

	@Test
	public void pauseThenPlayResumesAndStopResetsTheStrip()
		{
		launch(null);
		tapRow(0);
		elapse(4000);
		ShadowMediaPlayer first = player;

		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getPlayerState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		elapse(500);
		// While paused, the current time blinks, so its visibility read 500 ms apart must differ.
		boolean blink = shown(R.id.time_current);
		elapse(500);
		assertTrue(blink != shown(R.id.time_current));

		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		// the same player goes on from about 3 s: not restarted, and still while paused
		assertSame(first, player);
		// The saved player goes on from a position in [3000, 4000) ms instead of starting again
		// from zero.
		assertTrue(service.getPosition() >= 3000 && service.getPosition() < 4000);
		assertTrue(shown(R.id.time_current));

		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		}

	@Test
	public void prevAndNextGoThroughTheServiceOnlyWhileItPlaysThisList()
		{
		launch(null);
		// the service holds another screen's list: only the selection here moves
		Playlist other = new Playlist.PlaylistExpander("other", "").build();
		service.setPlaylist(other);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		// Selection and service are checked together: the screen's index ends at 0 while the
		// service keeps the other list and stays stopped.
		assertEquals(0, screenPlaylist().getCurrentIndex());
		assertSame(other, service.getPlaylist());
		assertEquals(PlaybackState.Stopped, service.getPlayerState());

		// Tapping a row hands this list to the service, so next and prev now change the playing
		// track: from An-Nas to Live recitation and back.
		tapRow(2);
		elapse(1000);
		click(R.id.next);
		elapse(1000);
		assertEquals("Live recitation", service.getCurrentItem().title);
		assertEquals("Live recitation", text(R.id.track_title));
		click(R.id.prev);
		elapse(1000);
		assertEquals("An-Nas", service.getCurrentItem().title);
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		}

	@Test
	public void trackEndFollowsTheRepeatMode()
		{
		launch(null);
		menu(R.id.repeat_mode_single);
		tapRow(1);
		elapse(1000);
		ShadowMediaPlayer first = player;
		// 66.5 s passes the end of the 65 s track; with single repeat a new player starts the same
		// track.
		elapse(66500);
		assertNotSame(first, player);
		assertEquals("Al-Ikhlas", service.getCurrentItem().title);

		menu(R.id.repeat_mode_all);
		tapRow(3);
		elapse(1000);
		// With repeat all, the last row's track wraps around to the first track when it ends.
		elapse(66500);
		assertEquals("Al-Fatiha", service.getCurrentItem().title);
		assertEquals(PlaybackState.Playing, service.getPlayerState());

		menu(R.id.repeat_mode_off);
		// With repeat off, the end of the track stops playback instead of moving on.
		elapse(65500);
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		assertTrue(shown(R.id.play));
		}

	@Test
	public void seekingMovesThePlayerAndAnErrorShowsItsMessage()
		{
		launch(null);
		tapRow(0);
		elapse(1000);
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		// a drag of the bar reaches the screen's listener as a change from the user
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);
		assertEquals(30000, seekBar.getProgress());
		// The 30000 ms position shows as 0:30, and the bar's progress follows the drag.
		assertEquals("0:30", text(R.id.time_current));

		// An error from the current player stops playback, and the title line shows the failure
		// with the track's name.
		player.invokeErrorListener(1, -1004);
		host.settle();
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		assertEquals("Unable to play Al-Fatiha", text(R.id.track_title));
		}

	@Test
	public void shuffleAndRepeatIndicatorsAndSubmenusSetTheModes()
		{
		launch(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The shuffle choice is stored in the preferences as PLAYLIST_MODE, and the screen's
		// shuffle order is copied to the service's list.
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.cyrevik.alminshawi.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(screenPlaylist().shuffleOrder, service.getPlaylist().shuffleOrder);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_repeat);
		// Three clicks of the repeat indicator go through ONE_TRACK and ALL_TRACKS and come back
		// to OFF.
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// A popup's menu gives a fresh Menu for running the activity's menu callbacks, so the
		// checked items show the modes that were set.
		PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.recycler));
		activity.onCreateOptionsMenu(popup.getMenu());
		activity.onPrepareOptionsMenu(popup.getMenu());
		assertTrue(popup.getMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(popup.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		}

	@Test
	public void optionsMenuSharesStopsAndGoesToCurrent()
		{
		launch(null);
		tapRow(3);
		elapse(1000);
		menu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The shared text joins the playing track's title with its URL.
		assertEquals("Listening to Live recitation http://localhost:8000/", shared.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		}

	@Test
	public void autoPlayTrackExtraPlaysOnceTheServiceConnects()
		{
		// Index 2 picks the third row, which starts playing once the service has connected.
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		elapse(1000);
		assertEquals("An-Nas", service.getCurrentItem().title);
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		assertEquals("An-Nas", text(R.id.track_title));
		}

	@Test
	public void playIntentLoadsTheMissingPlaylistThroughTheManager()
		{
		launch(null);
		// the refresh expands the bundled list and saves it
		menu(R.id.refresh);
		String playlistId = service.getPlaylist().playlistId;
		// With the service's list cleared, the PLAY intent can only find its list by running the
		// pending load intent.
		service.setPlaylist(null);

		// Carries the track index, the saved playlist id and a pending intent that asks the
		// manager to load the saved file; the service reloads that list and plays index 2.
		Intent intent = new Intent("com.cyrevik.alminshawi.audio.action.PLAY", null, activity, AudioService.class)
				.putExtra("com.cyrevik.alminshawi.extra.TRACK_INDEX", 2)
				.putExtra("com.cyrevik.alminshawi.extra.PLAYLIST_ID", playlistId)
				.putExtra("com.cyrevik.alminshawi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
						Audio23590_PlaylistManager.createLoadIntent(activity, "Audio23590_playlist.json"), 0));
		activity.startService(intent);
		host.settle();
		elapse(1000);
		assertEquals(playlistId, service.getPlaylist().playlistId);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		assertEquals("An-Nas", text(R.id.track_title));
		}
	}

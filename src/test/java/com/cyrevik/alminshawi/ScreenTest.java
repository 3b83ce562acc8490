/*
 * Launches the screen through ScreenHost and checks what it shows in three starting states: no
 * saved playlist, a saved playlist file, and a file that cannot be read. The checks cover the list
 * rows, the player controls, the options menu, the shuffle and repeat modes read from shared
 * preferences, the saved status and the refresh item's action view.
 */
package com.cyrevik.alminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
	{
	private final ScreenHost host = new ScreenHost();

	private static String text(View root, int id)
		{
		return ((TextView)root.findViewById(id)).getText().toString();
		}

	private static String rowTitle(Audio23590 activity, int index)
		{
		// The row at index is taken among the children of the RecyclerView's first child, not of
		// the RecyclerView itself.
		return text(((ViewGroup)activity.recyclerView.getChildAt(0)).getChildAt(index), R.id.track_row_title);
		}

	@Test
	public void launcherOpensTheBundledListWithControlsMenuAndSavedModes()
		{
		// The modes are committed as enum names before launch, so the list is built with them.
		host.app.getSharedPreferences("com.cyrevik.alminshawi.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();

		Audio23590 activity = host.launch(null);

		assertEquals("Recitations", activity.getTitle().toString());
		String[] titles = activity.getResources().getStringArray(R.array.Audio23590_track_titles);
		// Every bundled title gets a row, in array order.
		assertEquals(titles.length, ((ViewGroup)activity.recyclerView.getChildAt(0)).getChildCount());
		for (int index = 0; index < titles.length; index++)
			assertEquals(titles[index], rowTitle(activity, index));

		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
		assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));

		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.share));
		// With the bundled list, share is offered but refresh is not. With a saved list, as in the
		// next test, refresh appears.
		assertNull(menu.findItem(R.id.refresh));

		Playlist playlist = ((PlaylistAdapter)activity.recyclerView.getAdapter()).playlist;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		// A shuffled list needs one shuffle entry per track.
		assertEquals(titles.length, playlist.shuffleOrder.size());
		}

	@Test
	public void freshSavedPlaylistIsLoadedAndSavedAgainWhenLeaving() throws Exception
		{
		host.savePlaylist(new AudioItem(AudioItem.Source.ASSET, "saved.wav", "Saved track", ""));

		Audio23590 activity = host.launch(null);

		assertEquals("Saved track", rowTitle(activity, 0));
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));

		File file = activity.getFileStreamPath("Audio23590_playlist.json");
		// Deleting the file after launch shows whether leaving writes it again. Pause, then stop,
		// then settle so the save finishes; the file must exist again with status SAVED.
		assertTrue(file.delete());
		host.controller.pause().stop();
		host.settle();
		assertTrue(file.exists());
		assertEquals(PlaylistStatus.SAVED, Audio23590_PlaylistManager.readStatus(activity));
		}

	@Test
	public void unreadableSavedPlaylistIsExpandedFromTheArraysAndRefreshShowsItsSpinner() throws Exception
		{
		try (FileOutputStream out = host.app.openFileOutput("Audio23590_playlist.json", Context.MODE_PRIVATE))
			{
			// These bytes are not a playlist, so loading fails. The screen falls back to the
			// bundled arrays, whose first title is Al-Fatiha, and saves that list.
			out.write("not a playlist".getBytes("UTF-8"));
			}

		Audio23590 activity = host.launch(null);

		assertEquals("Al-Fatiha", rowTitle(activity, 0));
		assertEquals(PlaylistStatus.SAVED, Audio23590_PlaylistManager.readStatus(activity));

		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		// Refresh expands its action view while it runs. After settling the view collapses again,
		// and the list is unchanged.
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Al-Fatiha", rowTitle(activity, 0));
		}
	}

/*
 * Opens the track-info dialog (context-menu group 6) for bundled, URL and live-stream tracks, and
 * checks which fields it fills and which headings it hides. Metadata comes from
 * ShadowMediaMetadataRetriever, keyed by data source. A live stream's server lines come from a
 * local ShoutcastServer. The last test swaps the AsyncTask executor for a queue, so the loader can
 * be cancelled before it runs.
 */
package com.cyrevik.alminshawi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
	{
	private final ScreenHost host = new ScreenHost();

	private Dialog trackInfo(Audio23590 activity, int track)
		{
		// Choosing group 6 starts the loader. settle runs it and the main looper, after which the
		// latest dialog is the info dialog.
		ScreenHost.choose(activity, 6, track);
		host.settle();
		return ShadowDialog.getLatestDialog();
		}

	private static String text(Dialog dialog, int id)
		{
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null, so asserting on the text also checks its visibility.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
		}

	@Test
	public void bundledTrackShowsItsTagsAndDescriptionAndHidesEmptyHeadings()
		{
		Audio23590 activity = host.launch(null);
		// Assets reach the retriever as file descriptors. The transform maps every descriptor to
		// the key asset, so the metadata added below applies to it.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "The Opening");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Al-Minshawi");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Murattal");

		Dialog dialog = trackInfo(activity, 0);

		assertEquals("The Opening", text(dialog, R.id.title_text));
		assertEquals("Al-Minshawi", text(dialog, R.id.artist_text));
		assertEquals("Murattal", text(dialog, R.id.album_text));
		// The description comes from the playlist, not the tags. The year and server headings are
		// hidden because nothing fills them.
		assertEquals("Surah 1", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		}

	@Test
	public void urlTrackReadsTheStreamsTagsAndFallsBackToThePlaylistTitle() throws Exception
		{
		String url = "http://127.0.0.1:9/surah_112.mp3";
		host.savePlaylist(new AudioItem(AudioItem.Source.URL, url, "Al-Ikhlas", "Surah 112"));
		Audio23590 activity = host.launch(null);
		// The stream's metadata gives an artist but no title, so the title shown is the
		// playlist's.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Al-Minshawi");

		Dialog dialog = trackInfo(activity, 0);

		assertEquals("Al-Ikhlas", text(dialog, R.id.title_text));
		assertEquals("Al-Minshawi", text(dialog, R.id.artist_text));
		}

	@Test
	public void liveStreamShowsServerLinesOnlyWhileTheServerAnswers() throws Exception
		{
		// Port 0 lets the server pick a free port, which getPort reads back for the track's
		// address.
		ShoutcastServer server = new ShoutcastServer(0, 12, 1, 40, 100, 9, 128, "Surah Ya-Sin");
		server.start();
		host.savePlaylist(new AudioItem(AudioItem.Source.LIVE_STREAM, "http://127.0.0.1:" + server.getPort() + "/", "Live", "On air"));
		Audio23590 activity = host.launch(null);
		Dialog dialog;
		try
			{
			dialog = trackInfo(activity, 0);
			}
		finally
			{
			server.stop();
			}
		String line = System.lineSeparator();
		// The title is the playlist title, a blank line, then the server's stream title.
		assertEquals("Live" + line + line + "Surah Ya-Sin", text(dialog, R.id.title_text));
		assertEquals(String.join(line,
				activity.getString(R.string.metadata_status_online),
				activity.getString(R.string.metadata_current_listeners, 12, 9),
				activity.getString(R.string.metadata_peak_listeners, 40),
				activity.getString(R.string.metadata_max_listeners, 100),
				activity.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));

		// Robolectric prepares a managed dialog only once per screen: ask again from a new one
		dialog = trackInfo(host.launch(null), 0);
		// With the server stopped, the new dialog shows only the playlist title and hides the
		// server heading.
		assertEquals("Live", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		}

	@Test
	public void cancellingTheProgressDialogCancelsTheLoader()
		{
		Audio23590 activity = host.launch(null);
		List<Runnable> queued = new ArrayList<>();
		// Queuing tasks instead of running them keeps the loader pending, so the progress dialog
		// is still up when it is cancelled.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);

		ScreenHost.choose(activity, 6, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		TrackInfoLoader<?, ?> loader = activity.trackInfoTask;
		progress.cancel();
		host.settle();
		// The queued tasks run only after the cancel. The loader must then report cancelled, the
		// dialog must be gone and the screen no longer flagged as showing info.
		queued.forEach(Runnable::run);
		host.settle();

		assertTrue(loader.isCancelled());
		assertFalse(progress.isShowing());
		assertFalse(activity.showingTrackInfo);
		}
	}

/*
 * Launches the screen as the launcher does and prints its title, each track and the now-playing
 * line. It then opens the track info of track 3 against a local ShoutcastServer and prints the
 * dialog's title and server text. Last, it draws the window into a PNG under target, at the size,
 * density and native graphics set by the annotations.
 */
package com.cyrevik.alminshawi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (not part of the suite): opens the screen as the launcher does, prints what it
 * shows and saves a picture of the window to target/audio23590.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAudio23590
	{
	private static CharSequence text(View root, int id)
		{
		return ((TextView)root.findViewById(id)).getText();
		}

	@Test
	public void start() throws Exception
		{
		ScreenHost host = new ScreenHost();
		Audio23590 activity = host.launch(null);

		System.out.println("Screen: " + activity.getTitle());
		PlaylistAdapter adapter = (PlaylistAdapter)activity.recyclerView.getAdapter();
		for (int index = 0; index < adapter.getItemCount(); index++)
			{
			AudioItem item = adapter.playlist.getItem(index);
			System.out.println("  " + (index + 1) + ". " + item.title + " - " + item.description);
			}
		System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));

		// Track info of the live stream, from the Shoutcast stand-in at the track's address
		ShoutcastServer server = new ShoutcastServer(8000, 3, 1, 7, 32, 5, 128, "Surah Al-Fatiha");
		server.start();
		// The server is stopped in finally, so its port is freed even if the choice or settle
		// throws. The dialog is read only afterwards.
		try
			{
			// Group 6 opens track info, here for track 3.
			ScreenHost.choose(activity, 6, 3);
			host.settle();
			}
		finally
			{
			server.stop();
			}
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		System.out.println("Track info: " + text(info, R.id.title_text) + "\n" + text(info, R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		host.settle();

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so drawing into it captures the whole
		// window.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/audio23590.png");
		// mkdirs creates target when it is missing, so the write does not fail when the folder is
		// absent.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
			{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		System.out.println("Picture: target/audio23590.png");
		}
	}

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
	@Test
	public void start() throws Exception
		{
		Audio23590 activity = new ScreenHost().launch(null);

		System.out.println("Screen: " + activity.getTitle());
		PlaylistAdapter adapter = (PlaylistAdapter)activity.recyclerView.getAdapter();
		for (int index = 0; index < adapter.getItemCount(); index++)
			{
			AudioItem item = adapter.playlist.getItem(index);
			System.out.println("  " + (index + 1) + ". " + item.title + " - " + item.description);
			}
		System.out.println("Now playing: " + ((TextView)activity.findViewById(R.id.track_title)).getText());

		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/audio23590.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
			{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		System.out.println("Picture: target/audio23590.png");
		}
	}

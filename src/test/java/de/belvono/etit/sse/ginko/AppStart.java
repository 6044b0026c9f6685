/*
 * Starts the app under Robolectric with native graphics, waits until the map stops changing, then
 * saves the window as a PNG and prints the level button labels. It checks nothing; its output is
 * for a person to inspect.
 */
package de.belvono.etit.sse.ginko;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: creates MainActivity as the host would, lets the map draw, writes the window to
 * target/screen.png and prints the labels of the level buttons shown. Run with
 * mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bitmap screen = Screen.settle(activity);
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the file.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file);
		System.out.println("Level buttons: " + Screen.labels(activity));
	}
}

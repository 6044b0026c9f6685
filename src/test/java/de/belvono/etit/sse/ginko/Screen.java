/*
 * Test helpers that read the map screen. settle idles the paused main looper in turns with sleeps,
 * so that the mapsforge render threads can finish and post their redraws, until the window's
 * picture stays the same. colorAt maps a geographic point to a pixel of that picture. tap sends a
 * touch to the map, and labels reads the level buttons' texts.
 */
package de.belvono.etit.sse.ginko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * Lets mapsforge's threads render while the paused main looper is idled, and takes the window's
 * picture once it has stopped changing.
 */
final class Screen {
	private Screen() {}

	static Bitmap settle(Activity activity) throws InterruptedException {
		Bitmap last = picture(activity);
		// A cap of 60 seconds, after which the last picture is returned even if it is still
		// changing.
		long end = System.currentTimeMillis() + 60000;
		// Still for two seconds: the render threads have nothing left to draw.
		for (int still = 0; still < 8 && System.currentTimeMillis() < end; ) {
			// Idling before the sleep starts the posted work; idling after it delivers the redraws
			// the render threads asked for meanwhile.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
			Bitmap now = picture(activity);
			// Any change resets the count, so eight unchanged pictures 250 ms apart are needed in
			// a row.
			still = now.sameAs(last) ? still + 1 : 0;
			last = now;
		}
		return last;
	}

	/**
	 * @return the colour that the picture shows at the given place on the activity's map
	 */
	static int colorAt(Bitmap picture, MainActivity activity, double latitude, double longitude) {
		Point p = activity.mapView.getMapViewProjection().toPixels(new LatLong(latitude, longitude));
		int[] origin = new int[2];
		activity.mapView.getLocationInWindow(origin);
		// The projection gives pixels inside the map view, while the picture covers the whole
		// window. The view's window offset is therefore added; for example a point at (240.4,
		// 310.6) in a map at window (0, 100) reads pixel (240, 411).
		return picture.getPixel(origin[0] + (int) Math.round(p.x), origin[1] + (int) Math.round(p.y));
	}

	/** A touch on the map, away from the buttons, as a user taps it. */
	static void tap(Activity activity) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		// Down and up at one point 50 ms apart, with no move between them, so it reads as a tap
		// rather than a drag.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 200, 0));
	}

	/** Whether the colour is that of a room's wall as the indoor layer draws it. */
	static boolean isWall(int color) {
		return Color.blue(color) > Color.red(color) + 20;
	}

	/** The labels of the level buttons shown, top to bottom. */
	static String labels(MainActivity activity) {
		LinearLayout column = activity.indoorController.buttonContainer;
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < column.getChildCount(); i++) {
			labels.append(((Button) column.getChildAt(i)).getText()).append(' ');
		}
		return labels.toString().trim();
	}

	static Bitmap picture(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// Needs a laid-out window, because createBitmap throws for a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}

/*
 * Checks MainActivity's start-up and map handling under Robolectric. The tests cover the assets
 * copied to external storage, the default centre and zoom, the colour the outdoor map file gives a
 * park, a drag moving the map, and the position kept across a stop and restart. All tests read the
 * one MapViewPosition of the activity's map view.
 */
package de.belvono.etit.sse.ginko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();
	private final MapViewPosition position = activity.mapView.getModel().mapViewPosition;

	@Test
	public void startCopiesTheAssetsAndShowsTheDefaultPosition() {
		for (String name : new String[] {"chemnitz-20140610.map", "tuc_wbau_indoor.osm",
				"parking_garage_theaterplatz.osm", "indoor.mapcss"}) {
			File copy = new File(Environment.getExternalStorageDirectory(), "ginko/data/" + name);
			// A zero length would also catch an empty or missing file, since File.length gives 0
			// when the file does not exist.
			assertTrue(name, copy.length() > 0);
		}
		assertEquals(new LatLong(50.81488, 12.93066), position.getCenter());
		assertEquals(18, position.getZoomLevel());
	}

	@Test
	public void outdoorLayerDrawsTheMapFile() throws Exception {
		// The park that the bundled map holds south of the default position, beside its caption.
		position.setCenter(new LatLong(50.81392, 12.93077));
		int park = Screen.colorAt(Screen.settle(activity), activity, 50.81410, 12.93030);
		// Green must exceed red by more than 20, which a park colour passes and the plain
		// background does not.
		assertTrue(Integer.toHexString(park), Color.green(park) > Color.red(park) + 20);
	}

	@Test
	public void dragMovesTheMap() {
		long t = SystemClock.uptimeMillis();
		// A horizontal drag from x 50 to x 200 in steps of 10 at a fixed y of 200, so only the
		// longitude may change.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		for (int x = 70; x <= 200; x += 10) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 200, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, 200, 200, 0));
		// Dragging to the right shows what lies west.
		assertTrue(position.getCenter().longitude < 12.93066 - 0.0005);
		// The drag has no vertical part, so the latitude stays within 0.00001 of the default.
		assertEquals(50.81488, position.getCenter().latitude, 0.00001);
	}

	@Test
	public void positionSurvivesStopAndStart() {
		position.setCenter(new LatLong(50.839, 12.925));
		position.setZoomLevel((byte) 16);
		controller.pause().stop();
		// Values changed while stopped must be overwritten on restart, which shows the activity
		// restores the position it had at stop.
		position.setCenter(new LatLong(0, 0));
		position.setZoomLevel((byte) 12);
		controller.restart().resume();
		assertEquals(new LatLong(50.839, 12.925), position.getCenter());
		assertEquals(16, position.getZoomLevel());
	}
}

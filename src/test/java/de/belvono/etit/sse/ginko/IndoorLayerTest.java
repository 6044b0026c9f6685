/*
 * Checks the indoor layer through the running MainActivity. It reads the colour drawn at a known
 * wall, the labels of the level buttons and which button has the selected background. It also
 * checks that a stop and restart still leave one column of buttons that can switch levels. Each
 * test builds a fresh activity in its field initialisers.
 */
package de.belvono.etit.sse.ginko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndoorLayerTest {
	/**
	 * The controller is kept so that a test can drive the activity through pause, stop, restart
	 * and resume.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();

	/** The west wall of the level 0 room around the default centre; level 1 has floor there. */
	private boolean wallShown() throws InterruptedException {
		return Screen.isWall(Screen.colorAt(Screen.settle(activity), activity, 50.81488, 12.93045));
	}

	private Button button(String label) {
		LinearLayout column = activity.indoorController.buttonContainer;
		for (int i = 0; i < column.getChildCount(); i++) {
			if (((Button) column.getChildAt(i)).getText().toString().equals(label)) {
				return (Button) column.getChildAt(i);
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** The labels of the buttons with the highlighted background. */
	private String highlighted() {
		// Drawables loaded from one resource share their ConstantState, so an identity comparison
		// finds the buttons that show the selected background.
		Drawable.ConstantState selected = activity.getDrawable(R.drawable.level_button_selected).getConstantState();
		LinearLayout column = activity.indoorController.buttonContainer;
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < column.getChildCount(); i++) {
			Button b = (Button) column.getChildAt(i);
			if (b.getBackground().getConstantState() == selected) {
				labels.append(b.getText()).append(' ');
			}
		}
		return labels.toString().trim();
	}

	@Test
	public void indoorLayerDrawsTheRoomsOfLevelZero() throws Exception {
		assertTrue(wallShown());
	}

	@Test
	public void buttonsShowTheLevelsInView() {
		// At the default centre and zoom the labels run from the highest level down, and level 0
		// starts selected.
		assertEquals("2 1 0", Screen.labels(activity));
		assertEquals("0", highlighted());

		activity.mapView.getModel().mapViewPosition.setCenter(new LatLong(50.82, 12.94));
		Screen.tap(activity);
		// Moved off every building, the tap makes the column drop all its buttons.
		assertEquals("", Screen.labels(activity));
	}

	@Test
	public void tappingALevelHighlightsItAndRedrawsThatLevel() throws Exception {
		// After a stop and start, one column of buttons is left and drives the new indoor layer.
		controller.pause().stop().restart().resume();
		// Runs the work the lifecycle steps posted to the main looper before counting the map's
		// children.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.mapView.getChildCount());

		button("1").performClick();
		assertEquals("1", highlighted());
		// The wall check now fails because level 1 draws floor at that point.
		assertFalse(wallShown());
	}
}

/*
 * Drives the options menu of MainActivity and the file chooser it starts. openChooser clicks an
 * item, captures the intent and builds the chooser in the lifecycle order Android uses when one
 * activity covers another. returnFrom hands the chooser's result back while the map screen
 * restarts. The tests then check the toast, the level labels, the drawn building and, through the
 * process's open file descriptors, that the chosen outdoor map is held open.
 */
package de.belvono.etit.sse.ginko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();
	private final File data = new File(Environment.getExternalStorageDirectory(), "ginko/data");
	/**
	 * Set by openChooser and reused by returnFrom, which must answer the same request that started
	 * the chooser.
	 */
	private Intent request;

	/** Picks the menu item; the chooser that it starts comes up over the stopped map screen. */
	private FileChooserActivity openChooser(int item) {
		shadowOf(activity).clickMenuItem(item);
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The map is paused before the chooser is created and stopped after it is up, which is the
		// order Android uses when a new activity covers an old one.
		controller.pause();
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request).setup().get();
		controller.stop();
		return chooser;
	}

	private static List<String> entries(FileChooserActivity chooser) {
		ListAdapter adapter = chooser.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).toString());
		}
		return names;
	}

	private static void tap(FileChooserActivity chooser, String name) {
		shadowOf(chooser.getListView()).performItemClick(entries(chooser).indexOf(name));
	}

	/** The map screen comes back with the chooser's result, in the order that SDK 35 keeps. */
	private void returnFrom(Activity chooser) {
		ShadowActivity result = shadowOf(chooser);
		// The result is delivered between restart and resume, so the activity handles it before it
		// resumes.
		controller.restart();
		shadowOf(activity).receiveResult(request, result.getResultCode(), result.getResultIntent());
		controller.resume();
		// Runs what the result handling posted to the main looper, such as loading the chosen
		// file.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> openFiles() throws IOException {
		List<String> files = new ArrayList<String>();
		// Each entry under /proc/self/fd is a link to something the process holds open; this works
		// only on Linux.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			for (Path fd : (Iterable<Path>) fds::iterator) {
				try {
					files.add(Files.readSymbolicLink(fd).toString());
				} catch (IOException closed) {
					// closed while listed
				}
			}
		}
		return files;
	}

	@Test
	public void setOutdoorMapOpensTheChosenFile() throws Exception {
		File other = new File(data, "other.map");
		// A second map file is made so that the chooser must list both names.
		Files.copy(new File(data, "chemnitz-20140610.map").toPath(), other.toPath());
		FileChooserActivity chooser = openChooser(R.id.action_set_outdoor_map);
		assertTrue(entries(chooser).contains("ginko/"));
		tap(chooser, "ginko/");
		tap(chooser, "data/");
		// Only the .map files appear: the outdoor map filter leaves out the .osm and .mapcss files
		// in the same folder.
		assertEquals(List.of("chemnitz-20140610.map", "other.map"), entries(chooser));
		tap(chooser, "other.map");
		// Tapping a file finishes the chooser at once with that file as its result.
		assertTrue(chooser.isFinishing());

		returnFrom(chooser);
		assertEquals("Outdoor map :" + other.getAbsolutePath() + " selected", ShadowToast.getTextOfLatestToast());
		// The chosen map file must be among the files the process now holds open.
		assertTrue(openFiles().contains(other.getAbsolutePath()));
	}

	@Test
	public void setIndoorMapDrawsTheChosenBuilding() throws Exception {
		FileChooserActivity chooser = openChooser(R.id.action_set_indoor_map);
		tap(chooser, "ginko/");
		tap(chooser, "data/");
		assertEquals(List.of("parking_garage_theaterplatz.osm", "tuc_wbau_indoor.osm"), entries(chooser));
		tap(chooser, "parking_garage_theaterplatz.osm");

		returnFrom(chooser);
		File garage = new File(data, "parking_garage_theaterplatz.osm");
		assertEquals("Indoor map :" + garage.getAbsolutePath() + " selected", ShadowToast.getTextOfLatestToast());
		activity.mapView.getModel().mapViewPosition.setCenter(new LatLong(50.8388, 12.9246));
		Screen.tap(activity);
		// The garage's levels, highest first, replace the default building's labels.
		assertEquals("0 -1", Screen.labels(activity));
		// The zoom controls and a single column of level buttons.
		assertEquals(2, activity.mapView.getChildCount());
		// The west wall of the garage's northern room on level 0.
		assertTrue(Screen.isWall(Screen.colorAt(Screen.settle(activity), activity, 50.83895, 12.92405)));
	}

	@Test
	public void cancelledChooserLeavesTheMap() {
		FileChooserActivity chooser = openChooser(R.id.action_set_indoor_map);
		chooser.onBackPressed();

		returnFrom(chooser);
		// A cancelled chooser gives no toast, and the default building's levels stay on the
		// buttons.
		assertNull(ShadowToast.getLatestToast());
		assertEquals("2 1 0", Screen.labels(activity));
	}

	@Test
	public void aboutShowsItsText() {
		shadowOf(activity).clickMenuItem(R.id.action_about);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The about screen is built from the intent that the menu item started.
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		ViewGroup content = about.findViewById(android.R.id.content);
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("OpenStreetMap contributors"));
	}
}

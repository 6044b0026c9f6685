/*
 * Tests the indoor model without an activity. OsmLoader reads small OSM files written into a
 * temporary folder, and the tests check which nodes and ways it keeps, what levelsIn reports and
 * what the renderer draws into its TileBitmapCache for each level. The helpers convert a point to
 * its 256-pixel tile and to the pixel inside that tile. The wall check on that pixel uses the same
 * blue-over-red rule as Screen.isWall.
 */
package de.belvono.etit.sse.ginko.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.belvono.etit.sse.ginko.model.Building;
import de.belvono.etit.sse.ginko.model.Floor;
import de.belvono.etit.sse.ginko.model.Node;
import de.belvono.etit.sse.ginko.model.Tile2;
import de.belvono.etit.sse.ginko.model.TileIndex;
import de.belvono.etit.sse.ginko.model.Way;
import de.belvono.etit.sse.ginko.tiles.TileRequest;

/**
 * The rules that the indoor layer rests on: reading the file, finding levels, drawing a level.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndoorModelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File osm(String body) throws Exception {
		File file = folder.newFile();
		// Wraps the given elements in an OSM XML root so each test writes only its nodes, ways and
		// relations.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><osm version=\"0.6\">" + body + "</osm>");
		return file;
	}

	@Test
	public void loaderKeepsOnlyReferencedNodesAndRoomWays() throws Exception {
		OsmLoader loader = new OsmLoader();
		TileIndex index = loader.load(osm("<node id='1' lat='50.8147' lon='12.9303'/><node id='2' lat='50.8147' lon='12.9306'/>"
				+ "<node id='3' lat='50.815' lon='12.9306'/><node id='4' lat='50.8' lon='12.9'/><node id='5' lat='50.81' lon='12.9'/>"
				+ "<way id='10'><nd ref='1'/><nd ref='2'/><nd ref='3'/><nd ref='1'/><tag k='roompart' v='wall'/></way>"
				+ "<way id='11'><nd ref='3'/><nd ref='4'/><tag k='highway' v='corridor'/></way>"
				// Way 11 also stands in the room and, as an outline, in the level.
				+ "<relation id='20'><member type='way' ref='11' role=''/><member type='way' ref='10' role=''/><tag k='type' v='area'/></relation>"
				+ "<relation id='21'><member type='way' ref='11' role=''/><member type='relation' ref='20' role=''/><tag k='type' v='level'/><tag k='level' v='0'/></relation>"
				+ "<relation id='22'><member type='relation' ref='21' role=''/><tag k='type' v='building'/></relation>"));

		// Nodes 4 and 5 are used only by way 11, which has no roompart tag and is dropped, so
		// their nodes are dropped with it.
		assertEquals(Set.of(1L, 2L, 3L), loader.nodes.keySet());
		assertEquals(Set.of(10L), loader.ways.keySet());
		// The box spans nodes 1 to 3, so at zoom 18 only level 0 of relation 21 is found.
		assertEquals(List.of(0), index.levelsIn(new BoundingBox(50.8147, 12.9303, 50.815, 12.9306), (byte) 18));
		// The room holds its way once.
		List<Long> visited = new ArrayList<Long>();
		index.configure(new BoundingBox(50.8147, 12.9303, 50.815, 12.9306), (byte) 18);
		// The visitor walks down through every layer and records each way it reaches; way 11 never
		// appears even though the level also lists it.
		index.visit(new ElementVisitor() {
			public void visitBuilding(Tile2 building) { building.visit(this); }
			public void visitRoom(Building room) { room.visit(this); }
			public void visitLevel(Floor level) { level.visit(this); }
			public void visitNode(Node node) {}
			public void visitWay(Way way) { visited.add(way.id); }
		});
		assertEquals(List.of(10L), visited);

		// A file without any building relation loads as null.
		assertNull(new OsmLoader().load(osm("<node id='1' lat='50.8' lon='12.9'/>")));
		// A file that does not exist also gives null rather than an exception.
		assertNull(new OsmLoader().load(new File(folder.getRoot(), "missing.osm")));
	}

	/** A building at one point with the given levels, inserted in that order. */
	private static Tile2 building(double lon, int... levels) {
		// Every test building has id 1 and no tags; each level adds a Floor tagged with its
		// number, holding one room whose only way is a single node.
		Tile2 building = new Tile2(1, new HashMap());
		for (int level : levels) {
			HashMap attributes = new HashMap();
			attributes.put("level", Integer.toString(level));
			Floor floor = new Floor(level, attributes);
			Way way = new Way(level, new HashMap());
			// Longitude first, as OsmLoader makes its nodes.
			way.addNode(new Node(level, new HashMap(), lon, 50.8147));
			Building room = new Building(level, new HashMap());
			room.addPath(way);
			floor.addBuilding(room);
			building.addFloor(level, floor);
		}
		return building;
	}

	@Test
	public void levelsInAreDistinctAndAscending() {
		TileIndex index = new TileIndex();
		// The two buildings stand at longitudes 12.9303 and 12.9315, both inside the first box
		// below. Their levels {2, 0} and {1, 0} merge to 0, 1, 2.
		index.insert(building(12.9303, 2, 0));
		index.insert(building(12.9315, 1, 0));

		assertEquals(List.of(0, 1, 2), index.levelsIn(new BoundingBox(50.814, 12.930, 50.816, 12.933), (byte) 18));
		// A box with no building gives null, not an empty list.
		assertNull(index.levelsIn(new BoundingBox(50.82, 12.94, 50.821, 12.941), (byte) 18));
		// The same box that gives three levels at zoom 18 gives null at zoom 17.
		assertNull(index.levelsIn(new BoundingBox(50.814, 12.930, 50.816, 12.933), (byte) 17));
	}

	@Test
	public void rendererDrawsOnlyTheSelectedLevelIntoTheRequestedTile() {
		// AndroidGraphicFactory.INSTANCE is set only by createInstance, so this must run before
		// the cache is made.
		AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication());
		TileBitmapCache cache = new TileBitmapCache(AndroidGraphicFactory.INSTANCE);
		TileLayerRenderer renderer = new TileLayerRenderer(cache);
		renderer.setCurrentArea(new OsmLoader().load(new File("src/main/assets/tuc_wbau_indoor.osm")));

		// The west wall of the level 0 room around the default centre; level 1 has floor there.
		double lat = 50.81488, lon = 12.93045;
		byte zoom = 18;
		Tile tile = tileAt(lat, lon, zoom);

		// Each call draws into the cache under the tile, so the second call replaces the level 0
		// bitmap that isWall read before.
		renderer.getTileBitmap(new TileRequest(tile, true, 0));
		assertTrue(isWall(cache, lat, lon, zoom));
		renderer.getTileBitmap(new TileRequest(tile, true, 1));
		assertFalse(isWall(cache, lat, lon, zoom));
		// Twenty tiles east of the building there are no rooms, and the renderer returns null.
		assertNull(renderer.getTileBitmap(new TileRequest(new Tile(tile.tileX + 20, tile.tileY, zoom, 256), true, 0)));

		// Every tile that the bundled parking garage covers gets its bitmap, at every zoom level.
		renderer.setCurrentArea(new OsmLoader().load(new File("src/main/assets/parking_garage_theaterplatz.osm")));
		// The byte loop ends at 22 and never nears the byte limit of 127.
		for (byte z = 18; z <= 22; z++) {
			for (int tx = MercatorProjection.longitudeToTileX(12.92405, z); tx <= MercatorProjection.longitudeToTileX(12.92515, z); tx++) {
				// The northern latitude gives the smaller tile Y, so the loop runs from north to
				// south.
				for (int ty = MercatorProjection.latitudeToTileY(50.83905, z); ty <= MercatorProjection.latitudeToTileY(50.83855, z); ty++) {
					assertNotNull(z + "/" + tx + "/" + ty, renderer.getTileBitmap(new TileRequest(new Tile(tx, ty, z, 256), true, -1)));
				}
			}
		}
	}

	@Test
	public void buildingsSharingANodeKeepTheirLevelsAndAreAllDrawn() throws Exception {
		// Building 30 (levels 0, 2) and building 31 (levels 0, 1) meet at the wall of nodes 2 and 3.
		String[] room = {"2 1 4 3 2", "2 1 4 3 2", "2 5 6 3 2", "2 5 6 3 2"};
		String[] level = {"0", "2", "0", "1"};
		StringBuilder body = new StringBuilder("<node id='1' lat='50.8147' lon='12.9301'/><node id='2' lat='50.8147' lon='12.9304'/>"
				+ "<node id='3' lat='50.8149' lon='12.9304'/><node id='4' lat='50.8149' lon='12.9301'/>"
				+ "<node id='5' lat='50.8147' lon='12.9307'/><node id='6' lat='50.8149' lon='12.9307'/>");
		for (int i = 0; i < 4; i++) {
			// Each room string becomes a chain of nd refs, for example "2 1 4 3 2" gives a closed
			// way through nodes 2, 1, 4, 3 and back to 2. Way 1i, area 2i and level 4i are made
			// for each i from 0 to 3.
			body.append("<way id='1" + i + "'><nd ref='" + room[i].replace(" ", "'/><nd ref='") + "'/><tag k='roompart' v='wall'/></way>"
					+ "<relation id='2" + i + "'><member type='way' ref='1" + i + "' role=''/><tag k='type' v='area'/></relation>"
					+ "<relation id='4" + i + "'><member type='relation' ref='2" + i + "' role=''/><tag k='type' v='level'/><tag k='level' v='" + level[i] + "'/></relation>");
		}
		// Building 30 takes levels 40 and 41 (0 and 2), and building 31 takes levels 42 and 43 (0
		// and 1).
		body.append("<relation id='30'><member type='relation' ref='40' role=''/><member type='relation' ref='41' role=''/><tag k='type' v='building'/></relation>"
				+ "<relation id='31'><member type='relation' ref='42' role=''/><member type='relation' ref='43' role=''/><tag k='type' v='building'/></relation>");
		TileIndex index = new OsmLoader().load(osm(body.toString()));

		// Longitude 12.93012 lies in the western building between 12.9301 and 12.9304, and
		// 12.93068 lies in the eastern one; each point reports only its own building's levels.
		assertEquals(List.of(0, 2), index.levelsIn(new BoundingBox(50.8148, 12.93012, 50.8148, 12.93012), (byte) 20));
		assertEquals(List.of(0, 1), index.levelsIn(new BoundingBox(50.8148, 12.93068, 50.8148, 12.93068), (byte) 20));

		// Both lie on one tile at zoom 18, and the outer walls are drawn on it.
		AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication());
		TileBitmapCache cache = new TileBitmapCache(AndroidGraphicFactory.INSTANCE);
		TileLayerRenderer renderer = new TileLayerRenderer(cache);
		renderer.setCurrentArea(index);
		// Both checks read the same cached bitmap, because tileAt gives one tile for both points
		// at zoom 18.
		renderer.getTileBitmap(new TileRequest(tileAt(50.8148, 12.9301, (byte) 18), true, 0));
		assertTrue(isWall(cache, 50.8148, 12.9301, (byte) 18));
		assertTrue(isWall(cache, 50.8148, 12.9307, (byte) 18));

		// A render area over several tiles draws each of them.
		renderer.setRenderArea(new BoundingBox(50.8147, 12.9301, 50.8149, 12.9307), (byte) 20, 0);
		// bindArea fills the cache for the area, zoom 20 and level 0 set just before, with no
		// TileRequest; the checks read the zoom 20 tiles it drew.
		renderer.bindArea(index);
		assertTrue(isWall(cache, 50.8148, 12.9301, (byte) 20));
		assertTrue(isWall(cache, 50.8148, 12.9307, (byte) 20));
	}

	private static Tile tileAt(double lat, double lon, byte zoom) {
		return new Tile(MercatorProjection.longitudeToTileX(lon, zoom), MercatorProjection.latitudeToTileY(lat, zoom), zoom, 256);
	}

	private static boolean isWall(TileBitmapCache cache, double lat, double lon, byte zoom) {
		Tile tile = tileAt(lat, lon, zoom);
		// The global pixel minus the tile's origin gives the pixel inside the tile, for example a
		// global x of 1000 in tile 3 gives 1000 - 768 = 232.
		int x = (int) Math.round(MercatorProjection.longitudeToPixelX(lon, zoom, 256)) - tile.tileX * 256;
		int y = (int) Math.round(MercatorProjection.latitudeToPixelY(lat, zoom, 256)) - tile.tileY * 256;
		int color = AndroidGraphicFactory.getBitmap(cache.getBitmap(tile)).getPixel(x, y);
		// Same rule as Screen.isWall: blue must exceed red by more than 20.
		return Color.blue(color) > Color.red(color) + 20;
	}
}

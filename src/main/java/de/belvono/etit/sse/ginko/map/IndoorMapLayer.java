/*
 * Draws one level of an indoor map as map tiles. setIndoorMapFile loads the file into a TileIndex
 * and hands it to the renderer. createJob stamps each missing tile with the level selected at that
 * moment. A worker thread started in onAdd takes those jobs, renders them into bitmaps and stores
 * them in the tile cache. Because the level is part of each job's key, a new level gets its own
 * tiles instead of reusing cached ones, and the same index answers which levels exist in an area.
 */
package de.belvono.etit.sse.ginko.map;

import java.io.File;
import java.util.List;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.util.PausableThread;

import de.belvono.etit.sse.ginko.model.TileIndex;
import de.belvono.etit.sse.ginko.tiles.TileRequest;

/**
 * Tile layer that draws the rooms of the selected level of an indoor map file. Its own worker
 * thread renders the queued tiles while the layer is on a map.
 */
public class IndoorMapLayer extends TileLayer<TileRequest> {
	private final MapViewPosition mapViewPosition;
	private final TileLayerRenderer renderer;
	/**
	 * Null until a file is loaded, and null again when the loader finds no building; getLevelsIn
	 * then returns null.
	 */
	private TileIndex index;
	/**
	 * Read only when a job is created, so tiles already queued or cached keep the level they were
	 * made for.
	 */
	private int selectedLevel;
	private RenderThread renderThread;

	public IndoorMapLayer(TileCache tileCache, MapViewPosition mapViewPosition, boolean isTransparent,
			GraphicFactory graphicFactory) {
		super(tileCache, mapViewPosition, graphicFactory.createMatrix(), isTransparent);
		this.mapViewPosition = mapViewPosition;
		this.renderer = new TileLayerRenderer(new TileBitmapCache(graphicFactory));
	}

	/**
	 * Loads the file; when it holds no building, the layer draws nothing and has no levels.
	 */
	public void setIndoorMapFile(File file) {
		index = new OsmLoader().load(file);
		renderer.setCurrentArea(index);
	}

	/**
	 * The style file is not read: TileBitmapCache draws every room in its fixed colours.
	 */
	public void setStyleFile(File file) {
	}

	public void setSelectedLevel(int level) {
		selectedLevel = level;
	}

	/**
	 * @return the distinct levels of the buildings in the area, ascending, or null when there are
	 * none
	 */
	public List getLevelsIn(BoundingBox bb, byte zoom) {
		return index == null ? null : index.levelsIn(bb, zoom);
	}

	/**
	 * @return the levels of the buildings at the map's centre and zoom level
	 */
	public List getLevels() {
		MapPosition position = mapViewPosition.getMapPosition();
		// Both corners of the box are the centre point, so only buildings covering that one point
		// count, at the map's current zoom.
		LatLong c = position.latLong;
		return getLevelsIn(new BoundingBox(c.latitude, c.longitude, c.latitude, c.longitude), position.zoomLevel);
	}

	@Override
	protected TileRequest createJob(Tile tile) {
		return new TileRequest(tile, isTransparent, selectedLevel);
	}

	@Override
	protected boolean isTileStale(Tile tile, TileBitmap bitmap) {
		// Cached bitmaps are never reloaded; a change of level reaches the cache through the job
		// key instead.
		return false;
	}

	@Override
	protected void onAdd() {
		// A new thread on every add, so a layer that is removed and added again gets a fresh
		// worker.
		renderThread = new RenderThread();
		renderThread.start();
	}

	@Override
	protected void onRemove() {
		renderThread.interrupt();
	}

	/**
	 * Takes each request from the job queue and puts its bitmap into the tile cache. Tiles without
	 * rooms give no bitmap and need no redraw.
	 */
	private class RenderThread extends PausableThread {
		@Override
		protected void doWork() throws InterruptedException {
			// Waits on the queue until a job is there; an interrupt ends the wait with
			// InterruptedException.
			TileRequest request = jobQueue.get();
			try {
				TileBitmap bitmap = renderer.getTileBitmap(request);
				// A bitmap finished after the thread was interrupted is dropped rather than
				// cached.
				if (bitmap != null && !isInterrupted()) {
					tileCache.put(request, bitmap);
					requestRedraw();
				}
			} finally {
				// Removed in finally, even when rendering throws, so the same tile can be queued
				// again later.
				jobQueue.remove(request);
			}
		}

		@Override
		protected ThreadPriority getThreadPriority() {
			return ThreadPriority.BELOW_NORMAL;
		}

		@Override
		protected boolean hasWork() {
			// Always true, so the loop never idles by itself; the wait inside jobQueue.get is what
			// pauses it.
			return true;
		}
	}
}

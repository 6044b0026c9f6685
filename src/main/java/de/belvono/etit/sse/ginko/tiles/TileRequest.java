/*
 * Extends the mapsforge tile job with a level number that takes part in the key, equality and
 * hash.
 */
package de.belvono.etit.sse.ginko.tiles;

import java.io.File;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.queue.Job;

/**
 * A job for one tile of one level, so the same tile on different levels is a different job and is
 * cached apart.
 */
public class TileRequest extends Job {
	public final int layerIndex;

	public TileRequest(Tile tile, boolean hasAlpha, int layerIndex) {
		super(tile, hasAlpha);
		this.layerIndex = layerIndex;
	}

	@Override
	public String getKey() {
		// Putting the level in front keeps keys apart per level, so level 0 and level 1 of one
		// tile are cached as two entries.
		return layerIndex + File.separator + super.getKey();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && obj instanceof TileRequest && ((TileRequest) obj).layerIndex == layerIndex;
	}

	@Override
	public int hashCode() {
		// Requests that are equal share the base hash and the level, so this agrees with equals.
		return 31 * super.hashCode() + layerIndex;
	}
}

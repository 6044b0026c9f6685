/*
 * Declares how an indoor map file becomes a TileIndex, with null for a file without buildings, and
 * names the relation tags a loader matches to tell buildings, levels and areas apart.
 */
package de.belvono.etit.sse.ginko.map;

import java.io.File;

import org.apache.commons.lang3.tuple.Pair;

import de.belvono.etit.sse.ginko.model.TileIndex;

/**
 * Loads an indoor map file into a TileIndex. Each tag constant is the key/value pair that marks a
 * building, level or area relation.
 */
public interface MapLoader {
	Pair<String, String> buildingTag = Pair.of("type", "building");
	Pair<String, String> levelTag = Pair.of("type", "level");
	Pair<String, String> areaTag = Pair.of("type", "area");

	/**
	 * @return the index of the file's buildings, or null when none could be read
	 */
	TileIndex load(File datafile);
}

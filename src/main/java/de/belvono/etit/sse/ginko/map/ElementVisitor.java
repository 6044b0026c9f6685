package de.belvono.etit.sse.ginko.map;

import de.belvono.etit.sse.ginko.model.Building;
import de.belvono.etit.sse.ginko.model.Floor;
import de.belvono.etit.sse.ginko.model.Node;
import de.belvono.etit.sse.ginko.model.Tile2;
import de.belvono.etit.sse.ginko.model.Way;

/**
 * Interface outlining common operations of related models
 * in a map hierarchy
 *
 */
public interface ElementVisitor {
	/**
	 * Callbacks for walking the map model. Implementations descend by calling visit on the element
	 * they receive.
	 */
	void visitBuilding(Tile2 building);
	void visitRoom(Building room);
	void visitLevel(Floor level);
	void visitNode(Node node);
	void visitWay(Way way);
}

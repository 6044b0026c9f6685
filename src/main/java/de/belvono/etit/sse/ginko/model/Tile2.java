/*
 * Groups floors by level under one element and turns its extent into a bounding box for
 * TileIndex.insert; visit hands each floor to visitLevel.
 */
package de.belvono.etit.sse.ginko.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;

import de.belvono.etit.sse.ginko.util.Bounds;
import de.belvono.etit.sse.ginko.map.ElementVisitor;

public class Tile2 extends Element
{
	private HashMap floors;
	private List nodes;
	
	public
	Tile2( long id, HashMap attr )
	{
		super( id, attr );
		floors = new HashMap();
		nodes = new ArrayList();
	}

	public BoundingBox 
	getBoundingBox()
	{
		// Needs at least one floor, since extent is null before that; y values are latitudes and x
		// values longitudes.
		return new BoundingBox(
			extent.getMinY(),
			extent.getMinX(),
			extent.getMaxY(),
			extent.getMaxX()
			);
	}
	
	public void
	addFloor( int level, Floor flr )
	{
		// A repeated level replaces the earlier floor in the map, but the extent still includes
		// both.
		floors.put( level, flr );
		super.expandExtent( flr );
	}
	
	public void
	addNode( Node node )
	{
		nodes.add( node );
	}
	
	public void
	visit( ElementVisitor vis )
	{
		Iterator i = floors.values().iterator();
		Floor f;
		while( i.hasNext() ){
			f = (Floor) i.next();
			vis.visitLevel( f );
		}
	}

	public Bounds 
	getExtent()
	{
		return super.extent;
	}

	public List
	getFloorLevels()
	{
		List levels = new ArrayList(floors.keySet());
		
		// Returns a sorted copy, so keys 2, 0 and -1 give [-1, 0, 2].
		Collections.sort( levels );
		return levels;
	}
}

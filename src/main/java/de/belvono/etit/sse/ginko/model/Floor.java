/*
 * Holds buildings at one level parsed from the level attribute; each added building widens the
 * extent, and visit hands every building to visitRoom.
 */
package de.belvono.etit.sse.ginko.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import de.belvono.etit.sse.ginko.map.ElementVisitor;

public class Floor extends Element
{
	public final int level;
	private List buildings;
	
	public
	Floor( long id, HashMap attr )
	{
		super( id, attr );
		// A missing or non-integer level throws NumberFormatException; "2" gives 2.
		level = Integer.parseInt((String) attr.get( "level" ));
		buildings = new ArrayList();
	}

	public void 
	addBuilding( Building b )
	{
		buildings.add(b);
		super.expandExtent( b );
	}

	public void
	visit( ElementVisitor vis )
	{
		Iterator i = buildings.iterator();
		Building b;
		while( i.hasNext() ){
			b = (Building) i.next();
			vis.visitRoom( b );
		}
	}
}

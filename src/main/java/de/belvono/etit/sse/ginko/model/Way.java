/*
 * Polyline element that keeps its nodes' coordinates in the order added and widens its extent with
 * each node.
 */
package de.belvono.etit.sse.ginko.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Way extends Element
{
	private List positions;
	
	public
	Way( long id, HashMap attr )
	{
		super( id, attr );
		positions = new ArrayList();
	}

	public List
	getPositions()
	{
		return positions;
	}
	
	public void
	addNode( Node n )
	{
		positions.add(n.position);
		super.expandExtent( n );
	}
}

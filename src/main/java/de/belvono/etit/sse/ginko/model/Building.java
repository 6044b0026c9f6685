/*
 * Collects ways into one element whose extent grows to cover each added way; visit passes each
 * way, then each point in the point list, to the visitor.
 */
package de.belvono.etit.sse.ginko.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import de.belvono.etit.sse.ginko.map.ElementVisitor;

public class Building extends Element
{

	private List paths;
	private List points;
	
	public
	Building( long id, HashMap attr )
	{
		super( id, attr );
		paths = new ArrayList();
		points = new ArrayList();
	}

	public void
	addPath( Way path )
	{
		paths.add( path );
		super.expandExtent( path );
	}

	public void
	visit( ElementVisitor vis )
	{
		Iterator i = paths.iterator();
		Way p;
		while( i.hasNext() ){
			p = (Way) i.next();
			vis.visitWay(p);
		}
		Node n;
		i = points.iterator();
		while( i.hasNext() ){
			n = (Node) i.next();
			vis.visitNode( n );
		}
	}

}

/*
 * Point element whose extent is a zero-size box at its position, so parent elements can widen
 * their extents from it.
 */
package de.belvono.etit.sse.ginko.model;

import java.util.HashMap;

import de.belvono.etit.sse.ginko.util.Bounds;

public class Node extends Element
{
	public final Coordinate position;

	public
	Node( long id, HashMap attr, double longitude, double latitude )
	{
		super( id, attr );
		position = new Coordinate( longitude, latitude );
		extent = new Bounds( longitude, longitude, latitude, latitude );
	}
}

package de.belvono.etit.sse.ginko.model;

/**
 * Immutable position: x is the longitude or pixel column, y the latitude or pixel row.
 */
public class Coordinate
{
	public final double x, y;
	
	public
	Coordinate( double x, double y )
	{
		this.x = x;
		this.y = y;
	}

}

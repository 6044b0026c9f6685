package de.belvono.etit.sse.ginko.model;

/**
 * Immutable position; the constructor takes latitude before longitude.
 */
public class Coordinate
{
	public final double latitude, longitude;
	
	public
	Coordinate( double lat, double lon )
	{
		latitude = lat;
		longitude = lon;
	}

}

package de.belvono.etit.sse.ginko.util;

import de.belvono.etit.sse.ginko.model.Coordinate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;

/**
 * Helper class that performs math operations
 * used in rendering that fall outside the
 * scope of normal model objects
 *
 */
public class ProjectionHelper {
	/**
	 * Converts a tile index to a lat/lon point
	 * @param t The tile
	 * @return The point
	 */
	public static Coordinate tileToPoint(Tile t){
		// Tile indices are scaled by the 256-pixel tile size to get the pixel position of the
		// tile's top-left corner. For example, tileX 3 gives pixel 768. The long literal keeps the
		// product in long arithmetic.
		return new Coordinate(MercatorProjection.pixelXToLongitude(t.tileX*256l, MercatorProjection.getMapSize(t.zoomLevel,256)), MercatorProjection.pixelYToLatitude(t.tileY*256l, MercatorProjection.getMapSize(t.zoomLevel,256))); 
	}
	
	/**
	 * Converts a lat/lon point to a pixel offset 
	 * relative to a base lat/lon 
	 * @param c Point to convert
	 * @param o Base point
	 * @param zoomLevel Current zoom level
	 * @return A coordinate describing the pixel offset of point from point based on zoom level and tile size
	 */
	public static Coordinate pixelOffset(Coordinate c, Coordinate o, byte zoomLevel){
		// Both points are projected at the same zoom and 256-pixel tile size, and the base is
		// subtracted. The result is in pixels, not degrees, and is zero when both points are
		// equal.
		double xOffset = MercatorProjection.longitudeToPixelX(o.x, zoomLevel, 256);
		double yOffset = MercatorProjection.latitudeToPixelY(o.y,zoomLevel, 256);
		double xPos = MercatorProjection.longitudeToPixelX(c.x, zoomLevel, 256);
		double yPos = MercatorProjection.latitudeToPixelY(c.y, zoomLevel, 256);
		
		return new Coordinate(xPos-xOffset,yPos-yOffset);
	}
	
	/**
	 * Converts a lat/lon point to a 
	 * containing tile index
	 * @param c lat/lon to convert
	 * @param zoomLevel Current zoom level
	 * @return Tile that contains the given point
	 */
	public static Tile pointToTile(Coordinate c, byte zoomLevel){
		// Both tile indices are taken at the zoom level that the returned Tile carries.
		long tx = MercatorProjection.longitudeToTileX(c.x, zoomLevel);
		long ty = MercatorProjection.latitudeToTileY(c.y, zoomLevel);
		
		return new Tile((int)tx,(int)ty,zoomLevel,256);
	}


	/**
	 * Converts a set of lat/lon coordinates 
	 * to pixel coordinates relative to a base point
	 * @param points Points to convert
	 * @param baseline Base which points are related to 
	 * @param zoomLevel Current zoom level
	 * @return Coordinates of points relative to baseline
	 */
	public static List pixelOffsets(List points, Coordinate baseline, byte zoomLevel) {
		// The output keeps input order with one offset per point, so an empty list gives an empty
		// list. Elements must be Coordinate, or the cast throws ClassCastException.
		List l = new ArrayList();
		Iterator it = points.iterator();
		while(it.hasNext()){
			Coordinate current = (Coordinate)it.next();
			Coordinate offset = ProjectionHelper.pixelOffset(current, baseline, zoomLevel);
			l.add(offset);
		}
		return l;
	}
}

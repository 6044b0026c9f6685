package de.belvono.etit.sse.ginko.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.util.MercatorProjection;

import de.belvono.etit.sse.ginko.map.ElementVisitor;

/**
 * Maps tile keys at zoom 18 to 22 to the Tile2 objects overlapping those map tiles.
 */
public class TileIndex
{
	private HashMap tiles;
	private byte zoom;
	private BoundingBox area;
	
	public 
	TileIndex()
	{
		tiles = new HashMap();
	}
	
	/**
	 * Computes the keys of all tiles covering the given area at the given zoom level.
	 */
	private List
	tileKeys( BoundingBox bb, byte zoomLevel )
	{
		List	tileKeys = new ArrayList();
		long tileX;
		long tileY;
		// Key is zoom, tileX and tileY in bits 44 and up, 22 to 43 and 0 to 21; tile indices stay
		// below 2^22 up to zoom 22, so distinct tiles get distinct keys.
		long factor = (long) zoomLevel << 44;
		long minTx = MercatorProjection.longitudeToTileX( bb.minLongitude, zoomLevel );
		long maxTx = MercatorProjection.longitudeToTileX( bb.maxLongitude, zoomLevel );
		// Tile Y grows southward, so the northern edge gives the smallest Y.
		long minTy = MercatorProjection.latitudeToTileY( bb.maxLatitude, zoomLevel );
		long maxTy = MercatorProjection.latitudeToTileY( bb.minLatitude, zoomLevel );

		for( tileX=minTx; tileX<=maxTx; tileX++ ){
			for( tileY=minTy; tileY<=maxTy; tileY++ ){
				long tid = factor + (tileX << 22) + tileY;
				tileKeys.add( tid );
			}
		}
		return tileKeys;
	}
	
	/**
	 * Returns the distinct tiles indexed under any tile key of the given area.
	 */
	public List
	query( BoundingBox area, byte zoom )
	{
		// Results keep first-seen order, with tiles found under several keys listed once.
		List keys = tileKeys( area, zoom );
		List	result = new ArrayList();
		Iterator	i = keys.iterator();
		long key;
		
		while( i.hasNext() ){
			key = (long) i.next();
			List tl = (List) tiles.get(
				key
				);
			if( tl != null ){
				appendUniqueTiles( result, tl );
			}
		}
		return result;
	}
	
	/**
	 * Registers the tile under its keys for zoom levels 18 to 22.
	 */
	public void
	insert( Tile2 tile )
	{
		byte zoomLevel = 18;
		List keys = new ArrayList();
		
		// One tile is filed under its keys at each of these five zoom levels.
		for(; zoomLevel<=22; zoomLevel++){
			BoundingBox bb = tile.getBoundingBox();
			keys.addAll( tileKeys( bb, zoomLevel ) );
		}
		
		Iterator it = keys.iterator();
		long key;
		List tl;
		while( it.hasNext() ) {
			key = (long) it.next();
			if( tiles.containsKey( key ) ){
				tl = (List) tiles.get( key );
				tl.add( tile );
			} else {
				tl = new ArrayList();
				tl.add( tile );
				tiles.put( key, tl );
			}
		}
		
	}
	
	private void 
	appendUniqueTiles(Collection c, List l)
	{
		Iterator it = l.iterator();
		Tile2 t;
		while( it.hasNext() ){
			t = (Tile2) it.next();
			if( !c.contains( t ) ){
				c.add( t );
			}
		}
	}

	/**
	 * Must be called before visit, which queries this area and zoom.
	 */
	public void
	configure( BoundingBox aBb, byte aZoom )
	{
		area = aBb;
		zoom = aZoom;
	}
	
	public void
	visit( ElementVisitor vis )
	{
		List l = query( area, zoom );
		Iterator i = l.iterator();
		Tile2 t;
		while( i.hasNext() ){
			t = (Tile2) i.next();
			vis.visitBuilding( t );
		}
	}

	public List
	levelsIn( BoundingBox bb, byte zoom )
	{
		List l = query( bb, zoom );
		Iterator i = l.iterator();
		List levels = new ArrayList();
		Tile2 t;
		Iterator i2;
		int lev;
		
		while( i.hasNext() ){
			t = (Tile2) i.next();
			i2 = t.getFloorLevels().iterator();
			while(i2.hasNext()){
				lev = (int) i2.next();
				if (!levels.contains(lev)){
					levels.add(lev);
				}
			}
		}
		// No levels gives null rather than an empty list; otherwise the levels are distinct and
		// ascending.
		if(levels.size()==0){
			levels = null;
		} else {
			Collections.sort(levels);
		}
		
		return levels;
	}
	
}

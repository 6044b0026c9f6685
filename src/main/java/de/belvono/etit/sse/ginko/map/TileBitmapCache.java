package de.belvono.etit.sse.ginko.map;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FillRule;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;

import de.belvono.etit.sse.ginko.model.Coordinate;

/**
 * A class that caches generated bitmaps used to render
 * model objects
 *
 */
public class TileBitmapCache {
	/**
	 * Maps Tile to TileBitmap, relying on Tile equality for keys. A single canvas is reused for
	 * every bitmap by rebinding it with setBitmap.
	 */
	private HashMap bitmaps;
	private GraphicFactory graphicFactory;
	private Canvas canvas;
	private Coordinate offset;
	
	/**
	 * Constructs an instance
	 * with an empty HashMap
	 * and initializes it's canvas
	 * @param graphicsFactory GraphicFactory used to generate working canvases and 
	 * bitmaps
	 */
	public TileBitmapCache(GraphicFactory graphicsFactory){
		bitmaps = new HashMap();
		graphicFactory = graphicsFactory;
		canvas = graphicFactory.createCanvas();
	}
	
	/**
	 * Searches the cache for the given key
	 * @param t Key to search for
	 * @return The associated TileBitmap if one was found, null otherwise
	 */
	public TileBitmap getBitmap(Tile t){
		return (TileBitmap)bitmaps.get(t);
	}
	
	/**
	 * Clears the cache
	 */
	public void clear(){
		bitmaps.clear();
	}

	public void setOffset(Coordinate coordinate) {
		this.offset = coordinate;
	}
	
	/**
	 * Renders the coordinates into every bitmap
	 * in the cache using the current offset
	 * @param coordinates Coordinates that represent a polygon
	 */
	public void drawPolygon(List coordinates){
		// Each tile gets the part of the polygon that lies on it. An empty cache draws nothing.
		Iterator it = bitmaps.keySet().iterator();
		while(it.hasNext()){
			Tile t = (Tile)it.next();
			TileBitmap bmp = (TileBitmap)bitmaps.get(t);
			// This is the tile's top-left pixel position. Subtracting it makes coordinates local
			// to the 256x256 bitmap; for example, tile X 3 starts at pixel 768.
			long offsetX = t.tileX*256L;
			long offsetY = t.tileY*256L;

			Path path = this.graphicFactory.createPath();
			path.setFillRule(FillRule.EVEN_ODD);
			// The coordinates must be non-empty and setOffset must have been called, or this
			// throws.
			path.moveTo((float)  (((Coordinate)coordinates.get(0)).x+this.offset.x-offsetX), 
					(float) (((Coordinate)coordinates.get(0)).y+this.offset.y -offsetY));
			// Iteration starts again at the first point, so the moveTo point is repeated as a
			// zero-length segment.
			Iterator cIt = coordinates.iterator();
			while(cIt.hasNext()){
				Coordinate current = (Coordinate)cIt.next();
				path.lineTo((float) (current.x+this.offset.x-offsetX), (float) (current.y+this.offset.y-offsetY));

			} 

			canvas.setBitmap(bmp);
			Paint paint = this.graphicFactory.createPaint();
			// The path is filled first and then stroked with a 3-pixel outline, so the outline is
			// drawn over the fill.
			paint.setColor(-797002);
			paint.setStyle(Style.FILL);
			canvas.drawPath(path, paint);
			paint.setStyle(Style.STROKE);
			paint.setColor(-9807218);
			paint.setStrokeWidth(3f);
			canvas.drawPath(path,paint);
			bitmaps.put(t,bmp);
		}
	}

	/**
	 * Creates a new 256x256 transparent TileBitmap
	 * in the cache with the given key
	 * @param tile
	 */
	public void createBitmap(Tile tile) {
		// Each new bitmap is cleared to transparent, so pixels left unpainted stay transparent. An
		// existing entry for the same tile is replaced.
		TileBitmap bitmap = this.graphicFactory.createTileBitmap(256, true);
		canvas.setBitmap(bitmap);
		canvas.fillColor(Color.TRANSPARENT);
		
		bitmaps.put(tile,bitmap);
		
	}

}

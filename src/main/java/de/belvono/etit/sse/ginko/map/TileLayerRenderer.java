/*
 * Draws one floor of the indoor map into tile bitmaps by visiting a TileIndex. getTileBitmap sets
 * zoom, floor and a one-point render box, and bindArea clears the cache and visits the index; each
 * building then makes the bitmaps its tiles need and records its tile corner, and every way
 * reached on the chosen floor is drawn into each cached bitmap.
 */
package de.belvono.etit.sse.ginko.map;

import java.util.List;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;

import de.belvono.etit.sse.ginko.model.Building;
import de.belvono.etit.sse.ginko.model.Coordinate;
import de.belvono.etit.sse.ginko.model.Floor;
import de.belvono.etit.sse.ginko.model.Node;
import de.belvono.etit.sse.ginko.model.Tile2;
import de.belvono.etit.sse.ginko.model.TileIndex;
import de.belvono.etit.sse.ginko.model.Way;
import de.belvono.etit.sse.ginko.util.Bounds;
import de.belvono.etit.sse.ginko.util.ProjectionHelper;
import de.belvono.etit.sse.ginko.tiles.TileRequest;

public class TileLayerRenderer implements ElementVisitor {
	private TileBitmapCache bitmapCache;
	private int layerIndex;
	private Coordinate origin,corner;
	private Tile tile;
	private byte zoomLevel;
	private BoundingBox boundingBox;
	private Bounds extent;
	private TileIndex currentArea;
	
	public TileLayerRenderer(TileBitmapCache cache){
		this.bitmapCache = cache;
	}
	
	public TileBitmap getTileBitmap(TileRequest request) {
		TileBitmap bitmap = null;

		if (currentArea != null) {
			// The tile's centre, not its corner, which rounding can put into the neighbouring tile.
			LatLong centre = request.tile.getBoundingBox().getCenterPoint();

		    // A box of one point spans a single tile at any zoom, so visitBuilding creates only
		    // the requested tile's bitmap.
		    BoundingBox box = new BoundingBox(centre.latitude,centre.longitude,centre.latitude,centre.longitude);
			setRenderArea(box, request.tile.zoomLevel, request.layerIndex);
			bindArea(currentArea);
			bitmap = bitmapCache.getBitmap(request.tile);
		}

		return bitmap;
	}
	
	@Override
	public void visitBuilding(Tile2 building) {
		extent = building.getExtent();
        // x holds longitude and y latitude, so the smallest x and largest y give the north-west
        // corner.
        origin = new Coordinate(extent.getMinX(), extent.getMaxY());
		tile = ProjectionHelper.pointToTile(origin, zoomLevel);
        corner = ProjectionHelper.tileToPoint(tile);
        
        // drawPolygon adds this tile's pixel origin to offsets from the building tile's corner and
        // subtracts each target tile's: 300 px right of tile 10's corner becomes 300 + 2560 − 2816
        // = 44 in tile 11.
        bitmapCache.setOffset(new Coordinate(tile.tileX*256L, tile.tileY*256L));
        
        long minTileX = MercatorProjection.longitudeToTileX(boundingBox.minLongitude, zoomLevel);
        long maxTileX = MercatorProjection.longitudeToTileX(boundingBox.maxLongitude, zoomLevel);
        // Tile Y grows southward, so the smallest row comes from the maximum latitude.
        long minTileY = MercatorProjection.latitudeToTileY(boundingBox.maxLatitude, zoomLevel);
        long maxTileY = MercatorProjection.latitudeToTileY(boundingBox.minLatitude, zoomLevel);

        // Both ends are inclusive, so every tile touched by the render box gets a transparent
        // bitmap; one that an earlier building of this visit drew into is kept.
        for (long x = minTileX; x<=maxTileX;x++){
            for (long y=minTileY;y<=maxTileY;y++){
                Tile t = new Tile((int)x, (int)y, zoomLevel, 256);
                if (bitmapCache.getBitmap(t) == null) bitmapCache.createBitmap(t);
            }
        }
        
        building.visit(this);
	}

	@Override
	public void visitRoom(Building room) {
		room.visit(this);
	}

	public void setCurrentArea(TileIndex currentArea) {
		this.currentArea = currentArea;
	}
	
	@Override
	public void visitLevel(Floor level) {
		// Only the floor matching the requested layer is descended; other floors draw nothing.
		if (level.level == layerIndex) level.visit(this);
	}

	@Override
	public void visitNode(Node node) {
		return;
	}

	@Override
	public void visitWay(Way way) {
		List positions = way.getPositions();
		if (positions.size()>=2){
			List pixelPositions = ProjectionHelper.pixelOffsets(positions, corner, zoomLevel);
			bitmapCache.drawPolygon(pixelPositions);	
		}
	}

	public void setRenderArea(BoundingBox boundingBox, byte zoomLevel,
			int layer) {
		this.boundingBox = boundingBox;
		this.zoomLevel = zoomLevel;
		this.layerIndex = layer;
		
	}

	public void bindArea(TileIndex index) {
		// setRenderArea must run first, since configure uses its box and zoom; clearing before the
		// visit keeps the previous request's drawing out of this one.
		index.configure(boundingBox, zoomLevel);
		bitmapCache.clear();
		index.visit(this);
	}

}

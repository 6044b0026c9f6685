/*
 * Shows an outdoor map file and an indoor map layer on one map view, with a level selector for the
 * indoor floors. onCreate copies the bundled data files to external storage, sets the default
 * paths and builds the view and both tile caches. onStart restores the saved position and builds
 * the layers; onStop saves the position and tears the layers down. The menu opens a file chooser
 * whose result swaps a path and its cache and rebuilds the layers. Touches pan the map and refresh
 * the level selector with the levels inside the visible area.
 */
package de.belvono.etit.sse.ginko;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import de.belvono.etit.sse.ginko.map.IndoorMapLayer;
import de.belvono.etit.sse.ginko.map.LevelSelectorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.util.MapPositionUtil;

public class MainActivity extends Activity {
	
	/**
	 * Package-visible, as are indoorLayer and indoorController, because LayoutListener reads them.
	 */
	MapView mapView;
	private TileCache outdoorCache;
	private TileCache indoorCache;
	private TileRendererLayer outdoorLayer;
	IndoorMapLayer indoorLayer;
	
	LevelSelectorView indoorController;
	private CacheConfig cacheConfig;
	/**
	 * Both paths start at the copied defaults in onCreate and change only in onActivityResult;
	 * addLayers reads them each time it builds layers.
	 */
	private String outdoorMapPath;
	private String indoorMapPath;
	
	private void initCacheConfig(){
		cacheConfig = CacheConfig.getInstance();
		applyCacheSize(cacheConfig);
	}
	/**
	 * Copies an asset to filePath under external storage only when the file is missing, so an
	 * existing copy is never refreshed. filePath needs a leading and a trailing slash. I/O errors
	 * are logged and the partial copy is deleted, so the next start copies again.
	 */
	private void copyAssetToStorage(AssetManager assetManager, String filePath,
			String fileName) {
		File f = new File(Environment.getExternalStorageDirectory()
				.toString() + filePath + fileName);
		try {
			if (!f.exists()) {
				// The parent of the full path is the filePath directory, so mkdirs creates for
				// example /ginko/data under external storage before the output stream opens.
				File dir = new File(f.getParent());
				dir.mkdirs();

				FileOutputStream out = new FileOutputStream(f);
				InputStream in = assetManager.open(fileName);
				// Copies in 1024-byte chunks; read returns -1 only at the end of the asset.
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.flush();
				out.close();
			}
		} catch (IOException e) {
			Log.e("GINKO_Navi", "Could not copy from assets to sd card");
			f.delete();
		}
	}
	private void applyCacheSize(CacheConfig cacheConfig) {
		// getMemoryClass gives the per-app heap limit in megabytes, so 64 becomes 64*1024*1024 =
		// 67108864, replacing the 16 MiB default.
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		int dynamicCacheSize = activityManager.getMemoryClass();
		int cacheSize = dynamicCacheSize*1024*1024;
		cacheConfig.setCacheSize(cacheSize);
	}
	
	/**
	 * Request codes 1 and 2 come from onOptionsItemSelected. A fresh cache replaces the old one so
	 * tiles of the previous map are not reused. onStart has already built the layers from the old
	 * path and cache, so they are taken down first and built again from the new ones.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		removeLayers();
		// Code 1 is the outdoor chooser and 2 the indoor one; on cancel or a missing extra the old
		// path and cache stay and the same layers are rebuilt.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
			    Bundle bundle = data.getExtras();
			    if(bundle != null && bundle.containsKey("output_file_object")) {
			    	File file = (File)bundle.get("output_file_object");
			    	outdoorMapPath = file.getAbsolutePath();
					Toast.makeText(this, "Outdoor map :" + outdoorMapPath + " selected", Toast.LENGTH_SHORT).show();
					// The old cache is destroyed before it is replaced; removeLayers has already
					// dropped the layer that used it.
					outdoorCache.destroy();
			    	outdoorCache = AndroidUtil.createTileCache(this, "mapOutdoorCache", mapView.getModel().displayModel.getTileSize(), 1f, mapView.getModel().frameBufferModel.getOverdrawFactor());
			    }
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
			    Bundle bundle = data.getExtras();
			    if(bundle != null && bundle.containsKey("output_file_object")) {
			    	File file = (File)bundle.get("output_file_object");
			    	indoorMapPath = file.getAbsolutePath();
					Toast.makeText(this, "Indoor map :" + indoorMapPath + " selected", Toast.LENGTH_SHORT).show();
					indoorCache.destroy();
			    	indoorCache = AndroidUtil.createTileCache(this, "mapIndoorCache", mapView.getModel().displayModel.getTileSize(), 1f, mapView.getModel().frameBufferModel.getOverdrawFactor());
			    }
			}
			break;
		}
		addLayers();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCacheConfig();
		// Each copy is skipped when the file already exists, so later starts reuse the earlier
		// copies.
		copyAssetToStorage(this.getAssets(),"/ginko/data/", "chemnitz-20140610.map");
		copyAssetToStorage(this.getAssets(),"/ginko/data/", "tuc_wbau_indoor.osm");
		copyAssetToStorage(this.getAssets(),"/ginko/data/", "parking_garage_theaterplatz.osm");
		copyAssetToStorage(this.getAssets(),"/ginko/data/", "indoor.mapcss");
		outdoorMapPath = Environment.getExternalStorageDirectory() + "/ginko/data/chemnitz-20140610.map";
		indoorMapPath = Environment.getExternalStorageDirectory() + "/ginko/data/tuc_wbau_indoor.osm";
		// addLayers draws through AndroidGraphicFactory.INSTANCE, which this call sets up, so it
		// has to run before any layer is built.
		AndroidGraphicFactory.createInstance(getApplication());
		mapView = new MapView(this);
		setContentView(mapView);
		// The tile size is fixed before the caches are made, since both caches take their size
		// from getTileSize; onTouchEvent also assumes 256.
		mapView.getModel().displayModel.setFixedTileSize(256);
		mapView.setClickable(false);
		mapView.getMapScaleBar().setVisible(true);
		mapView.setBuiltInZoomControls(true);
		// Zoom is limited to levels 10 to 20.
		mapView.getMapZoomControls().setZoomLevelMin((byte) 10);
		mapView.getMapZoomControls().setZoomLevelMax((byte) 20);
		
		// Both caches use a screen ratio of 1 and the frame buffer's overdraw factor; separate
		// cache names keep outdoor and indoor tiles apart.
		outdoorCache = AndroidUtil.createTileCache(this, "mapOutdoorCache", mapView.getModel().displayModel.getTileSize(), 1f, mapView.getModel().frameBufferModel.getOverdrawFactor());
		indoorCache  = AndroidUtil.createTileCache(this, "mapIndoorCache", mapView.getModel().displayModel.getTileSize(), 1f, mapView.getModel().frameBufferModel.getOverdrawFactor());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Caches outlive stop and start and are destroyed only here, while the layers are rebuilt
		// on each start.
		outdoorCache.destroy();
		indoorCache.destroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_set_outdoor_map:
			Intent intent = new Intent(this,FileChooserActivity.class);
			intent.putExtra("input_start_folder", Environment.getExternalStorageDirectory());
			// The pattern accepts names ending in map, for example chemnitz-20140610.map; the
			// indoor chooser below uses the osm ending instead.
			intent.putExtra("input_regex_filter", ".*map");
			// Request code 1 tells onActivityResult to replace the outdoor map; code 2 below
			// replaces the indoor one.
			startActivityForResult(intent, 1);
			return true;
		case R.id.action_set_indoor_map:
			intent = new Intent(this,FileChooserActivity.class);
			intent.putExtra("input_start_folder", Environment.getExternalStorageDirectory());
			intent.putExtra("input_regex_filter", ".*osm");
			startActivityForResult(intent, 2);
			return true;
		case R.id.action_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A new listener is added on each resume; it sets the selector's levels after the next
		// layout and then removes itself, so one listener fires per resume.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(
				new LayoutListener(MainActivity.this)
		);
	}
	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Doubles are stored as their raw long bits because SharedPreferences has no double type;
		// with nothing saved the view opens at 50.81488, 12.93066, zoom 18.
		double latitude = Double.longBitsToDouble(prefs.getLong("lat", Double.doubleToLongBits(50.81488)));
		double longitude = Double.longBitsToDouble(prefs.getLong("lon", Double.doubleToLongBits(12.93066)));
		byte zoomLevel = (byte) prefs.getInt("zoom", 18);
		mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
		mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
		// Layers are built only after the position is set, and onStop removes them again.
		addLayers();
	}
	private void addLayers() {
		// Each call creates fresh layers and a fresh level selector; removeLayers has to take the
		// old ones out first, or both sets would stay in the view.
		File file = new File(outdoorMapPath);
		outdoorLayer = new TileRendererLayer(outdoorCache, new MapFile(file), mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
		outdoorLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
		mapView.getLayerManager().getLayers().add(outdoorLayer);
		
		indoorLayer = new IndoorMapLayer(indoorCache, mapView.getModel().mapViewPosition, true, AndroidGraphicFactory.INSTANCE);
		indoorLayer.setIndoorMapFile(new File(indoorMapPath));
		indoorLayer.setStyleFile(new File(Environment.getExternalStorageDirectory() + "/ginko/data/indoor.mapcss"));
		mapView.getLayerManager().getLayers().add(indoorLayer);
		
		// The new selector replaces the one removeLayers took out of the view, so indoorController
		// always belongs to the current indoorLayer.
		indoorController = new LevelSelectorView(this, mapView, indoorLayer);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// commit writes synchronously, so the position is stored before the layers are taken down.
		final SharedPreferences.Editor prefsEditor = getPreferences(MODE_PRIVATE).edit();
		final LatLong center = mapView.getModel().mapViewPosition.getCenter();
		final byte zoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
		prefsEditor.putLong("lat", Double.doubleToLongBits(center.latitude));
		prefsEditor.putLong("lon", Double.doubleToLongBits(center.longitude));
		// The zoom byte is widened to int, matching the getInt read in onStart.
		prefsEditor.putInt("zoom", zoomLevel);
		prefsEditor.commit();
		removeLayers();
	}
	private void removeLayers() {
		// Each layer leaves the layer list before onDestroy releases it.
		mapView.getLayerManager().getLayers().remove(outdoorLayer);
		outdoorLayer.onDestroy();
		mapView.getLayerManager().getLayers().remove(indoorLayer);
		indoorLayer.onDestroy();
		// The next addLayers makes a new level selector for its own indoor layer.
		mapView.removeView(indoorController.buttonContainer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Clickable is on only while this event is forwarded, so the map view handles the touch
		// here and stays non-clickable the rest of the time.
		mapView.setClickable(true);
		mapView.onTouchEvent(event);
		mapView.setClickable(false);
		if(null != indoorController){	// keep the level selector in sync with the visible area once it exists
			Dimension dim = mapView.getModel().mapViewDimension.getDimension();
			MapPosition mapPos = mapView.getModel().mapViewPosition.getMapPosition();
			// The visible box is computed with tile size 256, the size fixed in onCreate; the box
			// and its zoom level go to getLevelsIn.
			BoundingBox bb = MapPositionUtil.getBoundingBox(mapPos, dim, 256);
			indoorController.setLevels(indoorLayer.getLevelsIn(bb, mapPos.zoomLevel));
		}
		
		return super.onTouchEvent(event);
	}
}

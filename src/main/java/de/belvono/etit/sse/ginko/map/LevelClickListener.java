/*
 * Reacts to a tap on a level button by making that level the selected one in both the selector and
 * the indoor map layer, restyling every button to match, and asking the layer manager to redraw.
 */
package de.belvono.etit.sse.ginko.map;

import android.view.View;
import android.widget.Button;

import org.mapsforge.map.layer.LayerManager;

class LevelClickListener implements View.OnClickListener {

    private final IndoorMapLayer indoorLayer;
    private final LayerManager layerManager;
    private final LevelSelectorView selector;

    public LevelClickListener(IndoorMapLayer indoorLayer, LayerManager layerManager, LevelSelectorView selector) {
        this.indoorLayer = indoorLayer;
        this.layerManager = layerManager;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        Button b = (Button)v;
        // The label holds the level number that LevelSelectorView wrote with Integer.toString, so
        // parsing it back gives the level.
        int level = Integer.parseInt(b.getText().toString());
        for (int j=0;j<this.selector.buttonContainer.getChildCount();j++) {
            Button current = (Button)this.selector.buttonContainer.getChildAt(j);
            current.setBackground(this.selector.normalBackground);
            current.setClickable(true);
        }
        b.setBackground(this.selector.selectedBackground);
        // Unclickable, so tapping the level already shown does nothing until another button is
        // chosen.
        b.setClickable(false);

        this.selector.setSelectedLevel(level);
        indoorLayer.setSelectedLevel(level);

        layerManager.redrawLayers();
    }
}

/*
 * Shows a vertical column of level buttons over the map view, one per level number, with the
 * selected level in its own background. One LevelClickListener serves every button and reaches
 * back into buttonContainer, both backgrounds and setSelectedLevel. Each fill through setLevels or
 * populateLevels measures the container, then lays it out at the map's right edge, centred
 * vertically.
 */
package de.belvono.etit.sse.ginko.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.belvono.etit.sse.ginko.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.LayerManager;

public class LevelSelectorView {
    /**
     * The list last shown; populateLevels compares the incoming list against it to skip rebuilding
     * when nothing changed.
     */
    private List levels;

    private Context context;

    private final MapView mapView;

    private LevelClickListener clickListener;

    private int selectedLevel;

    public LinearLayout buttonContainer;

    final Drawable normalBackground;
    final Drawable selectedBackground;

    public LevelSelectorView(Context context, MapView mapView, IndoorMapLayer indoorLayer) {
        this.context = context;
        this.mapView = mapView;

        buttonContainer = new LinearLayout(context);
        buttonContainer.setVisibility(View.VISIBLE);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayerManager layerManager = mapView.getLayerManager();
        this.clickListener = new LevelClickListener(indoorLayer, layerManager, this);

        this.mapView.addView(buttonContainer);
        this.selectedLevel = 0;

        this.levels = new ArrayList();

        this.normalBackground = this.context.getResources().getDrawable(R.drawable.level_button);
        this.selectedBackground = this.context.getResources().getDrawable(R.drawable.level_button_selected);

    }

    public void setSelectedLevel(int selectedLevel) {
        this.selectedLevel = selectedLevel;
    }

    void measureContainer(int width, int height) {
        this.buttonContainer.measure(width, height);
    }

    public void setLevels(List newLevels) {
        this.populateLevels(newLevels, mapView.getLeft(), mapView.getTop(), mapView.getRight(), mapView.getBottom());
    }

    public void populateLevels(List newLevels, int l, int t, int r, int b) {
        // A null list removes every button and draws nothing.
        if (newLevels == null) {
            this.buttonContainer.removeAllViews();
        } else {
            // List.equals compares element by element, so an equal list in a new object does not
            // rebuild the buttons.
            if (!this.levels.equals(newLevels)) {
                this.levels = newLevels;
                this.buttonContainer.removeAllViews();

                // Reversed in place, so the caller's list, which is also the stored one, changes
                // order too; the vertical container stacks downward, so the list's last level
                // becomes the top button.
                Collections.reverse(newLevels);
                Iterator it = newLevels.iterator();
                while (it.hasNext()) {
                    int i = ((Integer)it.next()).intValue();
                    Button button = new Button(this.context);
                    button.setOnClickListener(this.clickListener);
                    this.buttonContainer.addView(button);
                    button.setText(Integer.toString(i));
                    if (i == this.selectedLevel) {
                        button.setClickable(false);
                        button.setBackground(this.selectedBackground);
                    } else {
                        button.setClickable(true);
                        button.setBackground(this.normalBackground);
                    }
                }

                // Measuring must come first, since layoutContainer places the container from its
                // measured size.
                this.measureContainer(r-l, b-t);
                this.layoutContainer(true, l, t, r, b);

            }
        }
    }

    public void layoutContainer(boolean changed, int l, int t, int r, int b) {
        int myWidth = this.buttonContainer.getMeasuredWidth();
        int myHeight = this.buttonContainer.getMeasuredHeight();

        // The right edge sits 5 pixels inside the given width and the column is centred
        // vertically: with width 1080, height 1920 and a 120 by 600 container, it spans x 955 to
        // 1075 and y 660 to 1260.
        int leftMost = ((r-l)-myWidth) - 5;
        int topMost = ((b-t)-myHeight)/2;

        this.buttonContainer.layout(leftMost, topMost, leftMost + myWidth, topMost + myHeight);
    }
}

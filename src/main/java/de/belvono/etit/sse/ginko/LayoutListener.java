package de.belvono.etit.sse.ginko;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final MainActivity activity;
	LayoutListener(MainActivity aActivity){
		activity = aActivity;
	}
	/**
	 * Assumes onStart created indoorController and indoorLayer before onResume registered this
	 * listener.
	 */
	public void onGlobalLayout() {
			// first time the indoor layer is up, the indoor levels should be set.
			activity.indoorController.setLevels(activity.indoorLayer.getLevels());
			activity.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
}

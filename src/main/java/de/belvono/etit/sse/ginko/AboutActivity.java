/*
 * Shows the about screen by inflating its layout when the activity is created, and keeps no other
 * state.
 */
package de.belvono.etit.sse.ginko;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a short text about the app.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}

/*
 * Stand-in for Google Maps (Play services), which no registry serves and whose tiles no server
 * here gives. The view draws nothing; its GoogleMap keeps the markers and the camera and calls
 * the map's callbacks.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {}

	/** The map counts as loaded once its host resumes. */
	public void onResume() {
		map.setLoaded(true);
	}

	public void onPause() {}

	public void onSaveInstanceState(Bundle outState) {}

	public void onDestroy() {
		map.setLoaded(false);
	}

	public void onLowMemory() {}
}

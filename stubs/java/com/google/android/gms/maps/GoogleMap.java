/*
 * Stand-in for Google Maps (see MapView): keeps markers and camera; the visible region follows
 * from the camera and the view's size in the Web Mercator tiling of 256 pixels a tile.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMapLoadedCallback loadedCallback;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private boolean loaded;
	private int nextId;

	GoogleMap(MapView view) {
		this.view = view;
	}

	void setLoaded(boolean loaded) {
		this.loaded = loaded;
		if (loaded) fireLoaded();
	}

	private void fireLoaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnMapLoadedCallback c = loadedCallback;
				loadedCallback = null;
				if (c != null) c.onMapLoaded();
			}
		});
	}

	/** Called once the map is loaded, at once when it already is. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
		if (loaded) fireLoaded();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/**
	 * Ignored here, so no my-location layer or button appears, unlike on the real map.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextId++, options);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map now. */
	public List<Marker> getMarkers() {
		List<Marker> shown = new ArrayList<Marker>();
		for (Marker m : markers) if (!m.isRemoved()) shown.add(m);
		return shown;
	}

	/** What a tap on a marker's open info window does. */
	public void clickInfoWindow(Marker marker) {
		// This method is not in the Maps API. It stands in for a user's tap and calls the listener
		// only when the marker's info window is open.
		if (marker.isInfoWindowShown() && infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
	}

	public void clear() {
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth() > 0 ? view.getWidth() : 480, view.getHeight() > 0 ? view.getHeight() : 800);
	}

	public static final class Projection {
		private final VisibleRegion region;

		Projection(CameraPosition camera, int width, int height) {
			// The region is an axis-aligned rectangle worked out from the target, the zoom and the
			// view size alone, whereas the real map's visible region can be a tilted
			// quadrilateral.
			double worldPx = 256 * Math.pow(2, camera.zoom);
			double cx = (camera.target.longitude + 180) / 360 * worldPx;
			double cy = mercatorY(camera.target.latitude) * worldPx;
			double west = Math.max(-180, (cx - width / 2.0) / worldPx * 360 - 180);
			double east = Math.min(180, (cx + width / 2.0) / worldPx * 360 - 180);
			LatLng sw = new LatLng(latitude((cy + height / 2.0) / worldPx), west);
			LatLng ne = new LatLng(latitude((cy - height / 2.0) / worldPx), east);
			region = new VisibleRegion(new LatLngBounds(sw, ne));
		}

		private static double mercatorY(double lat) {
			double s = Math.sin(Math.toRadians(lat));
			return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
		}

		private static double latitude(double y) {
			y = Math.max(0, Math.min(1, y));
			return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		}

		public VisibleRegion getVisibleRegion() {
			return region;
		}
	}
}

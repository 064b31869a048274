/* Stand-in for Google Maps (see com.google.android.gms.maps.MapView): a marker on the map. */
package com.google.android.gms.maps.model;

public final class Marker {
	private final String id;
	private final MarkerOptions options;
	private boolean infoWindowShown;
	private boolean removed;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/**
	 * Only sets a flag, while Google Maps takes the marker off the map.
	 */
	public void remove() {
		removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}
}

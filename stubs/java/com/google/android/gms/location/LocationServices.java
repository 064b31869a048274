/*
 * Stand-in for Google Play services' fused location provider, which no registry serves. It
 * hands on to the platform's LocationManager: the last fix and the updates come from its best
 * enabled provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {}

	public static final class FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> listeners =
				new HashMap<LocationListener, android.location.LocationListener>();

		public Location getLastLocation(GoogleApiClient client) {
			LocationManager lm = manager(client);
			Location best = null;
			// The last location is the cached fix with the latest time across the enabled platform
			// providers, or null when none has one, not a fused estimate.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
			return best;
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			LocationManager lm = manager(client);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
			String provider = lm.getBestProvider(criteria, true);
			// When no enabled provider fits the criteria, this stub registers nothing and gives no
			// error, so the listener never hears of a location.
			if (provider == null) return;
			android.location.LocationListener platform = new android.location.LocationListener() {
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
				public void onStatusChanged(String p, int status, Bundle extras) {}
				public void onProviderEnabled(String p) {}
				public void onProviderDisabled(String p) {}
			};
			removeLocationUpdates(client, listener);
			listeners.put(listener, platform);
			lm.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, platform, Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener platform = listeners.remove(listener);
			if (platform != null) manager(client).removeUpdates(platform);
		}

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}

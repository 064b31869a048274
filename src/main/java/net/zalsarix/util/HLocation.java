/*
 * Tracks the device's latest position in shared static fields, using Google Play services' fused
 * location provider when it is available and the platform LocationManager when it is not. init
 * must run first: it picks the backend once and builds the listeners, client or manager that
 * connect and disconnect later use. connect seeds the fields from the last known fix and then
 * registers for updates, and disconnect unregisters. bUpdatesRequested keeps a second connect from
 * registering twice. On the platform path, a provider status change or a disabled provider tears
 * the updates down and retries after a minute.
 */
package net.zalsarix.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class HLocation {
    private static final String TAG = "HLocation";

    /**
     * Last fix, written by every update path and read by the getters; all three stay 0 until some
     * fix arrives.
     */
    private static double lat = 0;
    private static double lng = 0;
    private static float accuracy = 0;

    /**
     * Delay before delayedReconnect calls connect again: 60000 ms, logged as 60 s.
     */
    private static final int TRY_RECONNECT_AFTER_MS = 60000; // 1min

    private static boolean bHandlerShouldReconnect;
    private static android.location.LocationListener locationListener;
    private static LocationManager locationManager;
    private static Handler reconnectHandler;

    private static boolean googlePlayServicesOn;

    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int UPDATE_INTERVAL_IN_SECONDS = 30;
    /**
     * 1000 * 30 = 30000 ms between requested updates on both backends.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    private static final int FAST_CEILING_IN_SECONDS = 5;
    private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;
    private static final float SMALLEST_DISPLACEMENT_METERS = 10;

    private static LocationRequest googlePlayLocationRequest;
    private static GoogleApiClient googlePlayLocationClient;
    private static LocationListener googlePlayLocationListener;
    private static GoogleApiClient.ConnectionCallbacks googlePlayConnectionCallbacks;
    private static GoogleApiClient.OnConnectionFailedListener googlePlayConnectionFailedListener;

    private static Criteria criteria;

    /**
     * Guards connect against registering twice; cleared by disconnect, when no provider is
     * enabled and when the Play services client fails to connect.
     */
    private static boolean bUpdatesRequested;

    public static void init(Context ctx) {
        Log.v(TAG, "init");
        bUpdatesRequested = false;
        bHandlerShouldReconnect = false;

        // Chosen once per init; every later connect and disconnect branches on this flag, so the
        // two backends are never mixed.
        googlePlayServicesOn = googlePlayServicesConnected(ctx);
        if (googlePlayServicesOn) {
            initGooglePlayServicesLocationHelper(ctx);
        } else {
            initLocationHelper(ctx);
        }
    }

    /**
     * Treats any result other than ConnectionResult.SUCCESS as unavailable and logs the code,
     * which sends init down the LocationManager path.
     */
    private static boolean googlePlayServicesConnected(Context ctx) {
        boolean bRet = true;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Google Play Services are not available
            Log.e(TAG, "Google Play Services - unavailable, resultCode: " + resultCode);
            bRet = false;
        }

        return bRet;
    }

    private static void initGooglePlayServicesLocationHelper(Context ctx) {
        Log.v(TAG, "initGooglePlayServicesLocationHelper");

        googlePlayConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle dataBundle) {
                Log.v(TAG, "onConnected");
                // Registers only if connect asked for updates and no disconnect has run since, so
                // a late onConnected after disconnect registers nothing.
                if (bUpdatesRequested) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(googlePlayLocationClient);
                    if (location != null) {
                        lat = location.getLatitude();
                        lng = location.getLongitude();
                        accuracy = location.getAccuracy();
                        Log.v(TAG, "Default location: " + lat + ", " + lng + ", +/-" + accuracy + "m");
                    } else {
                        Log.v(TAG, "default location not present");
                    }
                    // Seeds the fields from the last fused location first, so callers have a value
                    // before the first update arrives.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googlePlayLocationClient, googlePlayLocationRequest, googlePlayLocationListener);
                }
            }
            @Override
            public void onConnectionSuspended(int i) {
                Log.v(TAG, "onConnectionSuspended: " + i);
            }
        };

        googlePlayConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                Log.v(TAG, "onConnectionFailed");
                Log.e(TAG, (result.hasResolution() ? "hasResolution, " : "") + "errorCode: " + result.getErrorCode());
                // nothing was registered, so the next connect tries again
                bUpdatesRequested = false;
            }
        };

        // Only copies non-null fixes into the shared fields.
        googlePlayLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.v(TAG, "onLocationChanged");
                if (location != null) {
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                    accuracy = location.getAccuracy();
                    Log.v(TAG, "location set: " + lat + ", " + lng + ", +/-" + accuracy + "m");
                }
            }
        };

        // Balanced-power updates about every 30 s, no faster than every 5 s, and only after a move
        // of at least 10 m.
        googlePlayLocationRequest = LocationRequest.create();
        googlePlayLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        googlePlayLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the fastest update interval to 5 seconds
        googlePlayLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
        // set the smallest displacement
        googlePlayLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT_METERS);

        // Built here but not connected; connect calls connect() on it and the result arrives in
        // the callbacks above.
        googlePlayLocationClient = new GoogleApiClient.Builder(ctx)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(googlePlayConnectionCallbacks)
                .addOnConnectionFailedListener(googlePlayConnectionFailedListener)
                .build();
    }

    private static void initLocationHelper(Context ctx) {
        Log.v(TAG, "initLocationHelper");

        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // Low accuracy and low power steer getBestProvider, and the requestLocationUpdates call in
        // connect, toward cheaper providers.
        criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Platform listener: fixes update the shared fields, and both a status change and a
        // disabled provider schedule a reconnect.
        locationListener = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                Log.v(TAG, "onLocationChanged");
                if (location != null) {
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                    accuracy = location.getAccuracy();
                    Log.v(TAG, "location set: " + lat + ", " + lng + ", +/-" + accuracy + "m");
                }
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.v(TAG, "onStatusChanged: " + provider + ", " + status + ", bundle: " + extras);
                delayedReconnect();
            }
            public void onProviderEnabled(String provider) {
                Log.v(TAG, "onProviderEnabled: " + provider);
            }
            public void onProviderDisabled(String provider) {
                Log.v(TAG, "onProviderDisabled: " + provider);
                delayedReconnect();
            }
        };

        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one.
        reconnectHandler = new Handler();
    }

    private static void delayedReconnect() {
        Log.v(TAG, "delayedReconnect, wait and try again after: " + (TRY_RECONNECT_AFTER_MS / MILLISECONDS_PER_SECOND) + "s");
        // disconnect must come first: it clears every pending callback on reconnectHandler, so
        // posting before it would cancel this retry. Doing it in this order leaves at most one
        // reconnect pending.
        disconnect();
        // After 60 s the retry calls connect, which sees the flag cleared by disconnect and
        // registers again.
        reconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "reconnectHandler, run delayed");
                HLocation.connect();
            }
        }, TRY_RECONNECT_AFTER_MS);
    }

    /**
     * Context is not used; this overload exists only for callers that pass one.
     */
    public static void connect(Context ctx) {
        connect();
    }
    public static void connect() {
        Log.v(TAG, "connect");

        // Repeated calls are no-ops until disconnect, a failed Play services connection or a
        // missing provider clears the flag.
        if (bUpdatesRequested) {
            Log.v(TAG, "updates requested already, do nothing");
            return;
        }

        bUpdatesRequested = true;

        // Play services path: only starts connecting, and registration happens asynchronously in
        // onConnected.
        if (googlePlayServicesOn) {
            googlePlayLocationClient.connect();
        } else {
            // Passing false lets getBestProvider name a disabled provider too, so a cached fix can
            // still seed the fields when the provider is off.
            Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
                accuracy = location.getAccuracy();
                Log.v(TAG, "Default location: " + lat + ", " + lng + ", +/-" + accuracy + "m");
            } else {
                Log.v(TAG, "default location not present");
            }

            // Passing true returns only enabled providers; null means none is on.
            String provider = locationManager.getBestProvider(criteria, true);
            // provider enabled
            if (provider != null) {
                Log.v(TAG, "current best location provider: " + provider);
                try {
                    // Updates every 30 s or after 10 m, chosen by criteria and delivered to
                    // locationListener. If this throws, the exception is logged and
                    // bUpdatesRequested stays true.
                    locationManager.requestLocationUpdates(UPDATE_INTERVAL_IN_MILLISECONDS, SMALLEST_DISPLACEMENT_METERS, criteria, locationListener, null);
                } catch (Exception e) {
                    Log.v(TAG, "provider request location updates failed");
                    e.printStackTrace();
                }
            } else {
                Log.v(TAG, "all location providers are disabled, skip request");
                // Clearing the flag lets a later connect try again once a provider is enabled.
                bUpdatesRequested = false;
            }
        }
    }

    public static void disconnect(Context ctx) {
        disconnect();
    }
    public static void disconnect() {
        Log.v(TAG, "disconnect");

        // Cleared first so any onConnected still pending skips registration.
        bUpdatesRequested = false;

        if (googlePlayServicesOn) {
            // The fused API needs a connected client to remove updates, so the call is skipped
            // while it is still connecting or has failed.
            if (googlePlayLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googlePlayLocationClient, googlePlayLocationListener);
            }
            // disconnect locationClient in any case
            googlePlayLocationClient.disconnect();
        } else {
            locationManager.removeUpdates(locationListener);
        }

        // reconnectHandler exists only on the platform path; this also cancels any pending delayed
        // reconnect.
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * String.valueOf of a double or float, so these return "0.0" until a fix is stored.
     */
    public static String getLat() { return String.valueOf(lat); }
    public static String getLng() { return String.valueOf(lng); }
    public static String getAccuracy() { return String.valueOf(accuracy); }
    /**
     * True once any field is non-zero. A fix at exactly 0,0 with 0 m accuracy reads as no
     * location.
     */
    public static boolean is() { return (lat != 0) || (lng != 0) || (accuracy != 0); }
}

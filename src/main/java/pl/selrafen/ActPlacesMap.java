/*
 * Shows places on a Google Maps MapView, fetched from the endpoint named by the "uri" extra and
 * drawn as pins or numbered cluster markers for the visible region. onCreate checks Google Play
 * services and creates the MapView, and the first onResume gets the GoogleMap so setUpMap can
 * place the camera and register callbacks. onMapLoaded starts the download, whose onPostExecute
 * stores parsed places in aList and draws them. After that, every camera change reclusters aList
 * through MapClusterer, whose callbacks add and remove markers. visibleMarkers and markerIds must
 * change together so no index is drawn twice and info-window clicks map back to a place.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.zalsarix.util.HLocation;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;
import net.zalsarix.util.MapClusterer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActPlacesMap extends Activity implements
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnCameraChangeListener,
        View.OnClickListener {

    private static final String TAG = "ActPlacesMap";

    /**
     * Fallback camera target, shown at zoom 5 when no stored location or intent point applies.
     */
    private static final double DEFAULT_LAT = 51.7592485;
    private static final double DEFAULT_LNG = 19.4559833;

    /**
     * This is the GoogleMap instance if we are running on a GoogleMaps capable device
     */
    private GoogleMap map;
    private MapView mapView;
    /**
     * Markers now on the map, keyed by aList index; markerIds holds the reverse lookup from each
     * marker's id to that index.
     */
    private SparseArray<Marker> visibleMarkers = new SparseArray<>();
    private HashMap<String, Integer> markerIds = new HashMap<>();
    private String uri;
    private ImageButton ibRefresh;
    private ImageView ivExtra;
    private TextView tvHeadMsg;
    private TextView tvError;

    /**
     * Parsed places, each map holding id, title, lat, lng, desc and show as strings; null before
     * the first response and after refresh.
     */
    private ArrayList<HashMap<String, Object>> aList;

    /** If Google Play services is available */
    private boolean mapsSupported;

    // map ok, data ok
    private boolean mapLoaded;
    /**
     * True while a download is in flight; refresh refuses to run during it.
     */
    private boolean dataLoading;

    // data in visibleregion shown
    private boolean itemsShown;

    /**
     * getDouble and getFloat return 0 for absent keys, so a caller passing only "uri" leaves all
     * three at 0 and setUpMap ignores them.
     */
    private Double inLat;
    private Double inLng;
    private Float inZoom;
    private String inTitle;
    private String inDesc;
    /**
     * "empty" until a resume starts map setup, "load" while setting up or downloading, then "ok"
     * or "error" from the download.
     */
    private String sStatus = "empty";

    /**
     * Refresh throttle: cleared when a refresh starts and set again by a timer three seconds
     * later.
     */
    private boolean canRefresh = true;

    private MapClusterer mapClusterer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.places_map);

        sStatus = "empty";

        ibRefresh = (ImageButton) findViewById(R.id.refresh);
        ibRefresh.setOnClickListener(this);

        ivExtra = (ImageView)findViewById(R.id.ivExtra);
        
        tvHeadMsg = (TextView) findViewById(R.id.header_msg);
        tvHeadMsg.setOnClickListener(this);
        tvHeadMsg.setVisibility(View.GONE);
        
        tvError = (TextView)findViewById(R.id.tvError);
        tvError.setVisibility(View.VISIBLE);


        Bundle extras = getIntent().getExtras();

        Log.d(TAG, "extras: " + extras);

        inLat = extras.getDouble("lat");
        inLng = extras.getDouble("lng");
        inZoom = extras.getFloat("zoom");
        inTitle = extras.getString("title");
        inDesc = extras.getString("desc");

        uri = extras.getString("uri");


        // get google play status code
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        Log.v(TAG, "GooglePlayServicesUtil.isGooglePlayServicesAvailable - result: " + result);

        // The MapView is created only on success; otherwise mapView stays null and every lifecycle
        // forward below skips it.
        if (result == ConnectionResult.SUCCESS) {

            MapsInitializer.initialize(this);

            mapsSupported = true;
            tvError.setVisibility(View.GONE);

            mapView = (MapView) findViewById(R.id.map);
            mapView.onCreate(savedInstanceState);

            // google app from play market is required
        } else if (result == ConnectionResult.SERVICE_MISSING || result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || result == ConnectionResult.SERVICE_DISABLED) {
            // For missing, outdated or disabled services, Play services supplies a dialog that
            // lets the user resolve the problem; other codes leave only the error text visible.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this, 1);

            dialog.show();
        }

        // setup map in onResume
    }

    @Override
    public void onResume() {
        super.onResume();

        ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);

        if (mapView != null) {
            // MapView needs each Activity lifecycle call forwarded to it while it exists.
            mapView.onResume();
        }

        if (mapsSupported) {
            // In the "empty" state, setup is tried and the method returns; the other states only
            // restore the loading indicator.
            if (sStatus.equals("empty")) {
                sStatus = "load";
                enableLoading();
                setUpMapIfNeeded();

                return;
            }
            else if (sStatus.equals("load")) {
                enableLoading();
            }
            else if (sStatus.equals("error")) {
                disableLoading();
            }
            else {
                disableLoading();
            }
        }
        else {
            disableLoading();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
       if (mapView != null) {
           mapView.onSaveInstanceState(outState);
       }

       super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    private void setUpMapIfNeeded() {

        Log.v(TAG, "setUpMapIfNeeded");
        // Do a null check to confirm that we have not already instantiated the map.

        if (map == null && mapView != null) {

            // getMap can return null while the map is not ready; then nothing is registered and a
            // later call tries again.
            map = mapView.getMap();

            if (map != null) {
                setUpMap();
            }

        }

        if (!mapsSupported) {
            disableLoading();
        }
    }

    private void setUpMap() {

        Log.v(TAG, "setUpMap");

        map.setOnMapLoadedCallback(this);
        map.setOnInfoWindowClickListener(this);

        // check gps support
        LocationManager locationManager = (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();

        // The my-location layer is turned on only when the device has a GPS provider.
        if (providers.contains("gps")) {
            map.setMyLocationEnabled(true);
        }



        // set data center location
        float zoom = 5;
        // Camera target, lowest priority first: the default point at zoom 5, then the stored
        // location at zoom 13 if HLocation has one and both values parse, then the intent point. A
        // parse failure is swallowed and keeps the earlier values.
        LatLng point = new LatLng(DEFAULT_LAT, DEFAULT_LNG);

        try {
            if (HLocation.is()) {
                point = new LatLng(Double.parseDouble(HLocation.getLat()), Double.parseDouble(HLocation.getLng()));
                zoom = 13;
            }
        } catch (Exception e) {
        }

        // All three intent values must be nonzero; for example lat 52.2, lng 21.0, zoom 15
        // replaces the point, and a title adds a pin for it with its info window open.
        if(inLat!=0 && inLng!=0 && inZoom!=0) {

           point = new LatLng(inLat, inLng);

           Log.v(TAG, "set data center location: " + inLat + " x " + inLng + ", zoom: " + inZoom);

            if(inTitle!=null) {

                Log.v(TAG, "point key exist, title: " + inTitle + ", desc: " + inDesc);

                MarkerOptions m = new MarkerOptions();
                m.position(new LatLng(inLat, inLng));
                m.title(inTitle);

                if (inDesc!=null)
                    m.snippet(inDesc);

                m.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));

                Marker marker = map.addMarker(m);
                if(marker!=null)
                    marker.showInfoWindow();
            }
        }
	
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));


        // zoom change listener, download after map load
        map.setOnCameraChangeListener(this);

        // init map clusterer
        mapClusterer = new MapClusterer();
    }
    
    @Override
	public void onMapLoaded() {
		
        Log.v(TAG, "onMapLoaded");

		// Data is fetched only after the map has rendered, so addItemsToMap can read the
		// projection's visible region; with no uri extra nothing is downloaded.
		mapLoaded = true;

        disableLoading();

        if (uri != null) 
        	startDownload(); 
        else
        	dataLoading = false;

	}

	@Override
	public void onCameraChange(CameraPosition position) {

        Log.v(TAG, "onCameraChange");

        // Camera changes before the map has loaded are ignored; after that, every move reclusters
        // the items for the new region and zoom.
        if (mapLoaded)
            addItemsToMap();

    }
	
	private void addItemsToMap() {

        Log.v(TAG, "addItemsToMap");
		
		// Nothing is drawn before data arrives, after refresh clears it, or when the response was
		// empty.
		if (map == null || aList == null || aList.size() == 0) {
			return;
		}

        itemsShown = true;

       // The clusterer reports items by aList index: count above 1 draws a group marker at that
       // item's position, and removals drop markers that are no longer needed.
       mapClusterer.cluster(aList, map.getProjection().getVisibleRegion(), new MapClusterer.OnCluteredListener() {

            @Override
            public void onAdd(int num, int count) {

                if (count > 1)
                    addMarkerGroup(num, count);
                else
                    addMarker(num, R.drawable.pin, false);
            }

            @Override
            public void onRemove(int num) {
                removeMarker(num);
            }

            // Of the visible items, only the first whose show flag is "1" is redrawn as a pin with
            // its info window open, because break stops the scan there.
            @Override
            public void onClustered(SparseBooleanArray visibleNums, SparseIntArray group) {

                if (aList == null)
                    return;

                // check if there are any selected points

                int size = visibleNums.size();

                if (size > 0) {

                    for (int i = 0; i < size; ++i) {

                        int num = visibleNums.keyAt(i);

                        if (aList.get(num).get("show")!=null && aList.get(num).get("show").equals("1")) {
                            // Removing first is needed because addMarker skips any index already
                            // present in markerIds.
                            removeMarker(num);
                            addMarker(num, R.drawable.pin, true);
                            break;

                        }
                    }
                }
            }

            @Override
            public void onCanceled() {

            }
        });

    }

    /**
     * The marker leaves the map and both lookups; for an index without a marker, only the
     * sparse-array remove runs.
     */
    private void removeMarker(int i) {
        
        Marker marker = visibleMarkers.get(i);

        if (marker != null) {
            markerIds.remove(marker.getId());
            marker.remove();
        }

        visibleMarkers.remove(i);
    }

    private void addMarker(int i, int pin, boolean showInfoWindow) {

        if (aList == null)
            return;

        HashMap<String, Object> item = aList.get(i);

        // containsValue scans every entry and stops a second marker being made for the same index.
        if (item == null || markerIds.containsValue(i))
            return;


        MarkerOptions m = new MarkerOptions();
        m.position(new LatLng(Double.parseDouble((String) item.get("lat")), Double.parseDouble((String) item.get("lng"))));

        m.title((String) item.get("title"));
        m.snippet((String) item.get("desc"));

        m.icon(BitmapDescriptorFactory.fromResource(pin));
        m.flat(true);

        Marker marker = map.addMarker(m);

        if (showInfoWindow) {
            Log.v(TAG, "showInfoWindow: " + i);
            marker.showInfoWindow();
        }


        // Both lookups are written together so removeMarker and onInfoWindowClick can find the
        // marker and its index.
        visibleMarkers.put(i, marker);
        markerIds.put(marker.getId(), i);
    }

    private void addMarkerGroup(int i, int count) {

        if (aList == null)
            return;

        HashMap<String, Object> item = aList.get(i);

        if (item == null || markerIds.containsValue(i))
            return;

        MarkerOptions m = new MarkerOptions();
        m.position(new LatLng(Double.parseDouble((String) item.get("lat")), Double.parseDouble((String) item.get("lng"))));

        // Group markers get no title or snippet, so the icon carries the member count instead.
        m.icon(BitmapDescriptorFactory.fromBitmap(clusterMarker(count)));
        m.flat(true);

        Marker marker = map.addMarker(m);

        visibleMarkers.put(i, marker);
        markerIds.put(marker.getId(), i);
    }

    private Bitmap clusterMarker(int mcount) {

        Bitmap cluster = BitmapFactory.decodeResource(getResources(), R.drawable.marker_cluster);

        // Resource bitmaps decode immutable, and Canvas needs a mutable bitmap, hence the
        // ARGB_8888 copy.
        cluster = cluster.copy(Bitmap.Config.ARGB_8888, true);

        Canvas c = new Canvas(cluster);

        Paint text = new Paint();
        text.setColor(Color.parseColor("#FFFFFF"));
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));

        // Text is roughly centred: x moves left a quarter of the text size per digit and y drops
        // half the text size. At 24px text, a count of 25 gives x = w/2 - 2*24/4 - 1 = w/2 - 13
        // and y = h/2 + 12 - 3 = h/2 + 9.
        c.drawText(mcount + "", cluster.getWidth() / 2 - String.valueOf(mcount).length() * text.getTextSize()/4 - 1, cluster.getHeight() / 2 + text.getTextSize() / 2 - 3, text);

        return cluster;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        Log.v(TAG, "onInfoWindowClick");

        // Markers not made by addMarker or addMarkerGroup, such as the intent pin, have no entry
        // and are ignored.
        Integer i = markerIds.get(marker.getId());

        if (i == null)
            return;

        HashMap<String, Object> item = aList.get(i);

        // Items whose show flag is "1" do not open the place screen; any other item with an id
        // opens ActPlace for it.
        if (item == null || item.get("show").equals("1"))
            return;

        if (item.get("id") != null) {
            Intent intent = new Intent(this, ActPlace.class);
            intent.putExtra("place_id", (String)item.get("id"));
            startActivity(intent);
        }
    }

	   /**
	    * As on the list screen, loading is shown by hiding the refresh button.
	    */
	   public void enableLoading() {
	        ibRefresh.setVisibility(View.INVISIBLE);
	    }

	    public void disableLoading() {
	        ibRefresh.setVisibility(View.VISIBLE);
	    }
	   
	    class DownloadFile extends ApiBackend {

	        private static final String LOG_TAG = "ActPlacesMap" + " / " + "DownloadFile";

	        public DownloadFile() {
	            super(ActPlacesMap.this.getApplicationContext());
	        }
	        
	        @Override
	        protected void insertData(JSONObject json) {
	            
	    		try {

                    Log.v(TAG, "insertData: " + json);

	    			// optString gives an empty string for a missing show key, while every other
	    			// key must be present or the whole response becomes an error.
	    			aList = new ArrayList<>();
	    			
	            	if (!json.isNull("body")) {
	            		JSONArray jsonBody = json.getJSONArray("body");
	
	            		for (int i=0; i<jsonBody.length(); i++) {
	            			
	            			JSONObject jsonItem = jsonBody.getJSONObject(i);
	            			
	            			HashMap<String, Object> map = new HashMap<>();
	            			
	            			map.put("id", jsonItem.getString("place_id"));
	            			map.put("title", jsonItem.getString("place_name"));
	            			map.put("lat", jsonItem.getString("place_lat"));
	            			map.put("lng", jsonItem.getString("place_lng"));
	            			map.put("desc", jsonItem.getString("place_city"));
	            			map.put("show", jsonItem.optString("show"));
	            			
	            			aList.add(map);
	            		}
	            		
	                    isError = false;
	                } else {
	                	Log.v(TAG, "body is null");
	                	isError = true;
	                }

	            } catch (Exception e) {
	                isError = true;
	                Log.e(LOG_TAG, "Exception");
	                e.printStackTrace();
	            }
	        }
	        
	        /**
	         * AsyncTask skips onPostExecute after cancellation, so the indicator and dataLoading
	         * are reset here instead.
	         */
	        @Override
	        protected void onCancelled() {
	            super.onCancelled();
	            
	            disableLoading();
	            dataLoading = false;
	        }
	        
	        @Override
	        protected void onPostExecute(String result) {

	            if (!checkResponse(ActPlacesMap.this))
	                finish();

	            if (isError) {
	            	sStatus = "error"; 
	            }
	            else {
	            	sStatus = "ok";
	            	
	            	// New data means new indices, so both lookups are reset; if items were already
	            	// drawn, drawing waits for the next camera change.
	            	visibleMarkers.clear();
	            	markerIds.clear();
	            	
	            	if (!itemsShown)
	            		addItemsToMap();
	            }

	            disableLoading();
	            dataLoading = false;
	        }
	        
	    }

	    private void startDownload() {

	        Log.v("ActPlace", "startDownload");

	        // Offline, no request is made and dataLoading stays false, so a later refresh is not
	        // blocked.
	        if (!Helper.isOnline(ActPlacesMap.this)) {
	            disableLoading();
	        }
	        else {
                dataLoading = true;

                enableLoading();

	            HashMap<String, String> params = new HashMap<String, String>();
	            params.put("auth", AppData.authToken);

	            String url = DownloadFile.buildUri(uri, params);

	            new DownloadFile().execute(url);
	        }
	    }

	    /**
	     * Ignored when Maps is unavailable, while a download runs, or within three seconds of the
	     * previous refresh. It clears the map and all item state, and re-runs setUpMap so the
	     * callbacks and camera are set again; with aList null, camera changes draw nothing until
	     * new data arrives.
	     */
	    public void refresh() {

            Log.v(TAG, "refresh");

            if (!mapsSupported) {
                Log.v(TAG, "map not supported, cancel");
                return;
            }
            else if (dataLoading || !canRefresh) {
                Log.v(TAG, "map/data loading or refresh pause in progress, cancel");
                return;
            }

            enableLoading();

            canRefresh = false;

            sStatus = "empty";
            visibleMarkers.clear(); 
            markerIds.clear();
            itemsShown = false;
            aList = null;

            if (map != null) {
                map.clear();
                setUpMap(); // map.clear clears gps button
            }

            final Timer timer = new Timer();
            // The TimerTask runs on the Timer's own thread. It only resets the throttle flag and
            // then ends that thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    canRefresh = true;
                    timer.cancel();
                }
            }, 3000);

	    }


	    @Override
	    public void onClick(View v) {

	        // refresh button
	        if (v.getId() == R.id.refresh) {
	            refresh();
	        }
	    }

        @Override
        public void onStart() {
            super.onStart();

            App.gaReportActivity(this, "start");
        }

        @Override
        public void onStop() {
            super.onStop();

           App.gaReportActivity(this, "stop");
        }

        /**
         * Forwarded so the MapView can release memory, like the other lifecycle calls.
         */
        @Override
        public void onLowMemory() {

            Log.v(TAG, "onLowMemory");

            super.onLowMemory();
            if (mapView != null) {
                mapView.onLowMemory();
            }
        }
	}

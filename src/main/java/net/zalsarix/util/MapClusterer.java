package net.zalsarix.util;

import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups nearby list items for the current map region and reports only the changes since the
 * previous run through OnCluteredListener, so only changed markers are removed and added.
 */
public class MapClusterer {
	
	/**
	 * Divisor applied to the visible region's diagonal, so grouping scales with zoom: a 3600 m
	 * diagonal gives a group width of 200 m.
	 */
	private final static float GROUP_WIDTH_DIVISOR = 18.0F;
	private final static String TAG = "MapClusterer";

	// maximum distance in metres between a marker and its group
	private double groupWidth;

	/**
	 * Keys are positions in aList. Only visible positions are stored, always with true.
	 */
	private SparseBooleanArray visibleNums;
	private SparseBooleanArray oldVisibleNums;
	/**
	 * Keys are the list positions of each group's first marker; values are the number of markers
	 * in that group.
	 */
	private SparseIntArray group;
	private SparseIntArray oldGroup;
	public interface OnCluteredListener {
		void onClustered(SparseBooleanArray visibleNums, SparseIntArray group);
		void onCanceled();
		void onAdd(int position, int toGroup);
		void onRemove(int pos);
	}
	private OnCluteredListener mListener;

	private ArrayList<HashMap<String, Object>> aList;
	private AsyncTask<Void, Void, Void> task;

	public MapClusterer() {
		visibleNums = new SparseBooleanArray();
		oldVisibleNums = new SparseBooleanArray();
		group = new SparseIntArray();
		oldGroup = new SparseIntArray();
	}

    public class ClusterTask extends AsyncTask<Void, Void, Void> { 
    	private final static String TAG = "ClusterTask";
    	private final ArrayList<HashMap<String, Object>> list;
    	private final VisibleRegion vr;

    	ClusterTask(ArrayList<HashMap<String, Object>> list, VisibleRegion vr) {
    		this.list = list;
    		this.vr = vr;
    	}

        /**
         * Runs on a worker thread and rebuilds visibleNums and group from this task's list and
         * region. Tasks run one after another, so no other task touches them meanwhile; the old
         * maps keep what was last reported.
         */
        protected Void doInBackground(Void... params) {
            Log.v(TAG, "doInBackground");
            if (isCancelled()) { 
            	return null; 
            }
            aList = list;
            region = vr;
            if (aList == null || region == null) { 
            	return null; 
            }
            if (aList.size() == 0) { 
            	visibleNums.clear();
            	group.clear();
            	return null; 
            }
            
            float[] results = new float[1];           
    		Location.distanceBetween(region.latLngBounds.southwest.latitude, region.latLngBounds.southwest.longitude,
    				region.latLngBounds.northeast.latitude, region.latLngBounds.northeast.longitude, results);
    		
            // adapt the group width to the diagonal of the visible region
    		groupWidth = results[0] / GROUP_WIDTH_DIVISOR;
    		Log.v(TAG, "groupWidth: " + groupWidth + "m");

            // Visibility must be computed first, because saveGroups only looks at positions in
            // visibleNums.
            saveVisibleNums();
            saveGroups();

            return null; 
        }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
            if (isCancelled()) { 
            	return; 
            }
			
            // Removals are reported before additions. A group whose count changed gets onRemove
            // and then onAdd with its new count; an unchanged group gets neither.
            removeOldVisibleNums();
            removeOldGroup();
            addNewItems();
            mListener.onClustered(visibleNums, group);

            // keep the reported state; a cancelled run reports nothing and changes none of it
    		int size;
    		oldVisibleNums.clear();
    		size = visibleNums.size();
    		if (size > 0) { 
    			for (int i = 0; i < size; i++) {
    				oldVisibleNums.put(visibleNums.keyAt(i), visibleNums.valueAt(i));
    			}
    		}
    		oldGroup.clear();
    		size = group.size();
    		if (size > 0) { 
    			for (int i = 0; i < size; i++) {
    				oldGroup.put(group.keyAt(i), group.valueAt(i));
    			}
    		}
		}
		@Override
		protected void onCancelled() {
            Log.v(TAG, "onCancelled");
			super.onCancelled();
			mListener.onCanceled();
		}

    }
    
    
	/**
	 * The listener is replaced before the running task is cancelled, so that task's onCanceled
	 * call goes to the new listener. The new task takes list and region along.
	 */
	public void cluster(final ArrayList<HashMap<String, Object>> list, VisibleRegion vr, OnCluteredListener listener) {
    	Log.v(TAG, "cluster");
		mListener = listener;
    	if (task != null && !task.isCancelled()) { 
    		task.cancel(true); 
    	}
    	task = new ClusterTask(list, vr).execute();

	}
	private VisibleRegion region;
	
	private void saveVisibleNums() {
		// collect all items inside the visible region

		visibleNums.clear();
		int i = 0;
    	// Each item needs "lat" and "lng" strings that parse as doubles; otherwise the exception
    	// leaves this method.
    	for (HashMap<String, Object> item : aList) {
    		if (region.latLngBounds.contains(new LatLng(Double.parseDouble((String) item.get("lat")), Double.parseDouble((String) item.get("lng")))) 
    				&& ! visibleNums.get(i)) {
    			visibleNums.put(i, true);
    		}
    		i++;
    	}
	}

	
	
	private void saveGroups() {
		
		// With no visible items there are no groups.
		group.clear();
		if (visibleNums.size() < 1) {
			return; 
		}

		int size;
		
		// we need these to compare the new entries to the existing ones
		SparseArray<Double> dLat = new SparseArray<Double>();
		SparseArray<Double> dLng = new SparseArray<Double>();
		
		float[] results = new float[1];
		boolean markerunique = true;
		
		// go through the visible markers and compare to all existing groups
		// this is O(n * groups.size())
		for (int i = 0; i < visibleNums.size(); i++) {
			int pos = visibleNums.keyAt(i);
			try {
				double lat = Double.parseDouble((String) aList.get(pos).get("lat"));
				double lng = Double.parseDouble((String) aList.get(pos).get("lng"));
				String show = (String) aList.get(pos).get("show");
				if (show == null || ! show.equals("1")) show = "0";
				markerunique = true;
				// only unshown items need to be grupped, shown ones stay on their position
				if (show.equals("0")) {
					size = group.size();
					if (size > 0) { 
						for (int j = 0; j < size; j++) {
							int p = group.keyAt(j);
							// look up formated value so we do not need to parse it back and fort
							Double groupLat = dLat.get(p);
							Double groupLng = dLng.get(p);
							// check for null because of multithreading problems
							if (groupLat == null || groupLng == null) { 
					    		Log.e(TAG, "group may by changed by another thread, break, return");
								return; 
							}
							// A marker joins the first group, in ascending key order, whose anchor
							// is closer than groupWidth. Only the anchor counts, not the group's
							// other members.
							Location.distanceBetween(lat, lng, groupLat, groupLng, results);
							if (results[0] < groupWidth) {
								// now increase the group index
								group.put(p, group.get(p) + 1);
								markerunique = false;
								break;
							}
						}
					}
				}
				// The new group is anchored at this marker's coordinates, and later markers are
				// measured against them.
				if (markerunique) {
					group.put(pos, 1);
					dLat.put(pos, lat);
					dLng.put(pos, lng);
				}
			} catch (Exception e) {
	    		// An item that fails here is left out of every group, and the loop goes on with
	    		// the next one.
	    		Log.e(TAG, "error creating marker groups!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports every item that was visible last time but is not visible now.
	 */
	private void removeOldVisibleNums() {

		// faster to get size only once
		int size = oldVisibleNums.size();
		if (size < 1) { 
			return; 
		}

		for (int i = 0; i < size; i++) {
			int num = oldVisibleNums.keyAt(i);
			// test if the marker is in last visible
			if (! visibleNums.get(num)) {
	            mListener.onRemove(num);
			}
		}
	}

	/**
	 * Reports every old group whose count has changed.
	 */
	private void removeOldGroup() {

		int size = oldGroup.size();
		if (size < 1) { 
			return; 
		}

		// counts have changed, recreate them because we can't update them
		
		for (int i = 0; i < size; i++) {
			int num = oldGroup.keyAt(i);
			// equal size and no change means group contains same items
			int value = group.get(num);
			// A group missing from the new result reads as 0 here; it is reported unless its
			// anchor is out of view, which removeOldVisibleNums has reported already.
			if (value != oldGroup.get(num) && visibleNums.get(num)) {
	            mListener.onRemove(num);
			}
		}
	}

	private void addNewItems() {
		Log.v(TAG, "addNewItems");

		int num;
		int value;
		// go through groups and add markers - don't modify these at any time!
		int groupsize = group.size();
		if (groupsize < 1) { 
			return; 
		}
		for (int i = 0; i < groupsize; i++) {
			num = group.keyAt(i);
			value = group.valueAt(i);
			// Groups that are new in this run read 0 from oldGroup and are therefore added.
			if (value > 0 && value != oldGroup.get(num)) {
	            mListener.onAdd(num, value);
			}
		}
	}
}

/*
 * Shows a grid of the user's images fetched from the "picSelect" API call, and returns the id of
 * the tapped image to the caller as the activity result. onCreate wires the grid to its adapter
 * and reads four boolean filters from the intent. onResume starts the download only while sStatus
 * is "empty". The inner DownloadFile task rebuilds items in insertData, then onPostExecute sets
 * sStatus to "ok" or "error" and calls refreshView, which sets the progress bar and info text from
 * that state.
 */
package pl.selrafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActImagesMy extends Activity implements View.OnClickListener
{
	// private member data
	private GridView gvList;
	private AdpImagesMy mAdapter;
	private ArrayList<HashMap<String, String>> items;
	
	private ProgressBar pb;
	private TextView tvInfo;
	
	/**
	 * Starts as "empty" in onCreate; only that value starts a download, so the list is fetched
	 * once per activity instance and later resumes just restore the matching visibility.
	 */
	private String sStatus;		// load / error / ok / empty
	
	// incoming params
	private boolean disableErotic = false;
	private boolean publicOnly = false;
	private boolean forProfile = false;
	private boolean checkedOnly = false;
	
	// called on activity creation, this is where you should do all of your normal setup
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Request to turn off the window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		// let touches outside the window pass through and report them
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		// The title feature and window flags are applied before the layout is set, because
		// requestWindowFeature fails once content has been added.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.images_my);
        
        sStatus = "empty";
        
        items = new ArrayList<HashMap<String, String>>();
        gvList = (GridView) findViewById(R.id.gvList);
        mAdapter = new AdpImagesMy(this, items);
        gvList.setAdapter(mAdapter);
        
        pb = (ProgressBar) findViewById(R.id.pb);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        
        // incoming params
        disableErotic = getIntent().getBooleanExtra("disableErotic", false);
        // Each filter is false when the caller omits the extra; startDownload sends only the true
        // ones.
        publicOnly = getIntent().getBooleanExtra("publicOnly", false);
        forProfile = getIntent().getBooleanExtra("forProfile", false);
        checkedOnly = getIntent().getBooleanExtra("checkedOnly", false);

    }
    
    // called just before the activity becomes visible to the user
    public void onResume()
    {
        super.onResume();
        
        // A resume while "load" only shows the progress bar and waits for the running task instead
        // of starting a second request.
        if (sStatus.equals("empty"))
		{
			sStatus = "load";
			pb.setVisibility(View.VISIBLE);
			tvInfo.setVisibility(View.GONE);
			startDownload();
		}
        else if (sStatus.equals("load"))
		{
			pb.setVisibility(View.VISIBLE);
			tvInfo.setVisibility(View.GONE);
		}
        else if (sStatus.equals("error"))
		{
			pb.setVisibility(View.INVISIBLE);
			tvInfo.setVisibility(View.VISIBLE);
		}
        else
		{
			pb.setVisibility(View.INVISIBLE);
			tvInfo.setVisibility(View.GONE);
			
			// In the "ok" state the info text comes back when the loaded list has no entries, e.g.
			// an empty "body" array.
			if (items == null)
				tvInfo.setVisibility(View.VISIBLE);
			else
				if (items.size() < 1) tvInfo.setVisibility(View.VISIBLE);
		}
        
    }
	
    /*
     * start download of the image list
     */
    private void startDownload()
    {
    	if (Helper.isOnline(this))
    	{
			// True filters go in as "1" and false ones are left out; e.g. with publicOnly and
			// checkedOnly set, the request carries auth, publicOnly=1 and checkedOnly=1.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("auth", AppData.authToken);
			// query params
			if (disableErotic == true) params.put("disableErotic", "1");
			if (publicOnly == true) params.put("publicOnly", "1");
			if (forProfile == true) params.put("forProfile", "1");
	        if (checkedOnly == true) params.put("checkedOnly", "1");
			String url = DownloadFile.buildUri("picSelect", params);

	    	DownloadFile lists = new DownloadFile();
	    	lists.execute(url);
    	}
    	else
    	{
    		// offline: nothing loads, so the info shows in place of the progress bar
    		sStatus = "error";
    		refreshView();
    	}
    }
    
    /*
     * Called every time a new Activity is being brought in front of this one
     */
	@Override
	public void onStart()
	{
		super.onStart();
		App.gaReportActivity(this, "start");
	}
	
	/*
	 * Called when your activity is no longer visible to the user
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		App.gaReportActivity(this, "stop");
	}

	/* 
	 * consume touches outside the window
	 */
    public boolean onTouchEvent(MotionEvent event)
    {
    	// FLAG_WATCH_OUTSIDE_TOUCH delivers taps beside the window as ACTION_OUTSIDE; returning
    	// true marks them handled and skips the default Activity handling.
    	if (MotionEvent.ACTION_OUTSIDE == event.getAction()) return true;
    	
    	return super.onTouchEvent(event);
    }
	
    /*
     * refresh screen
     */
	protected void refreshView()
	{
		// Called when offline from startDownload and from DownloadFile.onPostExecute; the checks
		// are separate ifs, so every state except "error" also runs the else branch that redraws
		// the grid.
		if (sStatus.equals("load"))
		{
			pb.setVisibility(View.VISIBLE);
			tvInfo.setVisibility(View.GONE);
		}
		if (sStatus.equals("empty"))
		{
			pb.setVisibility(View.INVISIBLE);
			tvInfo.setVisibility(View.VISIBLE);
		}
        if (sStatus.equals("error"))
		{
			pb.setVisibility(View.INVISIBLE);
			tvInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			pb.setVisibility(View.INVISIBLE);
			
			if (items == null)
				tvInfo.setVisibility(View.VISIBLE);
			else
				if (items.size() < 1) tvInfo.setVisibility(View.VISIBLE);
				
			mAdapter.notifyDataSetChanged();
	        gvList.invalidate();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// The tag holds '#'-separated parts with the image id second; e.g. "thumb#42" returns id
		// "42" with RESULT_OK, and the activity then finishes.
		String tag = (String) v.getTag();
		String[] def = tag.split("\\#");
		if (def != null)
		{
			String id = def[1];
			if (id != null)
			{
				Intent resultData = new Intent();
				resultData.putExtra("id", id);
				setResult(RESULT_OK, resultData);
			}
		}
		
		finish();
	}
	
    /*
     * Download file in background thread
     */
	class DownloadFile extends ApiBackend
	{
		private static final String LOG_TAG = "ActImagesMy / DownloadFile";
		
		public DownloadFile()
		{
			super(ActImagesMy.this.getApplicationContext());
		}
		
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	    }
	    
	    protected void insertData(JSONObject jsonObj)
		{
			try
			{
		        // A new list replaces items so refreshView's size check and the adapter see the
		        // same data; each element needs thumb, uri, desc and id strings, or getString
		        // throws and the catch flags an error.
		        items = new ArrayList<HashMap<String, String>>();
		        
				JSONArray jsonBody = null;
				// body exists
				if (jsonObj.isNull("body") == false)
				{
					jsonBody = jsonObj.getJSONArray("body");
					for (int i=0; i < jsonBody.length(); i++)
					{
						JSONObject e = jsonBody.getJSONObject(i);
						
				        HashMap<String, String> map = new HashMap<String, String>();
				        map.put("thumb", e.getString("thumb"));
				        map.put("uri", e.getString("uri"));
				        map.put("desc", e.getString("desc"));
				        map.put("id", e.getString("id"));
				        items.add(map);
					}
					isError = false;
				}
				else
					isError = true;
				
				mAdapter.setData(items);
			}
			catch (Exception ex)
			{
				isError = true;
				Log.e(LOG_TAG, "Exception");
				ex.printStackTrace();
			}
		}
	    
	    protected void onPostExecute(String sRespones)
	    {
	        // some error from parent class? none response?
	        if (checkResponse(ActImagesMy.this) == false) ActImagesMy.this.finish();
	        
	        if (isError)
                ActImagesMy.this.sStatus = "error";
            else
                ActImagesMy.this.sStatus = "ok";
	        
	        refreshView();
	    }
	}
	
}

/*
 * Lists the users of one place in a grid, either current visitors or all visitors according to the
 * "mode" extra. It gets the place map and a picture from ActPlace's intent. When the "geo" setting
 * is on, it downloads the list through the inner DownloadFile: insertData builds usersData, and
 * onPostExecute calls refreshView or shows an error. With the setting off it shows only the
 * geo_notaccepted panel and does not download. Tapping a grid cell opens ActUser for that user's
 * name.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HMoPub;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActPlaceUsers extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * "now" or "all" as ActPlace sends it; it is passed on to the server and picks the empty-list
   * message.
   */
  private String                            mode;
  
  private MoPubView                            adView;
  private TextView                          tvHeadMsg;
  private TextView                          tvEmptyInfo;
  
  private ImageButton                       ibRefresh;
  
  private ImageView                         ivExtra;
  
  /**
   * Null only before the first download starts, which onResume uses to decide between downloading
   * and redrawing. insertData replaces it with a new list per reply.
   */
  private ArrayList<HashMap<String,String>> usersData = null;
  /**
   * The map ActPlace passed as a Serializable extra; its values are cast back to String where
   * read.
   */
  private HashMap<?, ?>                     placeData = null;
  /**
   * Thumb of the place's first picture, or null when the place has none.
   */
  private String                            pic;
  private AdpUsersGrid                      simpleAdapter;
  private RelativeLayout                    error;
  private GridView                          gv;
  private RelativeLayout                    infoPage;
  private RelativeLayout                    geoDisabled;
  private RelativeLayout                    geoNotAccepted;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.place_users);
    
    Bundle extras = getIntent().getExtras();
           mode   = extras.getString("mode");
           
    placeData     = (HashMap<?, ?>) extras.getSerializable("placeData");
    pic           = extras.getString("pic");
    ibRefresh     = (ImageButton) findViewById(R.id.refresh);
    ibRefresh     .setOnClickListener(this);
    tvHeadMsg     = (TextView) findViewById(R.id.header_msg);
    tvEmptyInfo   = (TextView) findViewById(R.id.tvEmptyInfo);
    tvHeadMsg     = (TextView) findViewById(R.id.header_msg);
    tvHeadMsg     .setOnClickListener(this);
    tvHeadMsg     .setVisibility(View.GONE);
    gv            = (GridView) findViewById(R.id.grid);
    error         = (RelativeLayout) findViewById(R.id.error);
    infoPage      = (RelativeLayout) findViewById(R.id.infopage);
    geoDisabled   = (RelativeLayout) findViewById(R.id.geo_disabled);
    geoNotAccepted= (RelativeLayout) findViewById(R.id.geo_notaccepted);
    ivExtra       = (ImageView) findViewById(R.id.ivExtra);
    
    /*
     * ADS
     */
    if (!AppData.isPremium)
      adView = HMoPub.initBanner(ActPlaceUsers.this, R.id.adholder);
    else adView = (MoPubView) findViewById(R.id.adholder); 
  }
  
  /**
   * Each resume with geo consent resets the panels to show the grid, then either downloads once or
   * redraws from the data already held.
   */
  @Override
  public void onResume() {
    super.onResume();
    
    tvHeadMsg.setText(AppData.sCountMsg);
    ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);
    
    // Without geo consent every content panel but geo_notaccepted is hidden and nothing is loaded.
    // The refresh button is shown, since no request is running.
    if (!HSettings.getBoolean("geo", false)) {
      gv.setVisibility(View.GONE);
      error.setVisibility(View.GONE);
      geoDisabled.setVisibility(View.GONE);
      infoPage.setVisibility(View.GONE);
      geoNotAccepted.setVisibility(View.VISIBLE);
      disableLoading();
      return;
    }
    
    infoPage.setVisibility(View.GONE);
    gv.setVisibility(View.VISIBLE);
    error.setVisibility(View.GONE);
    geoDisabled.setVisibility(View.GONE);
    geoNotAccepted.setVisibility(View.GONE);
    
    // The adapter is created once, with the first empty list; refreshView later hands it each new
    // list through setData.
    if (usersData == null) {
      usersData     = new ArrayList<HashMap<String,String>>();
      simpleAdapter = new AdpUsersGrid(ActPlaceUsers.this, usersData);
      gv            .setAdapter(simpleAdapter);
      gv            .setOnItemClickListener(this);
      
      enableLoading();
      startDownload();
    }
    else refreshView(true);
  }
  
  
  @Override
  protected void onDestroy() {
    // Destroy the MoPub ads
    if (adView != null) { adView.destroy(); }
    
    // call super class
    super.onDestroy();
  }
  
  /**
   * Redraws the place header and the grid from placeData, pic and usersData; bAnimation is not
   * read here.
   */
  protected void refreshView(boolean bAnimation) {
    tvHeadMsg.setText(AppData.sCountMsg);
    TextView tvName = (TextView) findViewById(R.id.name);
             tvName.setText((String) placeData.get("place_name"));
    
    String sText = (String) placeData.get("place_city");
    // Distance is appended after the city only when non-empty, as in ActPlace.
    if (((String) placeData.get("distance")).length() > 0) sText += ",   "+(String) placeData.get("distance");
      
    TextView tvDesc = (TextView) findViewById(R.id.desc);
             tvDesc.setText(sText);
             
    ImageView ivOnline = (ImageView) findViewById(R.id.online);
    if (((String) placeData.get("isNow")).equals("0"))
      ivOnline.setImageResource(R.drawable.ic_offline_med);
    else ivOnline.setImageResource(R.drawable.ic_online_med);
    
    ImageView ivImage = (ImageView) findViewById(R.id.image);
              // pic may be null for a place without pictures.
              HLoadImage.load(ivImage, pic);
    
    // An empty list shows a text chosen by mode: "now" gets the no-current-visitors message,
    // anything else the no-visitors one.
    if (usersData.size() > 0) { tvEmptyInfo.setVisibility(View.GONE); }
    else {
      tvEmptyInfo .setVisibility(View.VISIBLE);
      tvEmptyInfo .setText(mode.equals("now") 
        ? getString(R.string.msg_place_no_current_visitors)
        : getString(R.string.msg_place_no_visitors));
    }   
              
    // setData is required because insertData assigned a new list object that the adapter has not
    // seen. The calls after it make the grid redraw.
    simpleAdapter.setData(usersData);
    simpleAdapter.notifyDataSetChanged();
    simpleAdapter.notifyDataSetInvalidated();
    gv.invalidateViews();
    gv.invalidate();           
  }
  
  /**
   * Sends the place id and mode; offline, only the refresh button is restored.
   */
  private void startDownload() {
    Log.v("ActPlaceUsers", "startDownload");

    if (!Helper.isOnline(this)) { disableLoading(); return; }
    HashMap<String, String> params = new HashMap<String, String>();
      params.put("auth", AppData.authToken);
      params.put("id", (String) placeData.get("place_id"));
      params.put("mode", mode);
    DownloadFile p = new DownloadFile();
      p.execute(DownloadFile.buildUri("placeUsers", params));
  }
  
  public void enableLoading() {
    ibRefresh.setVisibility(View.INVISIBLE);
  }
  public void disableLoading() {
    ibRefresh.setVisibility(View.VISIBLE);
  }
  
  class DownloadFile extends ApiBackend {
    public DownloadFile() {
      super(ActPlaceUsers.this.getApplicationContext());
    }
    
    @Override
    protected void insertData(JSONObject json) {
      try {
        // The list is reset before parsing, so a reply without a body leaves it empty and the grid
        // shows the empty text.
        usersData = new ArrayList<HashMap<String, String>>();
        if (!json.isNull("body")) {
          JSONArray jsonBody = json.getJSONArray("body");
          for (int i = 0; i < jsonBody.length(); i++) {
            JSONObject              jsonItem  = jsonBody.getJSONObject(i);
            HashMap<String, String> map       = new HashMap<String, String>();
              // JSON "user_name" and "pic" are stored under "name" and "thumb"; onItemClick reads
              // "name" back.
              map.put("name",     jsonItem.getString("user_name"));
              map.put("desc",     jsonItem.getString("desc"));
              map.put("thumb",    jsonItem.getString("pic"));
              map.put("online",   jsonItem.getString("online"));
              usersData.add(map);
          }       
        }
      } catch (Exception e) { Log.e("A", e.getLocalizedMessage()); }
    }
    
    @Override
    protected void onPostExecute(String unused) {
      if (!checkResponse(ActPlaceUsers.this)) ActPlaceUsers.this.finish();
      
      // On error a fixed receive-data message is shown; on success the grid is redrawn. Either way
      // the refresh button returns.
      if (isError) {
        Log.v("ActPlaceUsers", "ERROR");

        AlertDialog.Builder builder = new AlertDialog.Builder(ActPlaceUsers.this);
          builder
            .setTitle(R.string.err_error)
            .setMessage(R.string.err_receive_data)
            .setCancelable(false)
            .setPositiveButton(ActPlaceUsers.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); } });
        AlertDialog alert = builder.create();
        alert.show();
      } else ActPlaceUsers.this.refreshView(false);
              
      ActPlaceUsers.this.disableLoading();
    }
  }
  
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.header_msg) {
      Intent i = new Intent(ActPlaceUsers.this, ActMessages.class);
      ActPlaceUsers.this.startActivity(i);
    } else if (v.getId() == R.id.refresh) {
      // Without geo consent nothing is downloaded, as in onResume.
      if (!HSettings.getBoolean("geo", false)) return;
      // The adapter keeps showing the old list until refreshView passes it the new one after the
      // reply.
      usersData   = new ArrayList<HashMap<String, String>>();
      enableLoading();
      startDownload();
    }
  }
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    Intent i = new Intent(this, ActUser.class);
    // The position indexes the list the adapter shows, which refreshView last passed to it.
    i.putExtra("user", ((HashMap<String, String>) simpleAdapter.getItem(position)).get("name"));
    startActivity(i);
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
}

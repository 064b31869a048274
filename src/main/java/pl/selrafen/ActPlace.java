/*
 * Shows one place's details and picture pager, downloads them from the API, and sends join or
 * leave requests for that place. onResume starts a download through the inner DownloadFile when
 * placeData is null or empty. insertData fills placeData, placePic and the parallel times arrays
 * from the reply body, and onPostExecute then calls refreshView or shows an error dialog. The
 * refresh button is hidden while a request runs and shown again by disableLoading. Row clicks read
 * placeData, so they wait until it holds data, and open the visitors list or the map with values
 * from it.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HMoPub;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActPlace extends Activity implements View.OnClickListener {

  /**
   * Identifier of the place, read from the "place_id" extra in onCreate and sent as "id" with each
   * request.
   */
  private String                            place_id;
  
  private MoPubView                            adView;
  private TextView                          tvHeadMsg;
  private ImageButton                       ibRefresh;
  private ScrollView                        svScroll;
  
  private ImageView                         ivExtra;
  private ImageView                         ivNext, ivPrev;
  
  /**
   * Picture entries with "thumb", "uri" and "desc" keys. It starts as an empty list so the adapter
   * built in onCreate has something to show. insertData replaces the list object, so refreshView
   * hands the new one to a fresh adapter.
   */
  private ArrayList<HashMap<String,String>> placePic = new ArrayList<HashMap<String,String>>();
  /**
   * Place fields as strings. It is null before the first onResume and empty until a reply body has
   * been parsed, which is what onResume and onClick test for.
   */
  private HashMap<String, String>           placeData = null;
  private AdpUserImagesPager                mAdapter;
  private ViewPager                         mPager;
  private AlertDialog                       dStatus;
  
  
  /**
   * Parallel arrays: timesItems holds the labels shown in the join dialog, and times holds the
   * value sent for the same index. Both are empty until a reply arrives, so the dialog then lists
   * nothing.
   */
  private CharSequence[]                    times     = new CharSequence[0];
  private CharSequence[]                    timesItems= new CharSequence[0];
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.place);
  
    Bundle extras   = getIntent().getExtras();
    place_id        = extras.getString("place_id");
    
    svScroll        = (ScrollView) findViewById(R.id.scrollview);
    
    ibRefresh       = (ImageButton) findViewById(R.id.refresh);
    ibRefresh       .setOnClickListener(this);
    
    tvHeadMsg       = (TextView) findViewById(R.id.header_msg);
    tvHeadMsg       .setOnClickListener(this);
    tvHeadMsg       .setVisibility(View.GONE);
    
    ivExtra         = (ImageView) findViewById(R.id.ivExtra);
    
    RelativeLayout lMeldung = (RelativeLayout)findViewById(R.id.meldung);
    lMeldung.setOnClickListener(this);
    
    RelativeLayout lMeldungNow = (RelativeLayout)findViewById(R.id.meldungNow);
    lMeldungNow.setOnClickListener(this);
    
    RelativeLayout lMeldungAll = (RelativeLayout)findViewById(R.id.meldungAll);
    lMeldungAll.setOnClickListener(this);
    
    RelativeLayout lMap = (RelativeLayout)findViewById(R.id.rlMap);
    lMap.setOnClickListener(this);
    
    
    ivNext          = (ImageView) findViewById(R.id.next);
    ivPrev          = (ImageView) findViewById(R.id.prev);
    mPager          = (ViewPager) findViewById(R.id.viewpager);
    // The listener sets the next and previous arrows each time a page is selected.
    mPager          .setOnPageChangeListener(new MyPageChangeListener());
    mAdapter        = new AdpUserImagesPager(ActPlace.this, placePic);
    mPager          .setAdapter(mAdapter);
    
    /*
     * ADS
     */
    if (!AppData.isPremium)
      adView = HMoPub.initBanner(ActPlace.this, R.id.adholder);
    else adView = (MoPubView) findViewById(R.id.adholder); 

  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    tvHeadMsg.setText(AppData.sCountMsg);
    ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);
  
    // On the first resume, start from empty containers and download; so does a resume while nothing
    // has loaded yet. Later resumes redraw from the data already held, with no fade-in.
    if (placeData == null || placeData.isEmpty()) {
      placeData     = new HashMap<String,String>();
      placePic      = new ArrayList<HashMap<String,String>>();
      
      enableLoading();
      startDownload();
    }
    else refreshView(false);
  }
  
  @Override
  protected void onDestroy() {
    // Destroy the MoPub ads
    if (adView != null) { adView.destroy(); }
    
    // call super class
    super.onDestroy();
  }
  
  /**
   * The refresh button doubles as the busy indicator: it is hidden while a request runs and shown
   * again by disableLoading.
   */
  public void enableLoading() {
    ibRefresh.setVisibility(View.INVISIBLE);
  }
  public void disableLoading() {
    ibRefresh.setVisibility(View.VISIBLE);
  }
  
  private void startDownload() {
    Log.v("ActPlace", "startDownload");

    // Offline, no request is sent and the refresh button comes back at once so the user can retry.
    if (!Helper.isOnline(this)) { disableLoading(); return; }
    HashMap<String, String> params = new HashMap<String, String>();
      params.put("auth", AppData.authToken);
      params.put("id", place_id);
    DownloadFile p = new DownloadFile();
      p.execute(DownloadFile.buildUri("place", params));
  }
  /**
   * Sends a join or leave request. Mode "outgo" goes to the placeOutgo endpoint and any other mode
   * to placeJoin, with time as chosen in the join dialog or "0" for leaving. The reply is handled
   * by the same DownloadFile path as a full download, so a reply with a body updates placeData and
   * redraws the screen.
   */
  private void checkin(String mode, String time) {
      Log.v("ActPlace", "checkin mode: "+mode);

      if (!Helper.isOnline(this)) { disableLoading(); return; }
      HashMap<String, String> params = new HashMap<String, String>();
        params.put("auth",  AppData.authToken);
        params.put("id",    place_id);
        params.put("time",  time);
      DownloadFile p = new DownloadFile();
        p.execute(DownloadFile.buildUri(mode.equals("outgo") ? "placeOutgo" : "placeJoin", params));
    }
  
  /**
   * Every request of this screen uses this class: insertData parses the reply into the activity's
   * fields and onPostExecute redraws or reports an error.
   */
  class DownloadFile extends ApiBackend {
    private static final String               LOG_TAG      = "ActPlace / DownloadFile";

    public DownloadFile() {
      super(ActPlace.this.getApplicationContext());
    }
    
    @Override
    protected void insertData(JSONObject json) {
      try {
        // Without a body nothing is changed. After a refresh placeData then stays empty, so
        // onClick keeps ignoring the rows and the next onResume downloads again.
        if (!json.isNull("body")) {
          JSONObject    jsonBody  = json.getJSONObject("body");
            
          placeData.put("place_id",         jsonBody.getString("place_id"));
          placeData.put("place_name",       jsonBody.getString("place_name"));
          placeData.put("place_city",       jsonBody.getString("place_city"));
          placeData.put("place_desc",       jsonBody.getString("place_desc"));
          placeData.put("place_count",      jsonBody.getString("place_count"));
          placeData.put("place_countNow",   jsonBody.getString("place_countNow"));
          placeData.put("pic_count",        jsonBody.getString("pic_count"));
          placeData.put("distance",         jsonBody.getString("distance"));
          placeData.put("isNow",            jsonBody.getString("isNow"));
          
          placeData.put("place_lat",        jsonBody.getString("place_lat"));
          placeData.put("place_lng",        jsonBody.getString("place_lng"));
          
          // A new list object is made each time, so refreshView must rebuild the adapter to see
          // it.
          placePic = new ArrayList<HashMap<String, String>>();
          JSONArray pic = jsonBody.getJSONArray("pic");
          if (pic.length() > 0) {
            for (int i = 0; i < pic.length(); i++) {
              JSONObject                jsonItem  = pic.getJSONObject(i);
              HashMap<String, String>   map       = new HashMap<String, String>();
                map.put("thumb",  jsonItem.getString("thumb"));
                map.put("uri",    jsonItem.getString("uri"));
                map.put("desc",   jsonItem.getString("desc"));
                placePic.add(map);
            }
          }
          
          JSONArray t = jsonBody.getJSONArray("times");
          // Both arrays get the reply's length, so index i in one matches index i in the other.
          times  = new String[t.length()];
          timesItems  = new String[t.length()];
          if (t.length() > 0) {
            for (int i = 0; i < t.length(); i++) {
              JSONObject                jsonItem  = t.getJSONObject(i);
              timesItems[i]  = jsonItem.getString("desc");
              times[i]  = jsonItem.getString("time");
            }
          }
        }
      } catch (Exception e) { Log.e(LOG_TAG, "insertData exception!"); e.printStackTrace(); }
    }
    
    @Override
    protected void onPostExecute(String unused) {
      if (!checkResponse(ActPlace.this)) ActPlace.this.finish();
      
      // On error the server's errormsg is shown when present, otherwise the generic receive-data
      // text. On success the view is redrawn with a fade-in. The refresh button is restored in
      // both cases.
      if (isError) {
        Log.v("ActPlace", "ERROR");

        AlertDialog.Builder builder = new AlertDialog.Builder(ActPlace.this);
          builder
            .setTitle(R.string.err_error)
            .setMessage(errormsg != null ? errormsg : ActPlace.this.getString(R.string.err_receive_data))
            .setCancelable(false)
            .setPositiveButton(ActPlace.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); } });
        AlertDialog alert = builder.create();
        alert.show();
      } else ActPlace.this.refreshView(true);
      
      ActPlace.this.disableLoading();
    }
  }
  
  /**
   * Fills the header and rows from placeData and rebuilds the picture pager, expecting placeData
   * to hold the keys insertData writes. bAnimation chooses a fade-in of the scroll view over
   * simply making it visible.
   */
  protected void refreshView(boolean bAnimation) {
    tvHeadMsg.setText(AppData.sCountMsg);
    
    TextView tvName = (TextView) findViewById(R.id.name);
             tvName.setText(placeData.get("place_name"));
    
    String sText = placeData.get("place_city");
    // The distance is appended only when non-empty: city "Rome" and distance "2 km" give "Rome,
    // 2 km", while an empty distance leaves just "Rome".
    if (placeData.get("distance").length() > 0) sText += ",   "+placeData.get("distance");
      
    TextView tvDesc = (TextView) findViewById(R.id.desc);
             tvDesc.setText(sText);
    TextView tvPlaceDesc = (TextView) findViewById(R.id.place_desc);
             tvPlaceDesc.setText(placeData.get("place_desc"));
    TextView tvMeldungNow = (TextView) findViewById(R.id.status_text);
             tvMeldungNow.setText(getString(R.string.btn_place_current_visitors)+" ("+placeData.get("place_countNow")+")");
    TextView tvMeldungAll = (TextView) findViewById(R.id.search_text);
             tvMeldungAll.setText(getString(R.string.btn_place_visitors)+" ("+placeData.get("place_count")+")");

    TextView tvMeldung = (TextView) findViewById(R.id.msg);
    ImageView ivOnline = (ImageView) findViewById(R.id.online);
    // "0" shows the offline icon with the join label; any other value shows the online icon with
    // the leave label.
    if (placeData.get("isNow").equals("0")) {
      ivOnline.setImageResource(R.drawable.ic_offline_med);
      tvMeldung.setText(getResources().getString(R.string.btn_place_join));
    }
    else {
      ivOnline.setImageResource(R.drawable.ic_online_med);
      tvMeldung.setText(getResources().getString(R.string.btn_place_outgo));
    }
    
    
    
    // A new adapter is needed because insertData replaced placePic. The arrows are then set as for
    // the first page: none for fewer than two pictures, only next otherwise.
    mAdapter = new AdpUserImagesPager(ActPlace.this, placePic);
    mPager.setAdapter(mAdapter);
    if (placePic.size() < 2) {
      ivNext.setVisibility(View.INVISIBLE);
      ivPrev.setVisibility(View.INVISIBLE);
    }
    else {
      ivNext.setVisibility(View.VISIBLE);
      ivPrev.setVisibility(View.INVISIBLE);
    }
    
    
    if (bAnimation){
      Animation in = AnimationUtils.loadAnimation(ActPlace.this, android.R.anim.fade_in);
        // setFillAfter keeps the end state of the fade, so the view stays fully shown after it.
        in.setFillAfter(true);
      svScroll.startAnimation(in);
    } else {
      svScroll.setVisibility(View.VISIBLE);
    }
  
  }
  

  @Override
  public void onClick(View v) {
    Log.v("ActPlace", v.toString());

    // The header and refresh button work at any time. Refresh drops the held data, so the guard
    // below ignores row clicks until the new reply is parsed.
    if (v.getId() == R.id.header_msg) {
      Intent i = new Intent(ActPlace.this, ActMessages.class);
      ActPlace.this.startActivity(i);
    } else if (v.getId() == R.id.refresh) {
      placeData   = new HashMap<String,String>();
      placePic    = new ArrayList<HashMap<String, String>>();
      enableLoading();
      startDownload();
    } else if (placeData.isEmpty()) {
      // The rows below need the place's data, which a running first load or refresh has not
      // brought yet.
      return;
    } else if (v.getId() == R.id.meldung) {
      // "1" means checked in, so the row leaves at once with time "0"; otherwise the user picks a
      // time first.
      if (placeData.get("isNow").equals("1")) {
        enableLoading();
        checkin("outgo", "0");
        ActPlaces.bReload   = true;
      }
      else {
        dStatus  = new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.head_place_join_time))
        .setItems(timesItems, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            enableLoading();
            // which indexes both parallel arrays, so the tapped label selects its own time value.
            checkin("join", (String)times[which]);
            ActPlaces.bReload   = true;
            dStatus.dismiss();
          }
        }).show();
      }
    } 
    else if (v.getId() == R.id.meldungNow || v.getId() == R.id.meldungAll) {
      Intent i = new Intent(this, ActPlaceUsers.class);
             i.putExtra("mode",         v.getId() == R.id.meldungNow ? "now" : "all");
             // The map is a HashMap, so it travels as a Serializable extra; ActPlaceUsers reads it
             // back with getSerializable.
             i.putExtra("placeData",    placeData);
             // A place without pictures passes none.
             i.putExtra("pic",          placePic.size() > 0 ? placePic.get(0).get("thumb") : null);
      startActivity(i);
    }
    else if (v.getId() == R.id.rlMap) {
      Intent i = new Intent(this, ActPlacesMap.class);
             i.putExtra("title",        placeData.get("place_name"));
             i.putExtra("desc",         placeData.get("place_city"));
             // Coordinates are held as strings and parsed to doubles here; the map opens at zoom
             // 5.
             i.putExtra("lat",          Double.parseDouble(placeData.get("place_lat")));
             i.putExtra("lng",          Double.parseDouble(placeData.get("place_lng")));
             i.putExtra("zoom",         5f);
         startActivity(i); 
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
   * Sets the arrows for the current page. Page 0 shows only next, the last page shows only prev,
   * and middle pages show both. With 3 pictures: page 0 shows next, page 1 shows both, page 2
   * shows prev.
   */
  private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    
    @Override
    public void onPageSelected(int position) {

      // With zero or one picture the position does not matter and both arrows stay hidden.
      if (placePic.size() < 2) {
        ivNext.setVisibility(View.INVISIBLE);
        ivPrev.setVisibility(View.INVISIBLE);
      } else {
        if (position == 0) {
          ivNext.setVisibility(View.VISIBLE);
          ivPrev.setVisibility(View.INVISIBLE);
        } else {
          if (placePic.size()-1 == position) {
            ivNext.setVisibility(View.INVISIBLE);
            ivPrev.setVisibility(View.VISIBLE);
          } else {
            ivNext.setVisibility(View.VISIBLE);
            ivPrev.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }
}

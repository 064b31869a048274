/*
 * Lists places fetched from the backend inside a tab host, gated by a stored "geo" consent flag.
 * onResume picks which of the list, error and consent panels show, using that flag and the state
 * string sStatus, and decides whether to start a fetch. startDownload sends the request through
 * the inner DownloadFile task: insertData builds the rows, and onPostExecute hands them to the
 * adapter, sets sStatus and redraws through refreshView. The refresh button doubles as the loading
 * indicator, hidden while a fetch runs. A new-message receiver updates the header text only
 * between onResume and onPause.
 */
package pl.selrafen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HSettings;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActPlaces extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    static final private String LOG_TAG = "ActPlaces";
    /**
     * Public and static, so any code can set it; while it is set, the next onResume fetches even
     * if data is already loaded, and that fetch clears it again.
     */
    public static boolean bReload = false;
    private AdpPlaces mAdapter;
    private ListView lvList;
    private ImageButton ibRefresh;
    /**
     * One map per place, keyed by the JSON field names; insertData replaces this field with a new
     * list on every response, and the adapter receives it through setData.
     */
    private ArrayList<HashMap<String, String>> items;
    private BroadcastReceiver broadcastNewMsgReceiver;
    private TextView tvHeadMsg;
    /**
     * Screen state: "empty" (nothing loaded yet, or offline), "load" (fetch in flight), "error" or
     * "ok"; onResume and refreshView choose panels from it.
     */
    private String sStatus;
    private ImageView ivExtra;
    private RelativeLayout rlError, geoDisabled, geoNotAccepted;
    private Button bMap;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places);

        sStatus = "empty";
        items = new ArrayList<HashMap<String, String>>();

        ibRefresh = (ImageButton) findViewById(R.id.refresh);

        tvHeadMsg = (TextView) findViewById(R.id.header_msg);
        tvHeadMsg.setOnClickListener(this);

        // The receiver is given the header view so it can update the count text; it is registered
        // in onResume and unregistered in onPause.
        broadcastNewMsgReceiver = new RcvNewMsg(tvHeadMsg);

        lvList = (ListView) findViewById(R.id.list);
        rlError = (RelativeLayout) findViewById(R.id.error);

        ibRefresh.setOnClickListener(this);

        mAdapter = new AdpPlaces(ActPlaces.this, items);
        lvList.setAdapter(mAdapter);
        lvList.setOnItemClickListener(this);

        ivExtra = (ImageView) findViewById(R.id.ivExtra);

        // select error view
        geoDisabled = (RelativeLayout)findViewById(R.id.geo_disabled);
        geoNotAccepted = (RelativeLayout)findViewById(R.id.geo_notaccepted);

        // accept use geo
        Button geoAccept = (Button)findViewById(R.id.geo_accept);
        geoAccept.setOnClickListener(this);

        // enable geo
        Button geoEnable = (Button)findViewById(R.id.geo_enable);
        geoEnable.setOnClickListener(this);

        // map button
        bMap = (Button)findViewById(R.id.bMap);
        bMap.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Header text and premium icon are re-read from AppData on every resume, so changes made
        // while the tab was hidden show up.
        tvHeadMsg.setText(AppData.sCountMsg);
        ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);

        lvList.setVisibility(View.VISIBLE);
        geoDisabled.setVisibility(View.GONE);
        geoNotAccepted.setVisibility(View.GONE);

        // geo isn't accepted
        if (!HSettings.getBoolean("geo", false)) {

            // Without the stored consent flag, only the consent panel shows and no fetch starts
            // until the accept button sets the flag.
            lvList.setVisibility(View.GONE);
            geoDisabled.setVisibility(View.GONE);
            geoNotAccepted.setVisibility(View.VISIBLE);

            disableLoading();
        }
        else {
            lvList.setVisibility(View.VISIBLE);

            // A fetch runs only while nothing has loaded ("empty") or when bReload is set. The other
            // states just restore their views, so returning to the tab does not refetch.
            if (sStatus.equals("empty") || bReload) {

                sStatus = "load";
                rlError.setVisibility(View.GONE);
                lvList.setVisibility(View.VISIBLE);
                enableLoading();

                startDownload();

                bReload = false;
            }
            else if (sStatus.equals("load")) {

                rlError.setVisibility(View.GONE);
                lvList.setVisibility(View.VISIBLE);

                enableLoading();
            }
            else if (sStatus.equals("error")) {

                rlError.setVisibility(View.VISIBLE);
                lvList.setVisibility(View.GONE);

                disableLoading();
            }
            else {
                rlError.setVisibility(View.GONE);
                lvList.setVisibility(View.VISIBLE);

                disableLoading();
            }
        }

        // Registering here and unregistering in onPause keeps the pair balanced; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppData.broadcastActionNewMsg);
        registerReceiver(broadcastNewMsgReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(broadcastNewMsgReceiver);
    }

    private void startDownload() {

        Log.v(LOG_TAG, "startDownload");

        // When offline no request is made. Only the refresh button comes back so the user can
        // retry, and the next resume tries again.
        if (!Helper.isOnline(ActPlaces.this)) {
            sStatus = "empty";
            disableLoading();
        }
        else {
            HashMap<String, String> params = new HashMap<String, String>();
            // The places endpoint gets the session auth token as its only parameter.
            params.put("auth", AppData.authToken);

            String url = DownloadFile.buildUri("places", params);

            new DownloadFile().execute(url);
        }
    }

    /**
     * Re-applies the panels after a fetch ends: the list stays visible for every status except
     * "error", where the error panel replaces it. Otherwise the adapter is told its data changed
     * so the rows redraw.
     */
    protected void refreshView() {

        tvHeadMsg.setText(AppData.sCountMsg);

        lvList.setVisibility(View.VISIBLE);
        geoDisabled.setVisibility(View.GONE);
        geoNotAccepted.setVisibility(View.GONE);

        if (sStatus.equals("load")) {
            rlError.setVisibility(View.GONE);
            lvList.setVisibility(View.VISIBLE);
        }

        if (sStatus.equals("empty")) {
            rlError.setVisibility(View.GONE);
            lvList.setVisibility(View.VISIBLE);
        }

        if (sStatus.equals("error")) {
            rlError.setVisibility(View.VISIBLE);
            lvList.setVisibility(View.GONE);
        }
        else {
            mAdapter.notifyDataSetChanged();
            lvList.invalidate();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
     * while loading.
     */
    public void enableLoading() {
        ibRefresh.setVisibility(View.INVISIBLE);
    }

    public void disableLoading() {
        ibRefresh.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

        // pos indexes the adapter's data, which only a response that parsed whole replaces.
        Intent i = new Intent(this, ActPlace.class);
        i.putExtra("place_id", mAdapter.getItem(pos).get("place_id"));
        startActivity(i);
    }

    class DownloadFile extends ApiBackend {

        public DownloadFile() {
            super(ActPlaces.this.getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void insertData(JSONObject json) {

            try {

                // A fresh list per response, so a failed parse never alters the list the adapter
                // currently holds.
                items = new ArrayList<HashMap<String, String>>();

                // A null or missing body counts as an error; an empty array counts as success and
                // yields an empty list.
                if (!json.isNull("body")) {
                    JSONArray jsonBody = json.getJSONArray("body");

                    // Each field is read with getString, which throws JSONException for a missing
                    // key, so one incomplete item sends control to the catch and marks the whole
                    // response as an error.
                    for (int i = 0; i < jsonBody.length(); i++) {

                        JSONObject jsonItem = jsonBody.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("place_id", jsonItem.getString("place_id"));
                        map.put("place_name", jsonItem.getString("place_name"));
                        map.put("place_city", jsonItem.getString("place_city"));
                        map.put("place_count", jsonItem.getString("place_count"));
                        map.put("place_countNow", jsonItem.getString("place_countNow"));
                        map.put("distance", jsonItem.getString("distance"));
                        map.put("pic", jsonItem.getString("pic"));

                        items.add(map);
                    }

                    isError = false;

                } else {
                    Log.v(LOG_TAG, "body is null");
                    isError = true;
                }

            } catch (Exception e) {
                isError = true;
                Log.e(LOG_TAG + " / " + "DownloadFile", "Exception");
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a list that parsed whole reaches the adapter, here on the UI thread; after an
            // error the adapter keeps its previous data.
            if (!isError) mAdapter.setData(items);

            // When checkResponse rejects the response, the hosting tab activity is finished.
            if (!checkResponse(ActPlaces.this))
                getParent().finish();

            if (isError) {
                sStatus = "error";
            }
            else {
                sStatus = "ok";
            }

            refreshView();
            disableLoading();
        }
    }

    @Override
    public void onClick(View v) {

        // enable
        if(v.getId() == R.id.geo_enable) {

            // Opens the system location settings; on return, onResume runs again and re-evaluates
            // the panels.
            Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(i, 0);

        }
        else if(v.getId() == R.id.header_msg) {
            // The header is a shortcut to the messages tab of the hosting ActMain.
            ActMain.mTabHost.setCurrentTab(AppData.TAB_MSGS);
        }
        else if(v.getId() == R.id.bMap) {

            Intent i = new Intent(this, ActPlacesMap.class);
            // The map screen fetches from the endpoint named by this extra; no lat, lng or zoom
            // extras are given, so it uses its own default or stored position.
            i.putExtra("uri", "placesmap");
            startActivity(i);

        }

        // accept
        else if(v.getId() == R.id.geo_accept) {

            // Consent is stored first so later resumes skip the consent panel; then the host runs
            // its geo check and the first fetch starts right away.
            HSettings.putBoolean("geo", true);
            ((ActMain)getParent()).geoCheck();
            sStatus = "load";
            enableLoading();
            startDownload();

        }
        else if (v.getId() == R.id.refresh) {
            // A manual refresh fetches again whatever the current status.
            sStatus = "load";
            enableLoading();
            startDownload();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start and stop of this screen are reported through App's analytics hook.
        App.gaReportActivity(this, "start");
    }

    @Override
    public void onStop() {
        super.onStop();

        App.gaReportActivity(this, "stop");
    }
}

/*
 * Shows the user's list of message conversations, downloaded from the "messages" API call with the
 * stored auth token. A status string (empty, load, error, ok) decides on each resume whether to
 * download again, keep showing the loading state, or show the error panel. The static bReload flag
 * forces a fresh download on the next resume. While the screen is visible, a broadcast for a new
 * message triggers a reload. Tapping a row opens ActMsg for that row's user name.
 */
package pl.selrafen;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActMessages extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final static String LOG_TAG = "ActMessages";

    /**
     * Holds one of "empty" (nothing loaded or offline), "load" (download running), "error" or
     * "ok". onResume and refreshView choose what to show from it.
     */
    protected String sStatus;
    /**
     * Static, so code outside this activity can request a reload; onResume clears it after
     * starting the download.
     */
    public static boolean bReload = false;

    protected ImageButton ibRefresh;
    protected TextView tvHeadMsg;
    protected ListView lvList;
    protected RelativeLayout rlError;
    protected ArrayList<HashMap<String, String>> items;

    protected AdpMessages mAdapter;

    private ImageView ivExtra;

    private RcvNewMsg broadcastNewMsgReceiver;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);

        sStatus = "empty";
        items = new ArrayList<HashMap<String, String>>();

        ibRefresh = (ImageButton) findViewById(R.id.refresh);
        tvHeadMsg = (TextView) findViewById(R.id.header_msg);
        lvList = (ListView) findViewById(R.id.list);
        rlError = (RelativeLayout) findViewById(R.id.error);

        ibRefresh.setOnClickListener(this);

        // The adapter starts with the empty list; later results reach it through setData, not
        // through this field.
        mAdapter = new AdpMessages(this, items);
        lvList.setAdapter(mAdapter);
        lvList.setOnItemClickListener(this);

        ivExtra = (ImageView) findViewById(R.id.ivExtra);

        // The receiver is built once here but registered only from onResume to onPause, so
        // new-message broadcasts trigger a reload only while this screen is in front.
        broadcastNewMsgReceiver = new RcvNewMsg(tvHeadMsg);
        broadcastNewMsgReceiver.setIncomingMsgListener(new RcvNewMsg.OnIncomingMsgListener() {
            public void onIncomingMsgListener() {
                enableLoading();
                startDownload();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v(LOG_TAG, "onResume stauts: " + sStatus);

        ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);

        tvHeadMsg.setText(AppData.sCountMsg);

        // A download starts only while nothing has loaded ("empty") or when bReload is set. For
        // "load" the existing download is left running and only the loading state is shown again.
        if (sStatus.equals("empty") || bReload) {
            sStatus = "load";

            rlError.setVisibility(View.GONE);
            lvList.setVisibility(View.VISIBLE);

            enableLoading();
            startDownload();
            bReload = false;

        } else if (sStatus.equals("load")) {
            rlError.setVisibility(View.GONE);
            lvList.setVisibility(View.VISIBLE);

            enableLoading();
        } else if (sStatus.equals("error")) {
            rlError.setVisibility(View.VISIBLE);
            lvList.setVisibility(View.GONE);

            disableLoading();
        } else {
            rlError.setVisibility(View.GONE);
            lvList.setVisibility(View.VISIBLE);
            disableLoading();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppData.broadcastActionNewMsg);

        registerReceiver(broadcastNewMsgReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Hides the shared reminder view that ActMain stores in AppData on resume.
        HPremiumReminder.hide(AppData.premiumReminder);
        unregisterReceiver(broadcastNewMsgReceiver);
        super.onPause();
    }

    public void onClick(final View v) {
        // The refresh button is hidden while loading (see enableLoading), so this handler runs
        // only when no download is shown as running.
        sStatus = "load";

        enableLoading();
        startDownload();
    }

    public void onItemClick(final AdapterView<?> l, final View v, final int pos, final long id) {
        // The "name" key holds the server's user_name field, in the row the adapter shows.
        final String user = ((HashMap<String, String>) mAdapter.getItem(pos)).get("name");

        final Intent i = new Intent(this, ActMsg.class);
        i.putExtra("user", user);
        startActivity(i);
    }

    private void startDownload() {
        Log.v(LOG_TAG, "startDownload");

        if (!Helper.isOnline(this)) {
            // When offline no request is sent and only the refresh button comes back. Nothing is
            // loading then, so the next resume tries again.
            sStatus = "empty";
            disableLoading();
        } else {
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("auth", AppData.authToken);

            // The request URL is built from the endpoint name "messages" with the auth token as
            // its only parameter.
            final String url = DownloadFile.buildUri("messages", params);

            new DownloadFile().execute(new String[] { url });
        }
    }

    /**
     * Bound to this activity instance, so its result updates this screen's list and status fields.
     */
    class DownloadFile extends ApiBackend {
        public DownloadFile() {
            super(ActMessages.this.getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void insertData(final JSONObject json) {
            try {
                // A new list is started for every response, so no rows from an earlier load carry
                // over. If any of the seven fields is missing, getString throws and the catch
                // marks the load as an error.
                items = new ArrayList<HashMap<String, String>>();

                if (!json.isNull("body")) {
                    final JSONArray jsonBody = json.getJSONArray("body");

                    for (int i = 0; i < jsonBody.length(); i++) {
                        final JSONObject jsonItem = jsonBody.getJSONObject(i);

                        // creating new HashMap
                        final HashMap<String, String> map = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        map.put("name", jsonItem.getString("user_name"));
                        map.put("text", jsonItem.getString("txt"));
                        map.put("time", jsonItem.getString("time"));
                        map.put("thumb", jsonItem.getString("pic"));
                        map.put("online", jsonItem.getString("online"));
                        map.put("count", jsonItem.getString("count"));
                        map.put("read", jsonItem.getString("read"));

                        items.add(map);
                    }
                    isError = false;
                } else {
                    Log.v(LOG_TAG, "body is null");
                    isError = true;
                }
            } catch (Exception e) {
                isError = true;
                Log.e(LOG_TAG, "Exception");
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(final String unused) {
            // The adapter gets the new rows only on success, so a failed load leaves the
            // previously shown rows in place.
            if (!isError) mAdapter.setData(items);
            // When checkResponse fails for this activity, the parent activity is finished, which
            // is the tab host when this screen runs as a tab.
            if (!checkResponse(ActMessages.this)) {
                ActMessages.this.getParent().finish();
            }

            if (isError) {
                sStatus = "error";
            } else {
                sStatus = "ok";
            }

            refreshView();

            disableLoading();
        }
    }

    /**
     * "load" and "empty" both show the list and "error" shows the error panel. Every status except
     * "error", including "ok", refreshes the adapter and redraws the list.
     */
    protected void refreshView() {
        tvHeadMsg.setText(AppData.sCountMsg);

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
        } else {
            mAdapter.notifyDataSetChanged();
            lvList.invalidate();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout while loading, so the
     * header does not shift.
     */
    public void enableLoading() {
        ibRefresh.setVisibility(View.INVISIBLE);
    }

    public void disableLoading() {
        ibRefresh.setVisibility(View.VISIBLE);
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

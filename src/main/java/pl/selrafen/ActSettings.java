/*
 * Settings tab: shows premium status and validity, a geolocation toggle, the language choice,
 * logout and the app version. sStatus moves from "empty" to "load" on the first resume, which
 * starts one "premium" request. Its DownloadFile stores AppData.premiumValid, sets sStatus to "ok"
 * or "error" and redraws through refreshView. A receiver for new-message broadcasts updates the
 * header while the screen is resumed. Logout clears the saved token and language, unregisters the
 * device from GCM and opens ActLogin. A language pick sets the locale and restarts at ActLogin.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.Log;

import org.json.JSONObject;

public class ActSettings extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = "ActSettings";
	protected TextView tvText;
	/**
	 * Holds one of "empty", "load", "ok" or "error"; only "empty" triggers a fetch.
	 */
	protected String sStatus;
	protected CheckBox cGeo;
	protected TextView tvHeadMsg, tvAppName;
	protected String log;
	private BroadcastReceiver broadcastNewMsgReceiver;
	private TextView tvExtraValid, tvExtra0, tvExtra1;
	private View ivExtra;
	private Button bLogout;
	private Button bMore;
	private ImageView ivAboutMan;
	private TextView tvLangDesc;
	private RelativeLayout rlLang;
	private AlertDialog dLang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		tvHeadMsg = (TextView) findViewById(R.id.header_msg);
		tvHeadMsg.setOnClickListener(this);
		
		// The receiver gets the header view so it can update it when a new-message broadcast
		// arrives.
		broadcastNewMsgReceiver = new RcvNewMsg(tvHeadMsg);

		bLogout = (Button) findViewById(R.id.logout);
		bLogout.setOnClickListener(this);
		
		RelativeLayout rlPremium = (RelativeLayout) findViewById(R.id.rlPremium);
		rlPremium.setOnClickListener(this);
		
        rlLang = (RelativeLayout) findViewById(R.id.rlLang);
        rlLang.setOnClickListener(this);
        ivAboutMan = (ImageView) findViewById(R.id.ivAboutMan);
        ivAboutMan.setOnClickListener(this);
        tvLangDesc = (TextView) findViewById(R.id.tvLangDesc);
        // aLang and aLangDesc are parallel arrays, and the current language's index in one picks
        // its description in the other.
        tvLangDesc.setText(AppData.aLangDesc[HCommon.getIndex(AppData.aLang, AppData.currentLang)]);

		ivExtra = (ImageView) findViewById(R.id.ivExtra);
		tvExtra0 = (TextView) findViewById(R.id.tvExtra0);
		tvExtra1 = (TextView) findViewById(R.id.tvExtra1);
		tvExtraValid = (TextView) findViewById(R.id.tvExtraValid);
		bMore = (Button) findViewById(R.id.bMore);

		sStatus = "empty";
		
		cGeo = (CheckBox) findViewById(R.id.geo_checkbox);
		cGeo.setOnClickListener(this);

		// Only sets the box to checked here; onResume later sets both states from the stored
		// setting.
		if (HSettings.getBoolean("geo", false))
			cGeo.setChecked(true);
		
        tvAppName = (TextView) findViewById(R.id.app_version);
        tvAppName.setText("selrafen " + App.APP_VERSION);
	}

	@Override
	public void onResume() {
		Log.v(LOG_TAG, "onResume");
		super.onResume();

		ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);
		
		tvHeadMsg.setText(AppData.sCountMsg);
		
		if (HSettings.getBoolean("geo", false))
			cGeo.setChecked(true);
		else
			cGeo.setChecked(false);

		// The fetch runs once per activity instance; later resumes, including after an "error"
		// result, only redraw.
		if (sStatus.equals("empty")) {
			sStatus = "load";
			startDownload();
		}
		// This draws immediately with whatever premiumValid already holds; the fetch result
		// redraws again later.
		refreshView();

        // receiver powiadomień o nowych wiadomościach
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppData.broadcastActionNewMsg);
        // This registration is paired with the unregister in onPause; unregisterReceiver throws if
        // the receiver isn't registered, so the two must stay balanced.
        registerReceiver(broadcastNewMsgReceiver, filter);

	}

	@Override
	protected void onPause() {
		super.onPause();
        unregisterReceiver(broadcastNewMsgReceiver);
	}

	private void startDownload() {
		Log.v(LOG_TAG, "startDownload");
		
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("auth", AppData.authToken);
        final String url = DownloadFile.buildUri("premium", params);
		DownloadFile xml = new DownloadFile();
		xml.execute(url);
	}

	class DownloadFile extends ApiBackend {

        public DownloadFile() {
        	super(getApplicationContext());
        }
        
        @Override
		protected void insertData(JSONObject json) {
			try {
				if(!json.isNull("body")) {
					JSONObject o = json.getJSONObject("body");
					// A missing "time" keeps the previous validity text and still counts as
					// success.
					if(o!=null && !o.isNull("time")) {
						AppData.premiumValid = o.getString("time");
					}
					isError = false;
				}
				else {
					Log.v(LOG_TAG, "body is null");
					isError=true;
				}
			} catch(Exception e) {
				isError=true;
				Log.e("A", e.getLocalizedMessage());
			}
		}
	    
	      @Override
	      protected void onPostExecute(String file_url) {
	        // This screen runs inside a parent activity (cast to ActMain elsewhere), so a failed
	        // response check closes the parent, not just this tab.
	        if(!checkResponse(ActSettings.this)) {
	        	ActSettings.this.getParent().finish();
	        }
	        
	        if(isError) {
	        	// The validity line then shows this error text in place of a date.
	        	AppData.premiumValid = getString(R.string.err_check_unsuccessful);
	        	sStatus = "error";
	        } else {
	        	sStatus = "ok";
	        }
	        refreshView();

 	    }
	}

	public void refreshView() {
		Log.v(LOG_TAG, "refreshView");
		// Reads AppData.isPremium without changing it; the fetch above only updates the validity
		// text.
		if(AppData.isPremium) {
			tvExtra0.setVisibility(View.GONE);
			tvExtra1.setVisibility(View.VISIBLE);
    		bMore.setText(getString(R.string.btn_premium_extend));
		} else {
			tvExtra1.setVisibility(View.GONE);
			tvExtra0.setVisibility(View.VISIBLE);
    		bMore.setText(getString(R.string.btn_premium_buy));
		}
		tvExtraValid.setText(getString(R.string.label_valid) + ":  " + AppData.premiumValid);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.logout) {

			AppData.isLogged = false;
			AppData.authToken = "";
			SharedPreferences settings = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("authToken", AppData.authToken);
			// The saved language is cleared along with the token.
			editor.putString("lang", "");
			editor.commit();
			// GCM, wyrejestruj device
			GCMRegistrar.unregister(this);
			
			Intent i = new Intent(ActSettings.this, ActLogin.class);
			// NO_HISTORY keeps ActLogin off the back stack once the user leaves it.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			finish();

		} else if (v.getId() == R.id.header_msg) {
			// przejdz do tabu wiadomości
			ActMain.mTabHost.setCurrentTab(AppData.TAB_MSGS);
			return;
		} else if (v.getId() == R.id.geo_checkbox) {
			// Both branches store the new value before calling the parent's geoCheck, so it sees
			// the updated setting.
			if (((CheckBox) v).isChecked()) {
				HSettings.putBoolean("geo", true);
				((ActMain)getParent()).geoCheck();
			} else {
				HSettings.putBoolean("geo", false);	
				((ActMain)getParent()).geoCheck();
			}
		} else if(v.getId() == R.id.rlPremium) {
			Intent i = new Intent(ActSettings.this, ActPremium.class);
			startActivity(i);
		} else if(v==rlLang) {
            dLang = new AlertDialog.Builder(this)
        		.setTitle(getString(R.string.head_select_language))
        		.setSingleChoiceItems(AppData.aLangDesc, 
        							HCommon.getIndex(AppData.aLang, AppData.currentLang), 
        							new DialogInterface.OnClickListener() {
			        					// which indexes both aLangDesc and aLang, relying on the
			        					// two arrays being parallel.
			        					public void onClick(DialogInterface dialog, int which) {
			        						tvLangDesc.setText(AppData.aLangDesc[which]);
			        						dLang.dismiss();
		        							// The image memory cache is emptied before the locale
		        							// changes.
		        							HLoadImage.cleanMemoryCache();
			        						HCommon.setLocale(ActSettings.this, AppData.aLang[which]);
			        				    	Intent intent = new Intent(ActSettings.this, ActLogin.class);
			        				    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        				    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        				        intent.putExtra("disableInterstitial", true);
			        				        intent.putExtra("disableDelay", true);
			        				        intent.putExtra("disableSplash", true);
			        				    	// Finishes this screen and runs the default back
			        				    	// action before starting ActLogin, which, with
			        				    	// CLEAR_TOP and SINGLE_TOP, brings back an existing
			        				    	// login instance.
			        				    	ActSettings.this.finish();
			        				    	ActSettings.super.onBackPressed();
			        				    	ActSettings.this.startActivity(intent);
        			        				}
        			        			}
        		).show();
		} else if(v==ivAboutMan) {
			// The about image forwards each tap to Log.processDebugClicks.
			Log.processDebugClicks(this);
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

}

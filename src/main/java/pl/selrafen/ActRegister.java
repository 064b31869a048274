/*
 * Handles new-account registration: opening the screen logs the user out by clearing AppData's
 * login flag and the saved authToken preference. Submit requires username, email and password of
 * at least two characters each, passes them as parameters of a "register" URI and runs
 * RegisterBackend. On success the returned auth token is saved to AppData and the preferences, and
 * the user is sent to ActLogin; on failure an alert shows the server's errormsg or a default
 * message. Back also returns to ActLogin, and the terms row opens a web page.
 */
package pl.selrafen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import net.zalsarix.util.Log;

import org.json.JSONObject;

public class ActRegister extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = "ActRegister";

	private Button bRegister;
	private TextView tvTerms;
	private RelativeLayout rlTerms;

	private EditText etUsername;
	private EditText etEmail;
	private EditText etPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

        bRegister = (Button) findViewById(R.id.submit);
        bRegister.setOnClickListener(this);

    	etUsername = (EditText) findViewById(R.id.username);
    	etEmail = (EditText) findViewById(R.id.login);
    	etPass = (EditText) findViewById(R.id.pass);

    	rlTerms = (RelativeLayout) findViewById(R.id.rlTerms);
    	rlTerms.setOnClickListener(this);
    	tvTerms = (TextView) findViewById(R.id.tvTerms);
    	// The terms resource contains HTML markup, which is rendered as styled text.
    	tvTerms.setText(Html.fromHtml(getString(R.string.txt_register_terms)));
    	
        // wyczyść zalogowanego usera 
        AppData.isLogged = false;
        // Persisting the empty token overwrites any previously saved one.
        AppData.authToken = "";
        SharedPreferences settings = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("authToken", AppData.authToken);
		editor.commit();

	}

	class RegisterBackend extends ApiBackend {

        public RegisterBackend() {
        	super(getApplicationContext());
        }

        @Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void insertData(JSONObject json) {
			try {
				// If "body" is absent, nothing is stored and isError is left unchanged.
				if(!json.isNull("body")) {
					JSONObject o = json.getJSONObject("body");
					// getString throws if "auth" is missing, which is caught below and turns the
					// result into an error.
					AppData.authToken = o.getString("auth");
					SharedPreferences settings = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("authToken", AppData.authToken);
					editor.commit();				
				}
			}
			catch(Exception e) {
				Log.v(LOG_TAG, "RegisterBackend, insertData error");
				isError = true;
			}
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			// errormsg comes from the backend base class; when it is null, a generic registration
			// error text is shown.
			if(isError) {
				HCommon.alert(ActRegister.this, getString(R.string.err_error),
	        			(errormsg==null?getString(R.string.err_register):errormsg) );
			}
			else {
				// idź do logowania
				Intent i = new Intent(ActRegister.this, ActLogin.class);
        		// CLEAR_TOP plus SINGLE_TOP reuses an existing ActLogin and drops any activities
        		// above it instead of stacking a new login screen.
        		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		i.putExtra("disableInterstitial", true);
	        	startActivity(i);
	        	ActRegister.this.finish();
			}
	    }
		
	}

	@Override
	public void onClick(View v) {
		if(v==bRegister) {
			String sUsername = etUsername.getText().toString();
			String sEmail = etEmail.getText().toString();
			String sPass = etPass.getText().toString();
			
			// Each field needs at least two characters; empty or one-character input shows the
			// missing-data alert. Nothing is trimmed or checked for format.
			if(sUsername.length()>1 && sEmail.length()>1 && sPass.length()>1) {
				// registerBackend
		        HashMap<String, String> params = new HashMap<String, String>();
		        params.put("user_name", sUsername);
		        params.put("user_email", sEmail);
		        params.put("pass", sPass);
		        String url = ApiBackend.buildUri("register", params);
		        new RegisterBackend().execute(url);
			} else {
				HCommon.alert(ActRegister.this, getString(R.string.err_error),
	        			getString(R.string.err_not_all_data));
			}
		} else if(v==rlTerms) {
			Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.app.example/info/regulamin"));
	        startActivity(browserIntent);
		}
	}

    @Override
    public void onBackPressed() {
    	// super is not called, so back always goes to the login screen with splash and delay
    	// disabled rather than to whatever lies below.
    	Intent i = new Intent(ActRegister.this, ActLogin.class);
    	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("disableDelay", true);
        i.putExtra("disableSplash", true);
    	this.startActivity(i);
    	finish();
    }

	@Override
	public void onStart() {
	  super.onStart();
	  // Reports start and stop of this screen to App.
	  App.gaReportActivity(this, "start");
	}

	@Override
	public void onStop() {
	  super.onStop();
	  App.gaReportActivity(this, "stop");
	}

}

/*
 * Lets a user whose account is not yet active enter an activation code, or give up and go back to
 * login. A submit with at least four characters sends the code, stored email and auth token to the
 * "activate" call through ActivationBackend. On success insertData stores the returned token in
 * AppData and the preferences, and onPostExecute opens ActEdit. Cancel clears the token in both
 * places and reopens ActLogin.
 */
package pl.selrafen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import net.zalsarix.util.Log;

import org.json.JSONObject;

public class ActInactive extends Activity implements View.OnClickListener
{
	private static final String LOG_TAG = "ActInactive";

	// GUI
	private Button bSubmit;
	/**
	 * Typed as a plain View because onClick only compares it by identity.
	 */
	private View bCancel;
	private EditText etCode;
	
	// called on activity creation, this is where you should do all of your normal setup
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		Log.v(LOG_TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inactive);
		
		// gui
        bSubmit = (Button) findViewById(R.id.submit);
        bSubmit.setOnClickListener(this);
        bCancel = (Button) findViewById(R.id.bCancel);
        bCancel.setOnClickListener(this);

        etCode = (EditText) findViewById(R.id.etCode);

	}

	@Override
	public void onClick(View v)
	{
		if (v == bCancel)
		{
			// Clearing the token in memory and in preferences stops ActLogin.onResume from finding
			// a stored token and logging in again on its own.
			AppData.isLogged = false;
			AppData.authToken = "";

			// set authToken to settings
			SharedPreferences settings = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("authToken", AppData.authToken);
			editor.commit();

			Intent i = new Intent(this, ActLogin.class);
			// SINGLE_TOP with CLEAR_TOP reuses an ActLogin already in the task, handing this
			// intent to its onNewIntent and dropping activities above it; the extras skip its
			// splash, delay and interstitial.
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("disableInterstitial", true);
			i.putExtra("disableDelay", true);
			i.putExtra("disableSplash", true);
			startActivity(i);
			finish();
		}
		else if (v == bSubmit)
        {
			String sCode = etCode.getText().toString();
			
            // send code
            if (sCode.length() > 3)
            {
    			// Codes need at least four characters; e.g. "abc" gets the too-short alert and
    			// nothing is sent.
    			HashMap<String, String> postParams = new HashMap<String, String>();
    			postParams.put("user_email", AppData.userEmail);
    			postParams.put("code", sCode);
    			postParams.put("auth", AppData.authToken);
    			String url = ApiBackend.buildUri("activate", postParams);

    			ActivationBackend activation = new ActivationBackend();
    			activation.execute(url);
            }
            else
                HCommon.alert(this, getResources().getString(R.string.err_error), getResources().getString(R.string.err_code_too_short));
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
	 * Activation
	 */
	class ActivationBackend extends ApiBackend
	{
		public ActivationBackend()
		{
			super(ActInactive.this.getApplicationContext());
		}
		
		protected void onPreExecute()
		{
	        super.onPreExecute();
		}
		
		protected void insertData(JSONObject json)
		{
			try
			{
				// A present body counts as success and its "auth" replaces the session token; with
				// a null body nothing changes here and isError keeps whatever the base class set.
				if (json.isNull("body") == false)
				{
					JSONObject body = json.getJSONObject("body");

					// save authToken to AppData for the current session
					AppData.authToken = body.getString("auth");
					
					// save authToken to settings
					SharedPreferences settings = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("authToken", AppData.authToken);
					editor.commit();
					
					// finally - is logged
					AppData.isLogged = true;
				}
			}
			catch (Exception ex)
			{
				Log.v(LOG_TAG, "ActivationBackend, insertData error");
				isError = true;
			}
		}
		
		protected void onPostExecute(String sRespones)
		{
			if (isError)
			{
				// Shows the server's errormsg when one came back, otherwise the generic activation
				// error.
				HCommon.alert(ActInactive.this, getResources().getString(R.string.err_error), (errormsg == null) ? getResources().getString(R.string.err_activation) : errormsg );
			}
			else
			{
				// The same flag pair clears the stack down to an ActEdit that is already open
				// instead of stacking a new one.
				Intent i = new Intent(ActInactive.this, ActEdit.class);
				i.putExtra("short", true);
				i.putExtra("startMain", true);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}
	};

}

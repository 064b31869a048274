package pl.selrafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Locale;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Application Start Here
 */
public class ActLogin extends Activity implements View.OnClickListener
{
	private static final String LOG_TAG = "ActLogin";
	
	// private data
	private EditText etLogin;
	private EditText etPass;
	private Button btSubmit;
	private Button btRegister;
	private ImageView ivGuys;
	private LinearLayout llInputs;
	private RelativeLayout rlButtons;
	
	private boolean listsDone = false;	// set once the lists request has succeeded
	private boolean disableDelay = false;	// to disable delay designed for splashscreen show
	private boolean disableSplash = false;
	private boolean disableInterstitial = false;	// handed on to ActMain
	
	private Intent autorunIntent = null;
	
    private Dialog mSplashDialog;
    

    // called on activity creation, this is where you should do all of your normal setup
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v(LOG_TAG, "onCreate, BOOT APP");
        
		super.onCreate(null);

	    // init locale
    	initLocale();
	    
        // Check versionName
        try
        {
        	AppData.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        	// reset the listsHash
			AppData.listsHash = "";
        }
        catch (Exception e)
        {
        }
        
        setContentView(R.layout.login);
        
        // form inputs
        etLogin = (EditText) findViewById(R.id.login);
        etPass = (EditText) findViewById(R.id.pass);
        
        // buttons
        btSubmit = (Button) findViewById(R.id.submit);
        btRegister = (Button) findViewById(R.id.register);
        btSubmit.setOnClickListener(this);
        btRegister.setOnClickListener(this);
        
        ivGuys = (ImageView) findViewById(R.id.ivGuys);
        llInputs = (LinearLayout) findViewById(R.id.inputs);
        rlButtons = (RelativeLayout) findViewById(R.id.buttons);
        
        // hide form, show only splash screen while processes intent, preferences, autologin
        hideForm();
        
        // process incoming intent
        processIntent(getIntent());
        
        // show splash right after intent parsing
        if (disableSplash == false) showSplashScreen();
        
        // update global user agent
        AppData.agent = new WebView(this).getSettings().getUserAgentString();
        
        // actualize publisher id
		SharedPreferences data = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
		if (AppData.adPublisher.equals(""))
		{
			if(data.contains("adPublisher")) 
			   AppData.adPublisher = data.getString("adPublisher", ""); 
			if (AppData.adPublisher.equals(""))
				AppData.adPublisher = "YOUR_AD_PUBLISHER_ID";
		}
		
        // get premium status
        if(data.contains("isPremium")) 
			AppData.isPremium = data.getBoolean("isPremium", false);
		Log.v(LOG_TAG, "isPremium: " + ((AppData.isPremium) ? "1" : "0") );
        
        // init lazy list image loader
        HLoadImage.init(getApplicationContext());
	}
    
    /*
     * Proceed locale setting
     */
    private boolean initLocale()
    {
    	Log.v(LOG_TAG, "initLocale");
	    // set last locale from stored settings
		SharedPreferences data = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
		String settingsLang = data.getString("lang", "");
		Log.v(LOG_TAG, "settings lang: " + ((settingsLang.equals("")) ? "not set" : settingsLang) );
		// device locale
		String deviceLang = Locale.getDefault().getLanguage();
		Log.v(LOG_TAG, "device lang: " + deviceLang);

		// no stored lang: use device lang if supported, else English
		if (settingsLang.equals(""))
		{
	    	if (HCommon.getIndex(AppData.aLang, deviceLang) > -1)
	    		settingsLang = deviceLang;
	    	else
	    		settingsLang = AppData.defaultLang;
		}
		
		// if not in sync with device, set locale and force it immediately
		boolean eq = false;
		if (settingsLang.equals(deviceLang) == false)
		{
			HCommon.setLocale(this, settingsLang, true);
			eq = false;
		}
		else
		{
			// otherwise set locale without forcing
			HCommon.setLocale(this, settingsLang, false);
			eq = true;
		}
    	
    	return eq;
    }
    
	// called when the activity is relaunched with a new intent
	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.v(LOG_TAG, "onNewIntent");
		
		processIntent(intent);
		
		super.onNewIntent(intent);
	}
	
	/*
	 * Process incoming intent data
	 */
	protected void processIntent(Intent intent)
	{
		Log.v(LOG_TAG, "processIntent");
		disableDelay = intent.getBooleanExtra("disableDelay", false);
		disableSplash = intent.getBooleanExtra("disableSplash", false);
		disableInterstitial = intent.getBooleanExtra("disableInterstitial", false);

		// check which activity should be started after login
		String activity = intent.getStringExtra("activity");
		if (activity != null)
		{
			// PM
			if (activity.equals("ActMessages"))
			{
				Log.v(LOG_TAG, "autorunIntent set to: ActMessages");
				
				autorunIntent = new Intent(this, ActMain.class);
				autorunIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				autorunIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				autorunIntent.putExtra("start_tab", AppData.TAB_MSGS);
				autorunIntent.putExtra("disableInterstitial", disableInterstitial);
				// params
				String pm_new_count = intent.getStringExtra("pm_new_count");
				if (pm_new_count != null) autorunIntent.putExtra("pm_new_count", pm_new_count);
			}
			// IM
			else if (activity.equals("ActUser"))
			{
				Log.v(LOG_TAG, "autorunIntent set to: ActUser");
				
				autorunIntent = new Intent(this, ActUser.class);
				autorunIntent.putExtra("user", intent.getStringExtra("user"));
			}
		}
	}

    // called just before the activity becomes visible to the user
	@Override
	protected void onResume()
	{
		Log.v(LOG_TAG, "onResume");
		
		super.onResume();
		
		AppData.isLogged = false;		// really login first
		
        // show splash screen again if required
        if (disableSplash == false)
        {
            hideForm();
            showSplashScreen();
        }
		
		// no net
		if (Helper.isOnline(this) == false)
		{
			removeSplashScreen();
			HCommon.alert(this, getResources().getString(R.string.err_nonet_title), getResources().getString(R.string.err_nonet_msg));
			Log.v(LOG_TAG, "No net");
			
			showForm();
		}
		
		else
		{
			// check old authToken stored in app preferences
			SharedPreferences data = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
			if(data.contains("authToken")) 
			{
				String tmpAuthToken = data.getString("authToken", "");
				if (tmpAuthToken.length() > 0)
				{
					AppData.isLogged = true;
					AppData.authToken = tmpAuthToken;
					Log.v(LOG_TAG, "authToken exist");
				}
			}
			
			// if user is logged but there is no lists on onResume(), get lists
			if (AppData.isLogged && listsDone == false)
			{
				Log.v(LOG_TAG, "no lists");
				getLists();
			}
			
			// open lists possible if listsDone. It is called from Backend when data are fetched.
			else if (listsDone)
			{
				Log.v(LOG_TAG, "lists done");
				
	            removeSplashScreen();	// remove finally anyway
	            
	            // preview lists and continue
				if (AppData.isLogged) startApp();
			}
			
            // not logged
            else if (AppData.isLogged == false)
            {
                Log.v(LOG_TAG, "not logged");
                
                Handler deRefresh = new Handler();
                deRefresh.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	Log.v(LOG_TAG, "postDelayed");
                        removeSplashScreen();
                        showForm();
                    }
                }, (disableDelay == false) ? 1500 : 0);
            }
			
		}	// no net
		
	}

	
    /**
     * Removes the Dialog that displays the splash screen
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	Log.v(LOG_TAG, "onDestroy");
    	if (mSplashDialog != null) mSplashDialog.dismiss();
    }
    
    /**
     * Handles the login and register buttons
     */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.submit)
		{
			String login = etLogin.getText().toString();
			String pass = etPass.getText().toString();
			if (login == null || login.length() == 0 || pass == null || pass.length() == 0)
	            HCommon.alert(this, getResources().getString(R.string.head_login), getResources().getString(R.string.err_login_data));
			else
			{
				// hide form and show splash during login
				hideForm();
				showSplashScreen();
				
				// password hash
				String sha1Pass = Helper.sha1(pass + "YOUR_PASSWORD_SALT");
				
				// run login thread
				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("login", login);
				postParams.put("pass", sha1Pass);
				String url = LoginBackend.buildUri("login", postParams);

				LoginBackend login1 = new LoginBackend();
				login1.execute(url);
		    	
				AppData.userEmail = login;
			}
		}
		else if (v.getId() == R.id.register)
		{
			AppData.isLogged = false;
			AppData.authToken = "";
			
			// set authToken to settings
			SharedPreferences settings = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("authToken", AppData.authToken);
			editor.commit();

			Intent i = new Intent(this, ActRegister.class);
			startActivity(i);
		}
	}

    /**
     * Hide form elements at start
     */
    private void hideForm()
    {
		btRegister.setVisibility(View.GONE);
		btSubmit.setVisibility(View.GONE);
		ivGuys.setVisibility(View.GONE);
		llInputs.setVisibility(View.GONE);
		rlButtons.setVisibility(View.GONE);
    }
    
    /**
     * Show form elements after hide
     */
    private void showForm()
    {
		btRegister.setVisibility(View.VISIBLE);
		btSubmit.setVisibility(View.VISIBLE);
		ivGuys.setVisibility(View.VISIBLE);
		llInputs.setVisibility(View.VISIBLE);
		rlButtons.setVisibility(View.VISIBLE);
    }
    
	/**
	 * Shows the splash screen over the full Activity
	 */
	private void showSplashScreen()
	{
		Log.v(LOG_TAG, "showSplashScreen");
		
		if (mSplashDialog == null)
		{
			mSplashDialog = new Dialog(this, R.style.splash_screen);
			mSplashDialog.setContentView(R.layout.splash);
			mSplashDialog.setCancelable(false);
		}
		mSplashDialog.show();
    }
	
	/**
	 * Removes the Splash Screen
	 */
	private void removeSplashScreen()
	{
		Log.v(LOG_TAG, "removeSplashScreen");
		if (mSplashDialog != null) mSplashDialog.dismiss();
	}
	
    /**
     * Start App, return to call activity
     */
    private void startApp()
    {
    	Log.v(LOG_TAG, "startApp");
    	
    	// prepare calling activity
    	// from PM
    	if (autorunIntent != null)
    	{
    		Log.v(LOG_TAG, "autorunIntent mode");
    		startActivity(autorunIntent);
    		autorunIntent = null;
    		finish();
    	}
    	// from basic app button
    	else
    	{
    		Intent i = new Intent(this, ActMain.class);
    		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		i.putExtra("disableInterstitial", disableInterstitial);
    		startActivity(i);
    		finish();
    	}
    }
    
    /**
     * Start Activation for new user
     */
    private void startInactive()
    {
    	Log.v(LOG_TAG, "startInactive");
    	
		Intent i = new Intent(this, ActInactive.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
    }

    /**
     * Run getLists task
     */
    private void getLists()
    {
    	Log.v(LOG_TAG, "getLists");
    	
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("auth", AppData.authToken);
		String url = LoginBackend.buildUri("lists", postParams);
		
		ListsBackend lists = new ListsBackend();
		lists.execute(url);
    }

    /*
     * Called every time a new Activity is being brought in front of this one
     */
    @Override
    public void onStart()
    {
    	Log.v(LOG_TAG, "onStart");
        super.onStart();
        App.gaReportActivity(this, "start");
    }
    
    /*
     * Called when your activity is no longer visible to the user
     */
    @Override
    public void onStop()
    {
    	Log.v(LOG_TAG, "onStop");
        super.onStop();
        App.gaReportActivity(this, "stop");
    }


    /*
     * Lists backend
     */
	class ListsBackend extends ApiBackend
	{
		private static final String LOG_TAG = "ListsBackend";

		public ListsBackend()
		{
			super(ActLogin.this.getApplicationContext());
		}
		
		protected void insertData(JSONObject json)
		{

			Log.v(LOG_TAG, "insertData");
			
			isError = true;

			try
			{
				if (json.isNull("body") == false)
				{
					// fetch listsHash
					String listsHash = "";
					JSONObject header = json.getJSONObject("head");
					if (header.isNull("listsHash") == false)
						listsHash = header.getString("listsHash");
					
					JSONArray jsonBody = json.getJSONArray("body");
					
					// put data to array
					((App) getApplicationContext()).pages(jsonBody, listsHash);
					
					isError = false;
				}
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "ListsBackend, insertData error!");
				ex.printStackTrace();
			}
		}
		
		protected void onPostExecute(String sRespones)
		{
			Log.v(LOG_TAG, "onPostExecute");
			
			// a failed request is not done: the next resume shows the form or tries again
			listsDone = !isError;

            if (!isError)
			{
        		Handler deRefresh = new Handler();
        		deRefresh.postDelayed(new Runnable()
        		{
		        	@Override
        			public void run()
		        	{
		        		Log.v(LOG_TAG, "ListsBackend, postDelayed");
		        		
		        		removeSplashScreen();
						ActLogin.this.startApp();
		        	}
		        }, (disableDelay == false) ? 700 : 0);
			}
			else
			{
				removeSplashScreen();
				AppData.isLogged = false;
				
				if (inactive)
				{
					startInactive();
				}
				else
				{
					showForm();
					HCommon.alert(ActLogin.this, getResources().getString(R.string.head_login), (errormsg == null) ? getResources().getString(R.string.err_authorize) + "\n" + getResources().getString(R.string.err_receive_data) : errormsg);
				}
			}
		}
	}
	
    /*
     * Login backend
     */
    class LoginBackend extends ApiBackend
    {
		public LoginBackend()
		{
			super(ActLogin.this.getApplicationContext());
		}

		protected void onPreExecute()
		{
	        super.onPreExecute();
		}
		
		protected void insertData(JSONObject json)
		{
			AppData.isLogged = false;
			
			try
			{
				if (json.isNull("body") == false)
				{
					JSONObject body = json.getJSONObject("body");

					// save authToken to AppData for the current session
					AppData.authToken = body.getString("auth");
					AppData.isLogged = true;
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "LoginBackend, insertData error");
			}
		}
		
		protected void onPostExecute(String sRespones)
		{
			removeSplashScreen();
			
			// user is logged
			if (AppData.isLogged)
			{
				// save authToken to settings
				SharedPreferences settings = getSharedPreferences(AppData.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("authToken", AppData.authToken);
				editor.commit();
				
				startApp();
			}
			// something wrong happens
			else
			{
				if (isError)
				{
					if (inactive)
					{
						startInactive();
					}
					else
					{
						HCommon.alert(ActLogin.this, getResources().getString(R.string.head_login), (errormsg == null) ? getResources().getString(R.string.err_login) + "\n" + getResources().getString(R.string.err_receive_data) : errormsg);
						showForm();
					}
					
				}
				else
				{
					HCommon.alert(ActLogin.this, getResources().getString(R.string.head_login), (errormsg == null) ? getResources().getString(R.string.err_login_msg) : errormsg);
					showForm();
				}
			}
		}
	}

}

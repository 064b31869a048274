/*
 * Application subclass that sets up process-wide state when it is created: environment (dev for
 * debuggable builds) and logging flag, default preferences, OS label, version info, analytics
 * tracker, location helper and a start counter. The static getters give code without a context the
 * application context and settings; both are null until onCreate has run. It also holds aPage, the
 * pager page list that pages() rebuilds from server lists, with a fixed search page first and an
 * info page last.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HLocation;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.Log;
import net.zalsarix.util.SignedCertificates;

import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Application {
	/**
	 * Compile-time switch: when false, both analytics helpers do nothing.
	 */
	private static final boolean GA_ENABLED = true;
	private static final String TAG = "App";

	public static String OS;
	public static String ENV = "dev";
	public static boolean LOG_ENABLED = true;
	public static String APP_VERSION = "1";
	public static int APP_VERSION_INT = 1;
	
	private static Context context;
	private static SharedPreferences settings;
	private static Tracker gaTracker = null;
	private static GoogleAnalytics gaAnalytics = null;
	
	public static Context getAppContext() {
		return App.context;
	}
	
	public static SharedPreferences getSettings() {
		return App.settings;
	}
	
	/**
	 * Does nothing until onCreate has created the tracker, or when name is null.
	 */
	public static void gaSendScreen(String name) {
		if (GA_ENABLED && gaTracker != null && name != null) {
			gaTracker.setScreenName(name);
			gaTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}
	
	/**
	 * Any state other than "stop" is reported as an activity start.
	 */
	public static void gaReportActivity(Activity act, String state) {
		if (GA_ENABLED && gaAnalytics != null && act != null && state != null)
			if (state.equals("stop")) {
				gaAnalytics.reportActivityStop(act);
			} else {
				gaAnalytics.reportActivityStart(act);
			}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		App.context = getApplicationContext();
		// Debuggable builds count as dev, and logging follows that choice.
		ENV = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? "dev" : "prod";
		LOG_ENABLED = ENV.equals("dev");
		Log.v(TAG, "ENV: " + ENV);
		settings = PreferenceManager.getDefaultSharedPreferences(App.context);
		
		// Devices whose manufacturer is exactly "Amazon" are labelled "amazon"; all others are
		// labelled "android".
		OS = android.os.Build.MANUFACTURER.equals("Amazon") ? "amazon" : "android";
		Log.v(TAG, "Manufacturer: " + android.os.Build.MANUFACTURER + ", OS: " + OS);
		
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), 0);
			APP_VERSION = pi.versionName;
			APP_VERSION_INT = pi.versionCode;
			Log.v(TAG, "App version: " + APP_VERSION + ", int: " + APP_VERSION_INT);
			
			// Signing certificate fingerprints are logged only in dev.
			if (LOG_ENABLED) {
				Log.v(TAG, "Signature MD5: " + SignedCertificates.getCertificate(this, "MD5"));
				Log.v(TAG, "Signature SHA1: " + SignedCertificates.getCertificate(this, "SHA1"));
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Version: NameNotFoundException");
		}
		
		if (GA_ENABLED) {
			gaAnalytics = GoogleAnalytics.getInstance(this);
			if (ENV.equals("dev")) {
				// In dev, dry run keeps hits from being sent, while verbose logging still shows
				// them.
				gaAnalytics.setDryRun(true);
				gaAnalytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			}
			gaTracker = gaAnalytics.newTracker(R.xml.analytics);
		}
		
		HLocation.init(context);
		// Persisted counter; the first start stores 1.
		HSettings.putInt("AppStartCount", HSettings.getInt("AppStartCount", 0) + 1);
	}

	@Override
    public void onLowMemory() {
		Log.v(TAG, "onLowMemory");
        super.onLowMemory();
        // Frees the image loader's memory cache when the system runs low on memory.
        HLoadImage.cleanMemoryCache();
    }
	
	public ArrayList<HashMap<String, String>> aPage = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Example: with server lists A and B, aPage becomes [search, A, B, info], and null lists give
	 * [search, info]; each entry holds title, key and radar. It builds a new list rather than
	 * clearing the old one, so anyone holding the old reference keeps the old pages. An entry
	 * missing a field throws, which leaves aPage partly built and listsHash unchanged.
	 */
	public void pages(JSONArray lists, String hash) throws Exception {
		Log.v(TAG, "pages");
		aPage = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", getString(R.string.label_search_pivot));
		map.put("key", "search");
		map.put("radar", "0");
		aPage.add(map);
		
		if (lists != null)
			for (int i = 0; i < lists.length(); i++) {
				JSONObject json_data = lists.getJSONObject(i);
				map = new HashMap<String, String>();
				map.put("title", json_data.getString("title"));
				map.put("key", json_data.getString("key"));
				map.put("radar",	json_data.getString("radar"));
				aPage.add(map);
			}

		map = new HashMap<String, String>();
		map.put("title", getString(R.string.label_search_profiles));
		map.put("key", "info");
		map.put("radar", "0");
		aPage.add(map);

		// The hash is stored only after every entry parsed, and then usersHandler, if set, gets an
		// empty message 0.
		AppData.listsHash = hash;
		
		if (AppData.usersHandler != null)
			AppData.usersHandler.sendEmptyMessage(0);
	}
}

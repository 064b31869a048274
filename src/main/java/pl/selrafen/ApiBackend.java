/*
 * Background task that fetches a request URL, usually built by buildUri, and parses the JSON
 * reply. It applies the shared "head" fields to AppData and preferences, then passes the whole
 * object to insertData, which subclasses override. Failures do not throw: they set isError,
 * isLogged, inactive and errormsg. checkResponse reads those flags afterwards, and when the login
 * is lost it clears the token and opens the login screen. Subclasses can override request to
 * change how the reply is obtained. doInBackground always returns null, so results reach callers
 * only through these fields and insertData.
 */
package pl.selrafen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zalsarix.util.HLocation;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class ApiBackend extends AsyncTask<String, String, String> {
	private static final String LOG_TAG = "ApiBackend";

	protected static boolean isDialog = false;
	
	protected boolean isError = false;
	/**
	 * Starts true and becomes false only when the server reports ERROR_NOT_LOGGED or
	 * ERROR_AUTH_INACTIVE.
	 */
	protected boolean isLogged = true;
	protected boolean inactive = false;
	protected String errormsg = null;
	protected Context ctx;
	
	public ApiBackend(Context context) {
		ctx = context;
	}
	
	@Override
	protected String doInBackground(String... params) {
		Log.v(LOG_TAG, "doInBackground");
		
		// params[0] is the full request URL; a failed fetch yields null.
		String response = request(params[0]);
		
		if (response != null && response.length() > 0) {
			try {
				JSONObject json = new JSONObject(response);
				// A missing or non-object head throws JSONException, which the catch below turns
				// into isError.
				JSONObject head = json.getJSONObject("head");
				
				if (head != null){
					if (head.getString("status").equals("ok")) {
						Log.v(LOG_TAG, "status: OK");
						// One editor serves all blocks below, and each block commits only when its
						// value changed.
						SharedPreferences settings = ctx.getSharedPreferences(AppData.PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						String s;
						
						if (!head.isNull("pm_new_count")) {
							s = head.getString("pm_new_count");
							// Compared as strings; any change in the unread count flags
							// ActMessages to reload.
							if (!s.equals(AppData.sCountMsg)) {
								ActMessages.bReload = true;
								AppData.sCountMsg = head.getString("pm_new_count");
							}
						}
						
						// ctx must be the App instance; a failed cast or a bad list entry is
						// caught below as an error.
						if (!head.isNull("lists")) {
							JSONArray jsonLists = head.getJSONArray("lists");
							((App)ctx).pages(jsonLists, head.getString("listsHash"));
						}
						
						if (!head.isNull("adPublisher")) {
							s = head.getString("adPublisher");
							if (!AppData.adPublisher.equals(s)) {
								AppData.adPublisher = s;
								Log.v(LOG_TAG, "commit SharedPreferences, adPublisher: " + AppData.adPublisher);
								editor.putString("adPublisher", AppData.adPublisher);
								editor.commit();
							}
						}
						
						if (!head.isNull("user_name")) {
							s = head.getString("user_name");
							if (s != null)
								AppData.userName = s;
						}
						
						if (!head.isNull("premium")) {
							s = head.getString("premium");
							// True only when the stored flag differs from the server's; for
							// example, isPremium true and s "0" sets it false and persists it.
							if ((AppData.isPremium && !s.equals("1")) || (!AppData.isPremium && s.equals("1"))) {
								AppData.isPremium = (s.equals("1"));
								editor.putBoolean("isPremium", AppData.isPremium);
								Log.v(LOG_TAG, "commit SharedPreferences, Premium set to: " + s);
								editor.commit();
							}
						}
						// Subclass data is inserted only for an "ok" status, after the shared
						// fields are applied.
						insertData(json);
						
					} else {
						Log.e(LOG_TAG, "ERROR: " + response);
						isError = true;
						String error = head.getString("error");
						// Both codes clear isLogged, the second also marks the account inactive,
						// and other codes set only isError.
						if (error.equals("ERROR_NOT_LOGGED")) {
							isLogged = false;
						} else if (error.equals("ERROR_AUTH_INACTIVE")) {
							inactive = true; 
							isLogged = false;
						}
					}
					
					// Read for both ok and error replies, so callers can show a server message in
					// either case.
					if (!head.isNull("errormsg"))
						errormsg = head.getString("errormsg");
					
				} else {
					isError = true;
					Log.e(LOG_TAG, "ERROR, head is null: " + response);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception!");
				e.printStackTrace();
				isError = true;
			}
		} else {
			isError = true;
		}
		
		return null;
	}
	
	protected void insertData(JSONObject json) {}
	
	protected String request(String params) {
		return getFileContent(params);
	}
	
	/**
	 * Returns false whenever the server said the user is not logged in. Only the first such reply,
	 * while AppData.isLogged is still true, clears and persists the token and starts ActLogin
	 * without history. In every other case, even with isError set, it returns true.
	 */
	protected boolean checkResponse(Context ctx) {
		if (!isLogged) {
			if (AppData.isLogged) {
				AppData.isLogged = false;
				AppData.authToken = "";
				SharedPreferences settings = ctx.getSharedPreferences(AppData.PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("authToken", AppData.authToken);
				editor.commit();
				Intent i = new Intent(ctx, ActLogin.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				ctx.startActivity(i);
			}
			
			return false;
		}
		
		if (isError) {
		}
		return true;
	}
	
	/**
	 * Uses 5-second connect and read timeouts and joins lines with no separators, since readLine
	 * drops line endings. Any exception returns null, which doInBackground treats as an error.
	 */
	protected String getFileContent(String FILE_URL) {
		HttpURLConnection urlConnection = null;
		try {
			StringBuilder sb = new StringBuilder();
			URL url = new URL(FILE_URL);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8192);
			
			String line = "";
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			
			String result = sb.toString();
			in.close();
			urlConnection.disconnect();
			
			return result;
		} catch (SocketTimeoutException e) {
			Log.e(LOG_TAG, "Socket timeout while retrieving file from: " + FILE_URL);
		} catch (IOException e) {
			Log.e(LOG_TAG, "I/O error while retrieving file from: " + FILE_URL);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Incorrect URL: " + FILE_URL);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error while retrieving file from: " + FILE_URL);
		} finally {
			// also after a failed read; disconnect closes the stream with the connection
			if (urlConnection != null) urlConnection.disconnect();
		}
		
		return null;
	}
	
	
	/**
	 * Values are appended without URL encoding, and extra params follow HashMap order, which is
	 * not fixed. For example, action "users" with {page=2} ends
	 * "...&action=users&listsHash=<hash>&page=2". Location fields are added only when
	 * HLocation.is() is true.
	 */
	public static String buildUri(String action, HashMap<String, String> params) {
		// The setting "apiUrl" points the app at another backend.
		String uri = HSettings.getString("apiUrl", "https://api.example/apimobile");
		uri += "?os=android";
		// String.valueOf turns a null versionName into the text "null".
		uri += "&version=" + String.valueOf(AppData.versionName);
		uri += "&lang=" + AppData.currentLang;
		uri += "&action=" + action;
		
		// listsHash stays null until App.pages stores one, so early requests send the text "null".
		uri += "&listsHash=" + AppData.listsHash;
		
		if (HLocation.is()) {
			uri += "&lat=" + HLocation.getLat();
			uri += "&lng=" + HLocation.getLng();
			uri += "&ac=" + HLocation.getAccuracy();
		}
		
		if (params != null) {
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
				uri += "&" + pairs.getKey() + "=" + pairs.getValue();
			}
		}
		
		Log.v(LOG_TAG, uri);
		return uri;
	}
}

/*
 * Sends GCM register and unregister calls through ApiBackend; the JSON each call returns is only
 * logged.
 */
package pl.selrafen;

import android.content.Context;

import net.zalsarix.util.Log;

import org.json.JSONObject;

public class GCMBackend  extends ApiBackend {
	public GCMBackend (Context ctx){
		super(ctx);
		}
	@Override
	protected void insertData(JSONObject json) {
		try {
			Log.v("GCMBackend", "insertData: " + json.toString());
			
		} catch (Exception e) {
			Log.e("GCMBackend", "exception!");
		}
	}

}

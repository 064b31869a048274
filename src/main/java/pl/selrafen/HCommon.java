/*
 * Static helpers shared by the activities. They free memory on exit, switch the app locale and can
 * save the choice, show a simple alert, offer the premium upgrade dialog, and look up a string's
 * position in an array.
 */
package pl.selrafen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.Log;

public class HCommon {
	
	private static final String LOG_TAG = "HCommon";
	
	public static void exit() {
		Log.v(LOG_TAG, "exit");
		// Clears the image memory cache before asking the VM to run finalizers and collect
		// garbage.
		HLoadImage.cleanMemoryCache();
		System.runFinalization();
		System.gc();
	}
	
	public static void setLocale(Context context, String lang){
		// The two-argument form always saves the language to preferences.
		setLocale(context, lang, true);		
	}
	
	public static void setLocale(Context context, String lang, boolean updateSettings) {
		Log.v(LOG_TAG, "setLocale: " + lang);
		Locale myLocale = new Locale(lang);
		// Locale.setDefault changes the process-wide default used for formatting. Updating the
		// application context's resources makes the new language apply beyond the calling
		// activity.
		Locale.setDefault(myLocale);
		Resources res = context.getApplicationContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
		AppData.currentLang = lang;
		
		if (updateSettings) {
			// The language is stored under "lang" in the private AppData.PREFS_NAME preferences;
			// commit writes synchronously.
			SharedPreferences settings = context.getSharedPreferences(AppData.PREFS_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("lang", lang);	    
		    editor.commit();
		}
	}

	public static void alert(Context c, String title, String message) {
		// Any exception from building or showing the dialog, for example when the context's
		// activity has finished, is logged instead of thrown.
		try {
			AlertDialog.Builder bld = new AlertDialog.Builder(c);
			bld.setMessage(message);
			if (title != null) {
				bld.setTitle(title);
			}
			// A null listener makes the OK button only dismiss the dialog.
			bld.setNeutralButton(c.getString(R.string.btn_ok), null);
			bld.create().show();
		} catch (Exception e) {
			Log.e("HCommon, alert()", "Bad alert or context is dead!");
		}
	}
	
	public static void premiumDialog(final Context c) {
		Log.v(LOG_TAG, "premiumDialog");
		new AlertDialog.Builder(c)
	    .setTitle(c.getString(R.string.head_selrafen_mobile_extra))
	    .setMessage(c.getString(R.string.msg_function_for_premium))
	    .setPositiveButton(c.getString(R.string.btn_premium_upgrade), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            Intent i = new Intent(c, ActPremium.class);
				c.startActivity(i);
	        }
	    })
	    .setNegativeButton(c.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    }).show();
	}
	
	/**
	 * Returns the index of the first element equal to value, or -1 when there is no match or when
	 * list or value is null; null elements are skipped. For example, {"en","pl","pl"} with "pl"
	 * gives 1.
	 */
	public static int getIndex(String[] list, String value) {
        int matchingIndex = -1;
        if (list != null && value != null) {
            for (int i=0; i<list.length; i++) {
                String pname = list[i];
                if (pname != null && pname.equals(value)) {
                    matchingIndex = i;
                    break;
                }
            }
        }
        return matchingIndex;
    }
	
	
	
}

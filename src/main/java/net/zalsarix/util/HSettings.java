/*
 * Thin wrappers over the shared preferences returned by App.getSettings(). Each write logs the key
 * and value, skips a null key, and saves with apply. Reads pass the key and a fallback straight
 * through.
 */
package net.zalsarix.util;

import android.content.SharedPreferences;

import pl.selrafen.App;

public class HSettings {
    private static final String TAG = "HSettings";

    public static void putString(String sName, String sValue) {
        Log.v(TAG, "putString, " + sName + ": " + sValue);
        if (null != sName) {
            SharedPreferences.Editor  editor = App.getSettings().edit();
            editor.putString(sName, sValue);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees the new value.
            editor.apply();
        }
    }
    
    public static void putInt(String sName, int iValue) {
        Log.v(TAG, "putInt, " + sName + ": " + iValue);
        if (null != sName) {
            SharedPreferences.Editor  editor = App.getSettings().edit();
            editor.putInt(sName, iValue);
            editor.apply();
        }
    }

    public static void putBoolean(String sName, boolean bValue) {
        Log.v(TAG, "putBoolean, " + sName + ": " + bValue);
        if (null != sName) {
            SharedPreferences.Editor editor = App.getSettings().edit();
            editor.putBoolean(sName, bValue);
            editor.apply();
        }
    }

    public static int getInt(String sName, int iIfNone) {
        // Returns iIfNone when the key is absent.
        return App.getSettings().getInt(sName, iIfNone);
    }

    public static String getString(String sName, String sIfNone) {
        return App.getSettings().getString(sName, sIfNone);
    }

    public static boolean getBoolean(String sName, boolean bIfNone) {
        return App.getSettings().getBoolean(sName, bIfNone);
    }
}

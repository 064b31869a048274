/*
 * Stand-in for Google Cloud Messaging's client library (com.google.android.gcm), which no
 * registry serves. No push service can be reached: register() hands the application a
 * registration id of its own making, delivered as GCM delivers it, through a REGISTRATION
 * broadcast to the app's GCMBroadcastReceiver, which starts the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {}

	/** Throws when the device has no package manager to deliver through. */
	public static void checkDevice(Context context) {
		if (context.getPackageManager() == null)
			throw new UnsupportedOperationException("Device does not have package manager");
	}

	/** Throws when the manifest does not declare the permission that GCM messages need. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/** "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		intent.putExtra("registration_id", "local-" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).apply();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

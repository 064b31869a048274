/*
 * Keeps the backend informed of the device's GCM registration id. register stores the id in
 * AppData, then sends it up to five times with randomized, doubling backoff, and marks
 * GCMRegistrar as registered on the first success. unregister sends one request and marks the
 * device unregistered. Both build the URL through GCMBackend.buildUri with the device udid and
 * pass it to a new GCMBackend.
 */
package pl.selrafen;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import net.zalsarix.util.Log;

public final class GCMUtilities {

	private static final String TAG = "GCMUtilities";

	private static final int MAX_ATTEMPTS = 5;

	private static final int BACKOFF_MILLI_SECONDS = 2000;

	private static final Random random = new Random();

	static boolean register(Context context, String regId) {
		boolean result = true;

		Log.i(TAG, "registering device (regId = " + regId + ")");

		AppData.registrationId = regId;

		// The first wait is 2000–2999 ms and doubles after each failure, e.g. 2500, 5000, 10000
		// and 20000 ms before attempts 2–5; there is no wait after the fifth failure.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.v(TAG, "Attempt #" + i + " to register");
			try {
				/*
				 * Here we are trying to send the regId to our backend
				 */
				get(context, regId);
				GCMRegistrar.setRegisteredOnServer(context, true);
				// The first successful send returns true at once.
				return result;
			} catch (IOException e) {
				Log.v(TAG, "Failed to register on attempt " + i);
				// After the fifth IOException the loop stops and false is returned.
				if (i == MAX_ATTEMPTS) {
					result = false;
					break;
				}
				try {
					Log.v(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.v(TAG, "Thread interrupted: abort remaining retries!");
					// Restoring the interrupt flag lets callers still see the interruption after
					// retries are abandoned.
					Thread.currentThread().interrupt();
					result = false;
					break;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return result;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregister(final Context context, final String regId) {
		// Any exception is logged and swallowed, and in that case setRegisteredOnServer(false) is
		// skipped.
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("udid", AppData.udid);
			params.put("registration_id", regId);

			String url = GCMBackend.buildUri("gcmUnregister", params);

			GCMBackend api = new GCMBackend(context);
			api.execute(url);

			/*
			 * Here we are trying to unregister from our backend
			 */

			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (Exception e) {
			Log.i(TAG, "GCM unregister exception!");
		}
	}

	// Just method to send the regId to the backend
	private static void get(Context context, String regId) throws IOException {
		// Only registration sends the auth token; unregister sends just udid and registration id.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth", AppData.authToken);
		params.put("udid", AppData.udid);
		params.put("registration_id", regId);
		String url = GCMBackend.buildUri("gcmRegister", params);
		
		ApiBackend api = new GCMBackend(context);
		api.execute(url);
	}
}

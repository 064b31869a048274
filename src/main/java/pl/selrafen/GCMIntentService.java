/*
 * Handles GCM callbacks. Registration events pass the id to GCMUtilities so the backend stays in
 * sync, and each incoming message becomes a system notification. onMessage checks
 * AppData.mainIsStarted: if it is set, it flags ActMessages for reload, stores the new-message
 * count and posts a quiet notification; otherwise the notification also uses sound and lights.
 * notification builds a launch intent for ActLogin that names the screen to open. For non-user
 * types it broadcasts the count and sender, may download a thumbnail as the large icon, and posts
 * under fixed id 0.
 */
package pl.selrafen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.Log;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	// Id z projektu na Google APIs
	public GCMIntentService() {
		// The sender id given to the base class selects which project's messages this service
		// registers for and receives.
		super(AppData.GCM_SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v(TAG, "Device registered: regId = " + registrationId);

		// Rejestracja na naszym backendzie
		GCMUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v(TAG, "GCM onUnregistered: regId = " + registrationId);
		GCMUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v(TAG, "Received GCM message");
		Log.v(TAG, "AppData.mainIsStarted: "
				+ (AppData.mainIsStarted ? "TRUE" : "FALSE"));
		// shut is true when the main screen is running, which suppresses sound and lights below.
		if (AppData.mainIsStarted) {
			ActMessages.bReload = true;
			AppData.sCountMsg = intent.getStringExtra("pm_new_count");
			notification(context, intent, true);
		} else {
			notification(context, intent, false);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		// TODO: co jesli GCM usunie nam wiadomości, bo zbyt wolno pobieramy
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// casem jakiś błąd się pojawi ale się naprawi sam
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	public void notification(Context context, Intent in, boolean shut) {
		Log.v(TAG, "notification intent: " + in.getExtras().toString());
		Context ctx = context;
		final String message = in.getStringExtra("message");
		String title = "selrafen";

		String typ = in.getStringExtra("type");
		// A missing type counts as "msg", so every type except "user" takes the messages branch.
		if (typ == null) {
			typ = "msg";
		}
		
		String thumb = in.getStringExtra("thumb");
		// An empty thumb is treated as absent, so no download is attempted.
		if (thumb != null && thumb.equals("")) {
			thumb = null;
		}
		
		final String data = in.getStringExtra("data");
		
		// Together these flags make an ActLogin already in the task clear the activities above it
		// and receive this intent, instead of a new instance starting. The extras tell it which
		// screen to open and which startup steps to skip.
		Intent intent = new Intent(ctx, ActLogin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("disableInterstitial", true);
		intent.putExtra("disableDelay", true);
		intent.putExtra("disableSplash", true);

		if (typ.equals("user")) {
			intent.putExtra("user", data);
			intent.putExtra("activity", "ActUser");
			
			title = data;
			// When the "data" extra is missing, the title falls back to a generic placeholder.
			if (title==null) {
				title = "Ktoś";
			}
		} else {
			final String pm_new_count = in.getStringExtra("pm_new_count");
			intent.putExtra("activity", "ActMessages");
			intent.putExtra("start_tab", AppData.TAB_MSGS);
			intent.putExtra("pm_new_count", pm_new_count);
			
			// The broadcast lets screens that are already open update the unread count and sender
			// without waiting for the user to tap.
			Intent broadcastIntent = new Intent( AppData.broadcastActionNewMsg );  
			broadcastIntent.putExtra("pm_new_count", pm_new_count);
			broadcastIntent.putExtra("user_name", data);  
			
			sendBroadcast(broadcastIntent);
		}
		
		// With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
		// are replaced by the latest message's.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(
				context).setContentTitle(title).setContentText(message)
				.setSmallIcon(R.drawable.ic_notify).setTicker(message)
				.setContentIntent(pIntent).setAutoCancel(true);

		if (thumb != null) {
			// The thumbnail is fetched synchronously before the notification is posted. If
			// decoding fails, the notification keeps the small icon only, and the stream is closed
			// either way, with any close error ignored.
			InputStream instream = HLoadImage.getInputStream(thumb, "url");
			if (instream != null) {
				Bitmap bmp = BitmapFactory.decodeStream(instream);
				if (bmp != null) {
					nb.setLargeIcon(bmp);
				}
				try {
					instream.close();
				} catch (IOException e) {}
			}
		}

		Notification noti = nb.build();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		Log.v(TAG, "quiet: " + (shut ? "TRUE" : "FALSE"));
		if (!shut) {
			noti.defaults |= Notification.DEFAULT_SOUND;
			noti.defaults |= Notification.DEFAULT_LIGHTS;
		}
		
		// Fixed id 0 means each new notification replaces the previous one instead of stacking.
		notificationManager.notify(0, noti);

	}
}

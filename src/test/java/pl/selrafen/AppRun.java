package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.ApiServer;

/** Runs the app's screens under Robolectric against the backend stand-in. */
class AppRun {
	private static ApiServer server;

	/**
	 * The backend stand-in, the app pointed at it. Each test starts like a new process, without
	 * the pictures an earlier one left in memory at other sizes.
	 */
	static ApiServer backend() throws IOException {
		HLoadImage.cleanMemoryCache();
		if (server == null) server = ApiServer.start(0);
		HSettings.putString("apiUrl", server.url());
		return server;
	}

	/** The login form of a logged-out app. */
	static ActLogin loginForm() {
		RuntimeEnvironment.getApplication().getSharedPreferences(AppData.PREFS_NAME, 0).edit().remove("authToken").commit();
		ActLogin act = Robolectric.buildActivity(ActLogin.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		return act;
	}

	static ActLogin logIn(String email, String pass) {
		ActLogin login = loginForm();
		type(login, R.id.login, email);
		type(login, R.id.pass, pass);
		login.findViewById(R.id.submit).performClick();
		return login;
	}

	/** Logs a seed user in; the main screen that opens. */
	static ActMain main(String name) {
		return next(logIn(name + "@example.com", "secret"), ActMain.class);
	}

	/**
	 * Starts the activity of main's tab as the TabHost would, with main as its parent; Robolectric's
	 * TabHost keeps the specs and starts none.
	 */
	static <T extends Activity> T tab(ActMain main, String tag, Class<T> cls) {
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		shadowOf(c.get()).setParent(main);
		return c.setup().get();
	}

	/**
	 * Whether v shows one of the stand-in's seeded pictures (3:4, at whatever size the app sampled
	 * it to), not a square placeholder.
	 */
	static boolean showsPicture(ImageView v) {
		Drawable d = v.getDrawable();
		if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
		if (!(d instanceof BitmapDrawable)) return false;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return Math.abs(b.getWidth() * 4 - b.getHeight() * 3) <= 4;
	}

	/**
	 * Plays the gallery for act's HSelectImage: offers it in the chooser that the tap from opens, picks it
	 * and hands back a picture of w x h that the test makes.
	 */
	static void pickFromGallery(Activity act, Runnable from, int w, int h) throws IOException {
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		gallery.nonLocalizedLabel = "Gallery";
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
		from.run();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(chooser.getListView().getCount() - 1);
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		File file = new File(act.getCacheDir(), "made.png");
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** The user leaves act for a moment and comes back to it. */
	static void leaveAndReturn(Activity act) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(act);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(act);
	}

	/** Takes the device off the network, or puts it back on. */
	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Plays the device's GPS: it is on and has just found itself at lat, lng (20 m). */
	static LocationManager locate(Context ctx, double lat, double lng) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		return lm;
	}

	/** Picks the item with this text in the single-choice dialog a row of ActEdit opens. */
	static void choose(ActEdit edit, int row, String item) {
		edit.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (item.equals(d.getListView().getItemAtPosition(i).toString())) shadowOf(d).clickOnItem(i);
		waitUntil(() -> !edit.findViewById(R.id.loading).isShown());
	}

	/** Runs the main looper until cond holds; requests run on their own threads meanwhile. */
	static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits for from to start an activity, checks it is cls and starts it as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/** The message of the alert shown last. */
	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", d);
		return shadowOf(d).getMessage().toString();
	}

	/** Waits for a new alert and gives its message. */
	static String nextAlert() {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return alert();
	}
}

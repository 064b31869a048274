package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.zalsarix.util.HSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.ApiServer;

/** Runs the app's screens under Robolectric against the backend stand-in. */
class AppRun {
	private static ApiServer server;

	/** The backend stand-in, the app pointed at it. */
	static ApiServer backend() throws IOException {
		if (server == null) server = ApiServer.start(0);
		HSettings.putString("apiUrl", server.url());
		return server;
	}

	static ActLogin loginForm() {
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

	/** Whether v shows one of the stand-in's pictures (120 x 160), not a placeholder. */
	static boolean showsPicture(ImageView v) {
		return v.getDrawable() != null && v.getDrawable().getIntrinsicHeight() == 160;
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

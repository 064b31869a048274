/*
 * Points the app's apiUrl setting at a newly started ApiServer before anything is launched. It
 * then builds whichever activity the package manager resolves for the launcher intent and lets two
 * seconds of main-looper time pass. Only after that does it walk and draw the window, so the
 * screen shows what the app has loaded by then. The server is stopped only after the PNG has been
 * written.
 */
package pl.selrafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import net.zalsarix.util.HSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.ApiServer;

/**
 * The README's start command: starts the backend stand-in, launches the app from the manifest's
 * launcher intent under Robolectric, prints the texts its screen shows and saves it to
 * target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The address is read back from the server with url() rather than built here, so the app
		// is given whatever address the server actually listens on.
		ApiServer server = ApiServer.start(0);
		// Written before the activity is built; the other tests change this same setting to send
		// the app's requests elsewhere.
		HSettings.putString("apiUrl", server.url());
		System.out.println("Backend stand-in: " + server.url());

		// The activity is not named here: the launch intent is resolved and its class loaded by
		// name, so this follows the manifest's launcher entry.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("pl.selrafen");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// decor view has been laid out and has a size.
		Activity act = Robolectric.buildActivity(cls, launch).setup().get();
		// Robolectric's paused main looper runs posted work only when told to; two simulated
		// seconds let delayed tasks, such as the splash timeout StartTest waits for, run before
		// the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View root = act.getWindow().getDecorView();
		System.out.println("Screen " + act.getClass().getSimpleName() + ":");
		printTexts(root);
		// Sized from the laid-out decor view; a zero width or height would make createBitmap
		// throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels come from this draw only because the class runs in NATIVE graphics mode.
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
		server.stop();
	}

	/**
	 * Depth-first walk. Each shown TextView, including buttons and fields, prints its text, or its
	 * hint when the text is empty. A view that is not shown returns at once, so its whole subtree
	 * is skipped.
	 */
	private static void printTexts(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) System.out.println("  " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
	}
}

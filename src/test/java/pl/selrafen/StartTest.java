/*
 * Checks the first screen: the launcher intent resolves to ActLogin, which starts with its inputs
 * hidden and a splash dialog showing; 1.6 simulated seconds later the login fields and buttons are
 * visible and the splash is gone.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLoginFormAfterSplash() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("pl.selrafen");
		assertEquals(ActLogin.class.getName(), launch.getComponent().getClassName());

		ActLogin act = Robolectric.buildActivity(ActLogin.class, launch).setup().get();
		assertEquals(View.GONE, act.findViewById(R.id.inputs).getVisibility());
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());

		// Runs the delayed tasks posted during setup; the splash delay must be at most 1600 ms for
		// this to pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		for (int id : new int[] {R.id.login, R.id.pass, R.id.submit, R.id.register})
			assertTrue(act.findViewById(id).isShown());
		assertFalse(splash.isShowing());
	}
}

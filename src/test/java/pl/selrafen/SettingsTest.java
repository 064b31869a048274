/*
 * Robolectric tests for the settings tab: how premium status is shown, language switching, the
 * location setting, logging out with push unregistration, premium purchases, and the touch and
 * hidden-tap behaviour of rows. The ApiServer returned by backend() is kept so that tests can ask
 * it whether a device is registered. settings clears the cached premium date before opening the
 * tab and waits for the check to answer, and tearDown resets paying and the locale so that no test
 * leaks them into the next.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.selrafen.AppRun.alert;
import static pl.selrafen.AppRun.backend;
import static pl.selrafen.AppRun.text;
import static pl.selrafen.AppRun.locate;
import static pl.selrafen.AppRun.main;
import static pl.selrafen.AppRun.next;
import static pl.selrafen.AppRun.nextAlert;
import static pl.selrafen.AppRun.tab;
import static pl.selrafen.AppRun.waitUntil;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import com.google.android.gcm.GCMRegistrar;

import net.zalsarix.billing.PaidPlayStore;
import net.zalsarix.util.HLocation;
import net.zalsarix.util.HSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Kept per test so that logOutUnregistersAndShowsTheForm can ask it about registrations.
	 */
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = backend();
	}

	@After
	public void tearDown() {
		// Both are process-wide state that a test may have changed, so they are reset after every
		// test.
		PaidPlayStore.paying(false);
		HCommon.setLocale(RuntimeEnvironment.getApplication(), "en");
	}

	/** The settings tab once its premium check has answered (premiumValid starts empty, as in a new process). */
	private static ActSettings settings(ActMain main) {
		AppData.premiumValid = "";
		ActSettings settings = tab(main, "settings", ActSettings.class);
		// The text is the label, a colon, two spaces and a value, so being more than three
		// characters longer than the label means at least one value character has arrived.
		waitUntil(() -> text(settings, R.id.tvExtraValid).length() > settings.getString(R.string.label_valid).length() + 3);
		return settings;
	}

	@Test
	public void premiumStateFollowsTheHead() {
		ActSettings jan = settings(main("jan"));
		assertTrue(AppData.isPremium);
		assertTrue(jan.findViewById(R.id.tvExtra1).isShown());
		// A valid premium shows a date in yyyy-mm-dd form after the colon and two spaces.
		assertTrue(text(jan, R.id.tvExtraValid).matches(jan.getString(R.string.label_valid) + ": {2}\\d{4}-\\d\\d-\\d\\d"));
		assertEquals(jan.getString(R.string.btn_premium_extend), text(jan, R.id.bMore));
		assertEquals("selrafen 1.0", text(jan, R.id.app_version));

		ActSettings marek = settings(main("marek"));
		assertFalse(AppData.isPremium);
		assertTrue(marek.findViewById(R.id.tvExtra0).isShown());
		assertEquals(marek.getString(R.string.btn_premium_buy), text(marek, R.id.bMore));

		// A failed check says so.
		ActMain main = main("marek");
		// The token is spoiled after main, so only the premium check fails and the field shows the
		// error text in place of a date.
		AppData.authToken = "expired";
		ActSettings failed = settings(main);
		assertEquals(failed.getString(R.string.label_valid) + ":  " + failed.getString(R.string.err_check_unsuccessful),
			text(failed, R.id.tvExtraValid));
	}

	@Test
	public void languageChangesTheAppsTexts() {
		ActSettings settings = settings(main("marek"));
		settings.findViewById(R.id.rlLang).performClick();
		AlertDialog langs = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Polski", langs.getListView().getItemAtPosition(0).toString());
		// Entries keep their own language's names; item 2 is Deutsch.
		assertEquals("Deutsch", langs.getListView().getItemAtPosition(2).toString());
		shadowOf(langs).clickOnItem(2);
		// Choosing a language goes through ActLogin and then ActMain, which by then use the German
		// texts.
		ActLogin login = next(settings, ActLogin.class);
		assertEquals("de", RuntimeEnvironment.getApplication().getSharedPreferences(AppData.PREFS_NAME, 0).getString("lang", ""));
		ActMain main = next(login, ActMain.class);
		TextView people = (TextView) shadowOf(shadowOf(main.getTabHost()).getSpecByTag("users")).getIndicatorAsView().findViewById(R.id.tabsText);
		assertEquals("Leute", people.getText().toString());
		// Requests built after the switch carry the chosen language too.
		assertTrue(ApiBackend.buildUri("lists", new HashMap<String, String>()).contains("lang=de"));
	}

	@Test
	public void locationSettingConnectsAndRequestsCarryIt() {
		HSettings.putBoolean("geo", false);
		ActSettings settings = settings(main("marek"));
		// Returns the LocationManager, so its location listeners can be checked below.
		LocationManager lm = locate(settings, 54.35, 18.65);

		settings.findViewById(R.id.geo_checkbox).performClick();
		assertTrue(HSettings.getBoolean("geo", false));
		waitUntil(HLocation::is);
		String url = ApiBackend.buildUri("lists", new HashMap<String, String>());
		// Once located, built request URLs carry the position and an ac value; the URL is the
		// failure message.
		assertTrue(url, url.contains("&lat=54.35") && url.contains("&lng=18.65") && url.contains("&ac=20.0"));
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		settings.findViewById(R.id.geo_checkbox).performClick();
		assertFalse(HSettings.getBoolean("geo", false));
		// Turning the setting off stops location updates again.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void logOutUnregistersAndShowsTheForm() {
		ActMain main = main("kamil");
		Application app = RuntimeEnvironment.getApplication();
		// main started a service, and running it with startId 1 registers the device; the test
		// then waits for both the local registration id and the server's record.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitUntil(() -> !GCMRegistrar.getRegistrationId(app).isEmpty());
		String regId = GCMRegistrar.getRegistrationId(app);
		waitUntil(() -> server.registered("kamil", regId));

		ActSettings settings = settings(main);
		settings.findViewById(R.id.logout).performClick();
		// The token is cleared at once by the click, before any login screen shows.
		assertEquals("", AppData.authToken);
		ActLogin login = next(settings, ActLogin.class);
		waitUntil(() -> login.findViewById(R.id.submit).isShown());

		Intent unregister = shadowOf(app).getNextStartedService();
		// Logging out starts another service, which unregisters the device at the server.
		Robolectric.buildService(GCMIntentService.class, unregister).create().startCommand(0, 2);
		waitUntil(() -> !server.registered("kamil", regId));

		// A fresh login screen shows the form, so it does not sign in again by itself.
		ActLogin again = Robolectric.buildActivity(ActLogin.class).setup().get();
		waitUntil(() -> again.findViewById(R.id.submit).isShown());
	}

	private static ActPremium premium(ActSettings settings) {
		settings.findViewById(R.id.rlPremium).performClick();
		return next(settings, ActPremium.class);
	}

	@Test
	public void unpaidPurchaseChangesNothing() {
		ActPremium premium = premium(settings(main("marek")));
		premium.findViewById(R.id.bPremium30).performClick();
		// Without a paying store the purchase shows err_buy followed by the store's reason, and
		// premium stays off.
		assertEquals(premium.getString(R.string.err_buy) + "\n\nBilling unavailable", alert());
		assertFalse(AppData.isPremium);
	}

	@Test
	public void paidPurchaseExtendsPremium() {
		PaidPlayStore.paying(true);
		ActPremium premium = premium(settings(main("olek")));
		premium.findViewById(R.id.bPremium5).performClick();
		// A paid five-day purchase thanks the user, turns premium on, stores it in the preferences
		// and sets a yyyy-mm-dd end date.
		assertEquals("Thank you! Premium is active for 5 more days.", nextAlert());
		assertTrue(AppData.isPremium);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(AppData.PREFS_NAME, 0).getBoolean("isPremium", false));
		assertTrue(AppData.premiumValid.matches("\\d{4}-\\d\\d-\\d\\d"));
	}

	private static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		// getLeft and getTop are relative to the parent, so x and y point at the middle of v in
		// the row's own coordinates.
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		View row = (View) v.getParent();
		// The touch goes to the parent row, not to v, to check that a tap on the button lands on
		// the row; UP follows DOWN 50 ms later, and idling the looper runs the click it triggers.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapOnMoreReachesThePremiumRow() {
		ActSettings settings = settings(main("marek"));
		tap(settings.findViewById(R.id.bMore));
		assertEquals(ActPremium.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sixQuickTapsShowAppInfo() {
		ActSettings settings = settings(main("marek"));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Five taps open no dialog; the sixth opens App info with the app version.
		for (int i = 0; i < 5; i++) settings.findViewById(R.id.ivAboutMan).performClick();
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		settings.findViewById(R.id.ivAboutMan).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App info", shadowOf(info).getTitle().toString());
		assertTrue(shadowOf(info).getMessage().toString().contains("APP_VERSION: 1.0"));

		// The neutral button opens another dialog, whose text names ActSettings.
		info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ActSettings"));
	}
}

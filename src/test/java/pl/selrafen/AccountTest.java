/*
 * Drives the login, registration and activation screens under Robolectric against the test
 * backend, using the AppRun helpers to type, click and follow started activities. Each test
 * reaches a screen the way a user would, then checks alerts, visible views or the next activity
 * started. The backend holds seed accounts such as tomek, jan and marek and issues activation
 * codes for new ones.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.selrafen.AppRun.alert;
import static pl.selrafen.AppRun.backend;
import static pl.selrafen.AppRun.choose;
import static pl.selrafen.AppRun.logIn;
import static pl.selrafen.AppRun.loginForm;
import static pl.selrafen.AppRun.next;
import static pl.selrafen.AppRun.nextAlert;
import static pl.selrafen.AppRun.type;
import static pl.selrafen.AppRun.waitUntil;
import static pl.selrafen.AppRun.leaveAndReturn;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Kept to read the activation code the backend issued at registration.
	 */
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		// Empties the image memory cache and points the app's API URL at the shared backend before
		// each test.
		server = backend();
	}

	/** Registers through the app's form and follows it to the activation screen. */
	private ActInactive register(String name, String email) {
		ActLogin login = loginForm();
		login.findViewById(R.id.register).performClick();
		ActRegister reg = next(login, ActRegister.class);
		type(reg, R.id.username, name);
		type(reg, R.id.login, email);
		type(reg, R.id.pass, "secret1");
		reg.findViewById(R.id.submit).performClick();
		// Submitting starts ActLogin, which for a new, unactivated account goes on to ActInactive;
		// the two next calls follow that chain.
		return next(next(reg, ActLogin.class), ActInactive.class);
	}

	@Test
	public void registerLeadsToActivation() {
		ActInactive inactive = register("newbie", "newbie@example.com");
		assertTrue(inactive.findViewById(R.id.etCode).isShown());
	}

	@Test
	public void registerErrors() {
		// Built directly, without the login screen, since only the form's checks and the backend's
		// error are under test.
		ActRegister reg = Robolectric.buildActivity(ActRegister.class).setup().get();
		type(reg, R.id.username, "x");
		type(reg, R.id.login, "x@example.com");
		type(reg, R.id.pass, "secret");
		reg.findViewById(R.id.submit).performClick();
		// alert does not wait, so this message must already be showing right after the click.
		assertEquals(reg.getString(R.string.err_not_all_data), alert());

		type(reg, R.id.username, "someone");
		// marek's address is already taken on the backend; nextAlert waits for the response, and
		// the form stays open.
		type(reg, R.id.login, "marek@example.com");
		reg.findViewById(R.id.submit).performClick();
		assertEquals("This e-mail address is already registered.", nextAlert());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void activateAndFillShortProfile() {
		ActInactive inactive = register("fresh", "fresh@example.com");
		// Reads the code the backend issued for this address, the one the user has to type.
		type(inactive, R.id.etCode, server.activationCode("fresh@example.com"));
		inactive.findViewById(R.id.submit).performClick();
		ActEdit edit = next(inactive, ActEdit.class);
		waitUntil(() -> edit.findViewById(R.id.scrollview).isShown());
		// bStart stays hidden while the short profile is incomplete.
		assertFalse(edit.findViewById(R.id.bStart).isShown());

		edit.findViewById(R.id.rlBirth).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May, shown later as 1990-05-21.
		date.updateDate(1990, 4, 21);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the loading view is hidden again before the next row is touched.
		waitUntil(() -> !edit.findViewById(R.id.loading).isShown());
		choose(edit, R.id.rlCountry, "Polska");
		// The region row has the id rlEdit; its choice shows up in tvRegion.
		choose(edit, R.id.rlEdit, "pomorskie");
		edit.findViewById(R.id.rlCity).performClick();
		AlertDialog city = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(city).getView()).setText("Gdynia");
		city.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// bStart appears only once the city is given as well.
		waitUntil(() -> edit.findViewById(R.id.bStart).isShown());
		assertEquals("1990-05-21", ((TextView) edit.findViewById(R.id.tvBirth)).getText().toString());
		assertEquals("pomorskie", ((TextView) edit.findViewById(R.id.tvRegion)).getText().toString());

		edit.findViewById(R.id.bStart).performClick();
		// Starting goes through ActLogin again on the way to ActMain.
		ActMain main = next(next(edit, ActLogin.class), ActMain.class);
		// A freshly completed profile opens the main screen with disableInterstitial set.
		assertTrue(main.getIntent().getBooleanExtra("disableInterstitial", false));
	}

	@Test
	public void activationErrors() {
		ActInactive inactive = register("typo", "typo@example.com");
		// A wrong code gets the backend's message, and the activation screen stays.
		type(inactive, R.id.etCode, "000000");
		inactive.findViewById(R.id.submit).performClick();
		assertEquals("Wrong activation code.", nextAlert());

		// bCancel returns to the login form.
		inactive.findViewById(R.id.bCancel).performClick();
		ActLogin login = next(inactive, ActLogin.class);
		assertTrue(login.findViewById(R.id.submit).isShown());
	}

	@Test
	public void logInOpensMain() {
		ActMain main = next(logIn("tomek@example.com", "secret"), ActMain.class);
		assertFalse(main.isFinishing());
		// The main screen of a logged-in user has a settings tab spec.
		assertNotNull(shadowOf(main.getTabHost()).getSpecByTag("settings"));
		// AppData.userName holds the account's user name after login.
		assertEquals("tomek", AppData.userName);
	}

	@Test
	public void logInErrors() {
		ActLogin login = logIn("tomek@example.com", "wrong");
		// A wrong password gets the backend's message and the form stays shown.
		assertEquals("Wrong e-mail or password.", nextAlert());
		assertTrue(login.findViewById(R.id.submit).isShown());

		// An empty password is caught by the app without waiting, so alert reads it at once.
		type(login, R.id.pass, "");
		login.findViewById(R.id.submit).performClick();
		assertEquals(login.getString(R.string.err_login_data), alert());

		// An account registered but never activated is sent to ActInactive on login instead of
		// ActMain.
		register("sleepy", "sleepy@example.com");
		next(logIn("sleepy@example.com", "secret1"), ActInactive.class);
	}

	@Test
	public void startAgainLoggedIn() {
		next(logIn("jan@example.com", "secret"), ActMain.class);
		// A second launch with the token stored skips the form: ActLogin starts ActMain and keeps
		// its submit button hidden.
		ActLogin again = Robolectric.buildActivity(ActLogin.class).setup().get();
		next(again, ActMain.class);
		assertFalse(again.findViewById(R.id.submit).isShown());
	}

	@Test
	public void failedStartShowsTheFormAgainOnReturn() {
		// Stores a token the backend does not accept, so the automatic start fails.
		loginForm().getSharedPreferences(AppData.PREFS_NAME, 0).edit().putString("authToken", "expired").commit();
		ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
		waitUntil(() -> login.findViewById(R.id.submit).isShown());
		assertEquals("Please log in.", alert());
		// Pausing and resuming must not retry the start: the form stays and no activity is
		// started.
		leaveAndReturn(login);
		waitUntil(() -> login.findViewById(R.id.submit).isShown());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}

/*
 * Tests the main tab screen and the pages of the users tab against the server AppRun.backend()
 * returns. Pages are reached through FrgUsers.newInstance(position).getView(). The tests rely on
 * that call returning the fragment already made for that position, since a new fragment would have
 * no view. ActUsers.focusedPage is static and picks the page the users tab opens on. setUp puts it
 * back to 1, the Online list, and some tests set another value before calling main.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.selrafen.AppRun.backend;
import static pl.selrafen.AppRun.locate;
import static pl.selrafen.AppRun.main;
import static pl.selrafen.AppRun.showsPicture;
import static pl.selrafen.AppRun.tab;
import static pl.selrafen.AppRun.waitUntil;
import static pl.selrafen.AppRun.leaveAndReturn;
import static pl.selrafen.AppRun.online;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;

import com.google.android.gcm.GCMRegistrar;

import net.zalsarix.util.HSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = backend();
		// Static, so a value one test sets would otherwise carry into the next test.
		ActUsers.focusedPage = 1;
	}

	/**
	 * null until the fragment for position has its view, so callers wait on it.
	 */
	private static View page(int position) {
		return FrgUsers.newInstance(position).getView();
	}

	/**
	 * Waits twice: first for the page's view, then for a grid adapter with at least one row, which
	 * exists only once the list reply has arrived.
	 */
	private static GridView loadedGrid(int position) {
		waitUntil(() -> page(position) != null);
		GridView grid = (GridView) page(position).findViewById(R.id.grid);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return grid;
	}

	@Test
	public void mainScreenTabsAdsAndPush() {
		ActMain main = main("marek");
		// Tags and title strings in tab order; each indicator's tabsText must show its title.
		String[] tags = {"users", "places", "messages", "myprofile", "settings"};
		int[] titles = {R.string.tab_people, R.string.tab_places, R.string.tab_priv, R.string.tab_me, R.string.tab_settings};
		for (int i = 0; i < tags.length; i++) {
			View indicator = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tags[i])).getIndicatorAsView();
			assertEquals(main.getString(titles[i]), ((TextView) indicator.findViewById(R.id.tabsText)).getText().toString());
		}
		// A non-premium account gets an interstitial ad object, read through the private field.
		assertNotNull(ReflectionHelpers.getField(main, "adInterstitial"));

		// The GCM stand-in's registration reaches GCMIntentService, which Android would run.
		Application app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// The service is driven by hand, created and given one start command with start id 1, as
		// Android would do after startService.
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
		// Waits until a registration id is stored on the device and the server reports it
		// registered for marek.
		waitUntil(() -> !GCMRegistrar.getRegistrationId(app).isEmpty()
			&& server.registered("marek", GCMRegistrar.getRegistrationId(app)));

		ActUsers users = tab(main, "users", ActUsers.class);
		// The unread header on the users tab switches the main TabHost to the messages tab.
		users.findViewById(R.id.header_msg).performClick();
		assertEquals(AppData.TAB_MSGS, main.getTabHost().getCurrentTab());

		// start_tab 3 is honoured, but 4 gives tab 0, although five tabs exist.
		Intent third = new Intent(app, ActMain.class).putExtra("start_tab", 3);
		assertEquals(3, Robolectric.buildActivity(ActMain.class, third).setup().get().getTabHost().getCurrentTab());
		Intent fifth = new Intent(app, ActMain.class).putExtra("start_tab", 4);
		assertEquals(0, Robolectric.buildActivity(ActMain.class, fifth).setup().get().getTabHost().getCurrentTab());
	}

	@Test
	public void premiumUserGetsNoAds() {
		ActMain main = main("jan");
		// AppData.isPremium is static and is true once main has logged jan in.
		assertTrue(AppData.isPremium);
		assertNull(ReflectionHelpers.getField(main, "adInterstitial"));
	}

	@Test
	public void browseListOpensUser() {
		ActUsers users = tab(main("marek"), "users", ActUsers.class);
		// Page 1 is titled Online.
		assertEquals("Online", ((ActUsers) users).getTitleOnPosition(ActUsers.focusedPage));
		GridView grid = loadedGrid(1);
		int adam = 0;
		while (!"adam".equals(((HashMap<?, ?>) grid.getAdapter().getItem(adam)).get("name"))) adam++;
		waitUntil(() -> grid.getChildCount() > 0);
		// getChildAt takes an index among the laid-out child views, which matches the adapter
		// position only while the grid is scrolled to the top.
		View first = grid.getChildAt(adam);
		waitUntil(() -> showsPicture((ImageView) first.findViewById(R.id.icon)));
		String name = ((TextView) first.findViewById(R.id.name)).getText().toString();
		assertEquals("adam", name);

		users.findViewById(R.id.refresh).performClick();
		// The refresh button is waited for until it is visible again, marking the reload as done;
		// the row must still hold the same name.
		waitUntil(() -> users.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
		assertEquals(name, ((HashMap<?, ?>) grid.getAdapter().getItem(adam)).get("name"));

		// The view, position and id are all adam's index; the started activity must be ActUser
		// with that name.
		grid.performItemClick(first, adam, adam);
		Intent open = shadowOf(users).getNextStartedActivity();
		assertEquals(ActUser.class.getName(), open.getComponent().getClassName());
		assertEquals(name, open.getStringExtra("user"));
	}

	@Test
	public void longListRemindsOfPremium() {
		// Set before main so the users tab opens on page 2.
		ActUsers.focusedPage = 2;
		ActMain main = main("marek");
		tab(main, "users", ActUsers.class);
		GridView grid = loadedGrid(2);
		ListAdapter adapter = grid.getAdapter();
		assertTrue(adapter.getCount() > 50);
		// Binding the last row shows the premium reminder, and binding one 16 rows from the end
		// hides it. With 60 rows, row 59 shows it and row 44 hides it.
		adapter.getView(adapter.getCount() - 1, null, grid);
		assertTrue(main.findViewById(R.id.rlPremiumReminder).isShown());
		adapter.getView(adapter.getCount() - 16, null, grid);
		assertFalse(main.findViewById(R.id.rlPremiumReminder).isShown());
	}

	@Test
	public void radarPageAsksForConsent() {
		// Consent off, so page 3 shows its consent view instead of the grid.
		HSettings.putBoolean("geo", false);
		ActUsers.focusedPage = 3;
		ActUsers users = tab(main("marek"), "users", ActUsers.class);
		waitUntil(() -> page(3) != null && page(3).findViewById(R.id.geo_notaccepted).isShown());
		assertFalse(page(3).findViewById(R.id.grid).isShown());

		// The position is set before accepting, so the request made on consent carries it.
		locate(users, 50.06, 19.94);
		page(3).findViewById(R.id.geo_accept).performClick();
		assertTrue(HSettings.getBoolean("geo", false));
		GridView grid = loadedGrid(3);
		// Kraków's users come first, measured from where the app said it was.
		String desc = (String) ((HashMap<?, ?>) grid.getAdapter().getItem(0)).get("desc");
		// One digit, a point, one digit, then km: under 10 km and formatted with one decimal, such
		// as 3.2 km.
		assertTrue(desc, desc.matches("[0-9]\\.[0-9] km"));
	}

	@Test
	public void searchFormAndResults() {
		ActUsers users = tab(main("marek"), "users", ActUsers.class);
		((ViewPager) users.findViewById(R.id.viewpager)).setCurrentItem(0);
		waitUntil(() -> page(0) != null);
		View form = page(0);
		TextView country = (TextView) form.findViewById(R.id.tvCountryDesc);
		waitUntil(() -> country.getText().length() > 0);
		assertEquals("all countries", country.getText().toString());

		// Age, target and sort are for premium users.
		form.findViewById(R.id.rlAge).performClick();
		AlertDialog premium = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(users.getString(R.string.msg_function_for_premium), shadowOf(premium).getMessage().toString());
		premium.dismiss();

		form.findViewById(R.id.rlEdit).performClick();
		AlertDialog regions = ShadowAlertDialog.getLatestAlertDialog();
		// Region item 6 is checked and confirmed with the positive button; the idle lets the
		// posted update reach the region text.
		regions.getListView().performItemClick(null, 6, 6);
		regions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("małopolskie", ((TextView) form.findViewById(R.id.tvRegion)).getText().toString());
		// With checkBox2 ticked, every row the search returns must be online and in Kraków.
		form.findViewById(R.id.checkBox2).performClick();
		form.findViewById(R.id.bSearch).performClick();
		GridView grid = loadedGrid(0);
		assertTrue(form.findViewById(R.id.bSearchNew).isShown());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			HashMap<?, ?> user = (HashMap<?, ?>) grid.getAdapter().getItem(i);
			assertEquals("1", user.get("online"));
			assertTrue(((String) user.get("desc")).endsWith("Kraków"));
		}

		// A new search swaps back to the form: the search button shows and the grid hides.
		form.findViewById(R.id.bSearchNew).performClick();
		assertTrue(form.findViewById(R.id.bSearch).isShown());
		assertFalse(grid.isShown());
	}

	@Test
	public void infoPageAndPageList() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// Two lists from the server become four pages: search first, then the two lists, then info
		// last.
		JSONArray lists = new JSONArray().put(new JSONObject().put("title", "A").put("key", "a").put("radar", "0"))
			.put(new JSONObject().put("title", "B").put("key", "b").put("radar", "1"));
		app.pages(lists, "h");
		assertEquals(4, app.aPage.size());
		assertEquals("search", app.aPage.get(0).get("key"));
		assertEquals("b", app.aPage.get(2).get("key"));
		assertEquals("info", app.aPage.get(3).get("key"));
		// pages also stores the lists' hash in the static AppData.listsHash.
		assertEquals("h", AppData.listsHash);

		// A list the backend does not know shows the error view.
		ActMain main = main("marek");
		// Called again after login, so pages 1 and 2 ask for keys a and b, which the server's list
		// action rejects.
		app.pages(lists, "h");
		ActUsers users = tab(main, "users", ActUsers.class);
		waitUntil(() -> page(1) != null && page(1).findViewById(R.id.error).isShown());
		((ViewPager) users.findViewById(R.id.viewpager)).setCurrentItem(3);
		waitUntil(() -> page(3) != null && page(3).findViewById(R.id.infopage).isShown());
	}

	@Test
	public void pageLoadsWhenBackOnlineAndKeepsWhatARefreshBrought() {
		ActMain main = main("marek");
		online(false);
		ActUsers users = tab(main, "users", ActUsers.class);
		waitUntil(() -> page(1) != null);
		View page = page(1);
		// Back online but the server is out of reach: the page tries and shows the error.
		online(true);
		// An address on port 1 of localhost, where no server answers.
		HSettings.putString("apiUrl", "http://127.0.0.1:1/apimobile");
		leaveAndReturn(users);
		waitUntil(() -> page.findViewById(R.id.error).isShown());
		// A refresh that works stays when the user comes back.
		HSettings.putString("apiUrl", server.url());
		users.findViewById(R.id.refresh).performClick();
		// Both the grid and the refresh button showing mark the refresh as finished.
		waitUntil(() -> page.findViewById(R.id.grid).isShown() && users.findViewById(R.id.refresh).isShown());
		leaveAndReturn(users);
		waitUntil(() -> true);
		// After returning, the page keeps the grid the refresh filled and the error view stays
		// hidden.
		assertFalse(page.findViewById(R.id.error).isShown());
		assertTrue(page.findViewById(R.id.grid).isShown());
	}
}
